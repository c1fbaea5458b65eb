/*
 * Runs the step counter as one scenario, because its managers and service keep state for the whole
 * process. Privacy agreement starts the step service, and sensor counts become type 5 device
 * records on the fake backend. Rows from the system steps provider then take over from the sensor.
 * New days and readings near midnight follow their own rules, and the plugin follows the activity
 * lifecycle. MiuiStepsProvider serves an in-memory SQLite table through the provider interface and
 * keeps each cursor it hands out, so the test can check they were closed.
 */
package app.stepcounter

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import app.App
import backend.BackendServer
import com.today.step.lib.TodayStepService
import miui.util.FeatureParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import testing.Dart
import testing.Json
import tracking.StepCountReporter
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** The MIUI system steps provider: rows in a table, queried with the caller's selection. */
class MiuiStepsProvider : ContentProvider() {
    /**
     * Created with a null path, so the table lives only in memory for this provider instance.
     */
    val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
        execSQL("create table item(_id integer primary key, _begin_time integer, _end_time integer, _mode integer, _steps integer)")
    }

    /**
     * Every cursor returned by query, so a test can check that the reader closed each one.
     */
    val cursors = mutableListOf<Cursor>()

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("item", projection, selection, args, null, null, sort).also { cursors += it }
    /**
     * Writes through the provider do nothing: rows are added directly through db.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}

@RunWith(RobolectricTestRunner::class)
class StepCounterTest {
    private val app get() = App.getApp()
    private val day = SimpleDateFormat("yyyy-MM-dd")

    /**
     * Milliseconds of a clock time on a day relative to today, in the default zone. Calendar rolls
     * over months and years, so at(1, 0, 0, 0) is the next midnight.
     */
    private fun at(daysFromToday: Int, hour: Int, minute: Int, second: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, daysFromToday); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, second); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Descriptions of the type 5 records in every request received so far; each request body is a
     * JSON list of records.
     */
    private fun stepRecordsSent() = BackendServer.received("/device/records")
        .flatMap { Json.parse(it.bodyText()) as List<*> }.map { it as Map<*, *> }.filter { it["Type"] == 5 }.map { it["Des"] }

    private fun awaitStepRecord(des: String) {
        // Polls up to 150 times, 50 ms apart (about 7.5 s), then fails and lists what was sent.
        for (i in 0 until 150) if (des in stepRecordsSent()) return else Dart.waitFor(50)
        fail("no step record $des in ${stepRecordsSent()}")
    }

    /**
     * Runs the main-looper tasks due within the next 61 s of fake time.
     */
    private fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))

    /** One test: the step counter's objects keep their state for the whole process. */
    @Test
    fun stepCounterJobsAndRules() {
        // Must come first: the expectations use today's date, and crossing midnight partway
        // through would change it.
        startClearOfMidnight()
        BackendServer.start()
        val stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(stepSensor)
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val dart = Dart.start()

        val service = agreementStartsTheServiceAndSensorStepsAreRecorded(dart, stepSensor)
        miuiProviderRowsOfTodayAreSummedAndTheStepServiceIsStopped(service)
        aNewDayIsReportedAtOnceOtherwiseSmallGainsWait()
        readingsNearMidnightAreNotPassedOn()
        pluginKeepsTheActivityLifecycle(dart)
    }

    /** The code drops readings within 3 minutes of midnight: the test (under a minute) starts clear of that. */
    private fun startClearOfMidnight() {
        // Sleeps until it is at least 4 minutes past midnight and more than 5 minutes before the
        // next one, which leaves a margin beyond the 3 minutes the code drops.
        while (System.currentTimeMillis() - at(0, 0, 0, 0) < 4 * 60_000 || at(1, 0, 0, 0) - System.currentTimeMillis() < 5 * 60_000) Thread.sleep(1000)
    }

    private fun agreementStartsTheServiceAndSensorStepsAreRecorded(dart: Dart, stepSensor: Sensor): TodayStepService {
        dart.call("fplugin.base/channel", "agreePrivacy", null)
        var started = shadowOf(app).nextStartedService
        // Other services may be started first, so this skips ahead to the step service's intent.
        while (started != null && started.component?.className != TodayStepService::class.java.name) started = shadowOf(app).nextStartedService
        assertEquals("mua.stepcount.service", started!!.action)
        val service = Robolectric.buildService(TodayStepService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(TodayStepService.y)

        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // A raw counter value of 1200 with timestamp 1 is expected to be reported as 1200 steps
        // for today.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepSensor, floatArrayOf(1200f)).setTimestamp(1).build())
        poll()
        awaitStepRecord("{\"${day.format(Date())}\":1200}")
        return service
    }

    private fun miuiProviderRowsOfTodayAreSummedAndTheStepServiceIsStopped(service: TodayStepService) {
        val provider = Robolectric.setupContentProvider(MiuiStepsProvider::class.java, StepProviderContract.AUTHORITY)
        // Only rows that begin today count: 1000 + 500 = 1500, while yesterday's 9000 is left out.
        // Each row spans 600 000 ms, which is ten minutes.
        for ((id, begin, steps) in listOf(Triple(1, at(-1, 20, 0, 0), 9000), Triple(2, at(0, 8, 0, 0), 1000), Triple(3, at(0, 9, 0, 0), 500))) {
            provider.db.execSQL("insert into item values(?, ?, ?, 0, ?)", arrayOf(id, begin, begin + 600_000, steps))
        }
        // Turns on the provider path, then restarts the step service so it reads from the
        // provider.
        FeatureParser.features["support_steps_provider"] = true
        StepCounterManager.stopService()
        StepCounterManager.startStepService()
        awaitStepRecord("{\"${day.format(Date())}\":1500}")
        assertTrue(provider.cursors.isNotEmpty() && provider.cursors.all { it.isClosed })

        assertFalse(shadowOf(service).isStoppedBySelf)
        // In provider mode the step service stops itself after about 3 s; it had not done so at
        // the check above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    private fun aNewDayIsReportedAtOnceOtherwiseSmallGainsWait() {
        // 1510 is only 10 above the 1500 already sent for today, so it is held back. The next
        // reading belongs to tomorrow and is sent at once, while the held 1510 must still be
        // unsent.
        StepCountReporter.onStepChanged(StepCountData(1510, System.currentTimeMillis()))
        StepCountReporter.onStepChanged(StepCountData(20, at(1, 8, 0, 0)))
        awaitStepRecord("{\"${day.format(at(1, 8, 0, 0))}\":20}")
        assertFalse("{\"${day.format(Date())}\":1510}" in stepRecordsSent())
    }

    private fun readingsNearMidnightAreNotPassedOn() {
        val passed = mutableListOf<Long>()
        val lastData = StepCounterManager::class.java.getDeclaredField("lastData").apply { isAccessible = true }
        // 00:02:00 and 23:57:00 are within 3 minutes of midnight and are dropped; 00:03:02 and
        // 23:56:58 lie just outside and are passed on. Each new listener is handed the stored
        // lastData, which is how each time reaches passed.
        for (time in listOf(at(0, 0, 2, 0), at(0, 0, 3, 2), at(0, 23, 57, 0), at(0, 23, 56, 58))) {
            lastData.set(StepCounterManager, StepCountData(7, time))
            StepCounterManager.setListener(object : StepListener {
                override fun onStepChanged(stepCountData: StepCountData) { passed += stepCountData.timeStamp }
            })
        }
        assertEquals(listOf(at(0, 0, 3, 2), at(0, 23, 56, 58)), passed)
    }

    private fun pluginKeepsTheActivityLifecycle(dart: Dart) {
        val plugin = dart.activity.flutterEngine!!.plugins.get(StepCounterPlugin::class.java)
        val lifecycle = StepCounterPlugin::class.java.getDeclaredField("lifecycle").apply { isAccessible = true }
        assertSame(dart.activity.lifecycle, lifecycle.get(plugin))
        // Destroying the activity is expected to clear the plugin's lifecycle reference.
        dart.controller.destroy()
        assertNull(lifecycle.get(plugin))
    }
}
