/*
 * Keeps the latest reading of the device step counter sensor and starts TodayStepService alongside
 * it. init checks the activity permission, registers this object as the sensor listener and
 * launches the service; onSensorChanged then replaces stepData, which readSteps hands out until
 * stopService unregisters the listener. Until the first reading arrives, readSteps gives a count
 * of -1 with time 0.
 */
package top.brimetor.third.stepcounter

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.App
import app.AppLog
import com.today.step.lib.TodayStepService
import app.stepcounter.StepCountData
import app.stepcounter.StepSource

class StepDetectorService : StepSource, DefaultLifecycleObserver, SensorEventListener {
    /**
     * Last raw sensor value, -1 until the first event.
     */
    private var lastSteps: Int = -1
    /**
     * The record readSteps returns; count -1 and time 0 mean no reading has arrived yet.
     */
    private var stepData = StepCountData(-1, 0L)
    private val logTag = "StepService"

    /**
     * ACTIVITY_RECOGNITION is a runtime permission only from Android Q (API 29), so older versions
     * report true without a check.
     */
    override fun hasPermission(context: Context): Boolean {
        // 运动权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
        }
        return true
    }

    override fun readSteps(): StepCountData  = stepData

    /**
     * Needs KitKat or newer and a default TYPE_STEP_COUNTER sensor; a missing SensorManager counts
     * as no sensor.
     */
    override fun isSupported(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasStepSensor(context)

    private fun hasStepSensor(context: Context): Boolean {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        return sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
    }

    override fun init() {
        // Without the permission neither the sensor listener nor TodayStepService is started, so
        // readSteps keeps returning its initial record.
        if (!hasPermission(App.getApp())) {
            AppLog.logInfo(logTag, "没有运动权限，不启动步数服务")
            return
        }
        AppLog.logInfo(logTag, "直接启动步数服务")
        // The step counter sensor's readings become the record readSteps returns.
        val sensorManager = App.getApp().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_NORMAL)
        // On the Android O branch the service is started in the foreground, and any exception from
        // that start is dropped by runCatching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !TodayStepService.y) {
            runCatching {
                App.getApp().startForegroundService(
                    Intent(App.getApp(), TodayStepService::class.java).apply {
                        this.action = "mua.stepcount.service"
                    }
                )
            }
        } else {
            App.getApp().startService(
                Intent(App.getApp(), TodayStepService::class.java).apply {
                    this.action = "mua.stepcount.service"
                }
            )
        }
    }

    override fun getName(): String = "StepDetectorService"

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    /**
     * Only the sensor listener is removed; stepData keeps its last reading.
     */
    override fun stopService() {
        (App.getApp().getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // TYPE_STEP_COUNTER reports a cumulative float total in values[0]; for example 1234.0
        // becomes 1234, stamped with the wall-clock time the event arrived.
        lastSteps = event.values[0].toInt()
        stepData = StepCountData(lastSteps, System.currentTimeMillis())
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
