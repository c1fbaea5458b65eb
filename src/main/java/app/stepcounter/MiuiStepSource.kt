/*
 * Reads today's step total from a system content provider described by StepProviderContract, on
 * devices where a feature flag read by reflection reports support. readSteps checks permission,
 * queries the rows that began at or after local midnight, and sums their step column. A missing
 * permission or a null ContentResolver gives -1 steps. init and stopService do nothing, so the
 * source keeps no state between reads.
 */
package app.stepcounter

import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import androidx.core.content.ContextCompat
import app.App
import java.lang.reflect.Method
import java.util.Calendar
import java.util.Date
import java.util.LinkedList

class MiuiStepSource : StepSource {
    override fun getName(): String {
        return "MiUIStepService"
    }

    override fun hasPermission(context: Context): Boolean {
        // ACTIVITY_RECOGNITION became a runtime permission in Android Q (API 29). Before that
        // version the check is skipped and true is returned.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            true
        } else {
            val checkResult = ContextCompat.checkSelfPermission(context, "android.permission.ACTIVITY_RECOGNITION")
            checkResult == PackageManager.PERMISSION_GRANTED
        }
    }

    override fun readSteps(): StepCountData {
        if (!hasPermission(App.getApp())) {
            return StepCountData(-1, System.currentTimeMillis())
        }

        val steps = LinkedList<StepRecord>()
        var total = 0

        val resolver = App.getApp().contentResolver ?: return StepCountData(-1, System.currentTimeMillis())
        val startOfToday = getStartOfToday()
        // Taken before the query runs, so the returned timestamp is the time of the request, not
        // of the newest row.
        val timestamp = System.currentTimeMillis()

        val contentUri = StepProviderContract.contentUri
        val projection = StepProviderContract.projection
        // Builds the WHERE clause by joining "_begin_time>=" with the midnight milliseconds as
        // text, and no selection arguments are passed.
        val selection = StepProviderContract.beginTimeColumn + ">=" + startOfToday
        val sortOrder = StepProviderContract.sortOrder
        val cursor: Cursor? = resolver.query(contentUri, projection, selection, null, sortOrder)
        // Indices 0 to 4 follow the projection order: id, begin time, end time, mode, steps. Only
        // index 4 feeds the total, whatever the mode. A null or empty cursor leaves the total at 0
        // rather than -1.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val stepRecord = StepRecord(
                    cursor.getInt(0),
                    cursor.getLong(1),
                    cursor.getLong(2),
                    cursor.getInt(3),
                    cursor.getInt(4)
                )
                total += stepRecord.steps
                steps.add(stepRecord)
            } while (cursor.moveToNext())
        }
        cursor?.close()

        return StepCountData(total, timestamp)
    }

    override fun isSupported(context: Context): Boolean {
        return getBooleanFeature("support_steps_provider", false)
    }

    /**
     * Looks up a static getBoolean(String, boolean) by reflection, so invoke gets null as its
     * receiver. Any exception, such as the class being absent, is printed and the default is
     * returned, which makes isSupported false.
     */
    private fun getBooleanFeature(key: String, defaultValue: Boolean): Boolean {
        try {
            val getBooleanMethod: Method =
                Class.forName("miui.util.FeatureParser").getMethod(
                    "getBoolean", *arrayOf<Class<*>?>(
                        String::class.java,
                        Boolean::class.javaPrimitiveType
                    )
                )

            return getBooleanMethod.invoke(null, key, defaultValue) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return defaultValue
    }

    override fun init() {

    }

    override fun stopService() {

    }

    /**
     * Returns local midnight in the default time zone. A call at 14:35:20.123 returns today at
     * 00:00:00.000.
     */
    private fun getStartOfToday(): Long {
        val rightNow = Calendar.getInstance()
        rightNow.time = Date()
        rightNow[Calendar.HOUR_OF_DAY] = 0
        rightNow[Calendar.MINUTE] = 0
        rightNow[Calendar.SECOND] = 0
        rightNow[Calendar.MILLISECOND] = 0
        return rightNow.timeInMillis
    }
}
