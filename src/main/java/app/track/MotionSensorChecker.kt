package app.track

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import app.App
import app.AppLog

object MotionSensorChecker : TriggerEventListener() {
    private val sensorManager: SensorManager by lazy {
        App.getApp().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }
    /**
     * Null on devices without a significant-motion sensor; requesting and cancelling then do
     * nothing.
     */
    private val sensor: Sensor? by lazy {
        sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
    }

    fun cancelCheck() {
        val sensor = sensor ?: return
        AppLog.logInfo("GpsTrackSensorChecker", "取消检查  有效传感器")
        sensorManager.cancelTriggerSensor(this, sensor)
    }

    fun requestCheck() {
        val sensor = sensor ?: return
        AppLog.logInfo("GpsTrackSensorChecker", "检查  有效传感器")
        sensorManager.requestTriggerSensor(this, sensor)
    }
    /**
     * Trigger sensors fire once and then disarm, so requestCheck is needed again for the next
     * motion event.
     */
    override fun onTrigger(event: TriggerEvent?) {
        AppLog.logInfo("GpsTrackSensorChecker", "运动事件触发")
        GpsTrackLogic.startLocating()
    }
}
