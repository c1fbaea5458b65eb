package app.track

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.SystemClock
import app.App
import app.AppLog
import top.brimetor.mua.track.GpsTrackService

/**
 * 电池状态接收器
 *
 * 用于接收设备电池状态变化的广播，当电池状态发生变化时，激活 GPS 跟踪服务。
 */
object BatteryReceiver : BroadcastReceiver() {

    private var lastTriggerTime = 0L
    private var lastState: String = ""

    /**
     * 解析电池状态
     *
     * @param intent 广播Intent
     * @return Pair(是否充电或充满, 电量百分比)
     */
    fun parseBatteryStatus(intent: Intent): Pair<Boolean, Int> {
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL)
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Float division keeps the fraction until toInt truncates: level 37, scale 200 gives 18.
        val percent = (level * 100 / scale.toFloat()).toInt()
        return isCharging to percent
    }

    /**
     * 处理接收到的广播。
     *
     * @param context 当前的上下文。
     * @param intent 广播的 Intent。
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null)  return
        val batteryStatus = parseBatteryStatus(intent)
        val state = "${batteryStatus.first}-${batteryStatus.second}"
        // Only a change in charging flag or percent goes on; state looks like "true-80".
        if (lastState == state) return
        // The state is stored before the throttle, so a change swallowed inside the window is not
        // retried.
        lastState = state
        // Elapsed realtime keeps the 15-second window unaffected by wall-clock changes.
        val now = SystemClock.elapsedRealtime()
        TrackStatus.setCharging(batteryStatus.first)

        // 检查是否已经在 15 秒内触发过，如果是，则返回
        if (now - lastTriggerTime < 15_000) {
            return
        }
        lastTriggerTime = now
        AppLog.logInfo("GpsTrackLogic", "[标志] 触发:电池触发${intent.action}")
        GpsTrackService.start(App.getApp())
    }
}
