/*
 * Records battery changes as BATTERY events. One receiver object listens for battery-changed and
 * power connect/disconnect broadcasts and turns each into a charging flag and a percentage. It
 * drops the event when that pair matches the last one seen. For a new pair it re-queries charging
 * state, level and power-save mode, then saves a "c|d:level:t|f" string through
 * DeviceRecordManager. register and unregister are guarded by the registered flag, so repeated
 * calls neither register twice nor unregister twice.
 */
package device.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import app.db.DeviceRecordManager
import app.event.EventType
import app.log.LogManager

object BatteryReceiver : BroadcastReceiver() {

    /**
     * 获取电量
     */
    fun getBatteryLevel(context: Context): Int {
        // Reads the capacity percentage straight from BatteryManager; any exception is logged and
        // 0 is returned, so 0 can mean either an empty battery or a failed read.
        try {
            val batteryManager =
                context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (e: Exception) {
            LogManager.getInstance().logMessageWithTag("BatteryBroadcastReceiver", "获取电量失败")
        }
        return 0
    }

    /**
     * 解析电池状态
     * 是否充电
     * 电量多少 0-100
     */
    private fun parseBatteryStatus(intent: Intent): Pair<Boolean, Int> {
        // Both charging and full count as charging, so a device left on the charger at 100%
        // reports true.
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val isCharging =
            status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL

        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

        // Scales level to 0-100 through a float division and then truncates: level 87 of scale 100
        // gives 87, and level 3 of scale 4 gives 75.
        return Pair(isCharging, (level * 100 / scale.toFloat()).toInt())
    }

    /**
     * 省电模式判定
     */
    fun isPowerSaveMode(powerManager: PowerManager, context: Context): Boolean {
        // The platform flag wins; the vendor settings below are read only when it reports false.
        if (powerManager.isPowerSaveMode) return true

        val man = Build.MANUFACTURER
        // Branches on the exact MANUFACTURER string, so any other vendor falls through to false.
        when (man) {
            "Xiaomi" -> {
                try {
                    // Settings.System.getInt without a default throws when the key is absent; the
                    // catch logs it and the method falls through to false.
                    val i = Settings.System.getInt(context.contentResolver, "POWER_SAVE_MODE_OPEN")
                    if (i == 1) return true
                    LogManager.getInstance()
                        .logMessageWithTag("BatteryBroadcastReceiver", "isPowerSaveModeCompat::xiaomi::" + i)
                } catch (e: Exception) {
                    LogManager.getInstance().logMessage(e.toString())
                }
            }

            "HUAWEI", "HONOR" -> {
                try {
                    val i = Settings.System.getInt(
                        context.contentResolver,
                        "SmartModeStatus",
                    )
                    LogManager.getInstance()
                        .logMessageWithTag("BatteryBroadcastReceiver", "isPowerSaveModeCompat::huawei::" + i)
                    // Only a value of 4 is treated as power-save here; other values have already
                    // been logged above.
                    if (i == 4) return true
                    if ((man == "Huawei") && (i == 1)) {
                        return "true" == getSystemProperty(
                            "sys.super_power_save",
                        )
                    }
                } catch (e: Exception) {
                    LogManager.getInstance().logMessage(e.toString())
                    // A failed read in this branch returns false directly instead of falling
                    // through.
                    return false
                }
            }
        }
        return false
    }

    private fun getSystemProperty(propName: String): String? {
        var line: String? = null
        try {
            // Calls the hidden SystemProperties.get(String) by reflection; on any failure the
            // stack trace is printed and null is returned.
            line = Class.forName("android.os.SystemProperties").getMethod(
                "get",
                String::class.java,
            ).invoke(null, propName) as String
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return line
    }

    /**
     * 判断是否在充电的另一种方法
     */
    fun isCharging(context: Context): Boolean {
        var isCharging = false
        try {
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED only returns the
            // last broadcast, so this reads the plug source without listening; a null result
            // leaves false.
            val status = context.registerReceiver(null, ifilter)?.getIntExtra(
                BatteryManager.EXTRA_PLUGGED,
                -1,
            )
            // Only the AC, USB and wireless plug sources count; -1 (no extra) or any other value
            // means not charging.
            isCharging = (status != null) && ((status == BatteryManager.BATTERY_PLUGGED_AC) || (status == BatteryManager.BATTERY_PLUGGED_USB) || (status == BatteryManager.BATTERY_PLUGGED_WIRELESS))
        } catch (e: Exception) {
            LogManager.getInstance().logMessageWithTag("BatteryBroadcastReceiver", "获取是否在充电失败")
        }
        return isCharging
    }

    /**
     * Tracks whether this object is currently registered, so register and unregister can be called
     * repeatedly.
     */
    private var registered = false
    /**
     * Last charging-percentage pair seen by onReceive, for example "true-87"; it starts empty, so
     * the first broadcast always gets through.
     */
    private var lastToken = ""

    fun register(context: Context) {
        if (registered) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        // From Android 13 a runtime receiver must state whether it is exported; this one is
        // registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(BatteryReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(BatteryReceiver, filter)
        }
        registered = true
    }

    fun unregister(context: Context) {
        if (!registered) return
        // Unregister errors, such as the receiver not being registered with this Context, are
        // swallowed, and the flag is cleared either way.
        runCatching { context.unregisterReceiver(BatteryReceiver) }
        registered = false
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        // Power connected and disconnected carry no battery extras: the sticky battery state stands in.
        val batteryIntent = if (intent.action == Intent.ACTION_BATTERY_CHANGED) intent else context?.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Falls back to the triggering intent when context is null or the sticky lookup returns
        // null.
        val (charging, battery) = parseBatteryStatus(batteryIntent ?: intent)
        // The dedupe key covers only charging and percentage, so a change in power-save mode
        // alone, with the same pair, is not recorded.
        val token = "$charging-$battery"
        if (lastToken == token) {
            LogManager.getInstance().logMessageWithTag("BatteryBroadcastReceiver", "token相同 return")
            return
        }
        lastToken = token

        LogManager.getInstance().logMessageWithTag(
            "BatteryBroadcastReceiver",
            "[标志] 触发:电池触发" + intent.action,
        )
        // The description uses DeviceRecordManager's context rather than the broadcast's, and it
        // re-queries every value instead of reusing the parsed pair.
        val ctx = DeviceRecordManager.getInstance().context

        val powerManager = DeviceRecordManager.getInstance().context
            .getSystemService(Context.POWER_SERVICE) as PowerManager

        // Example: charging, 87% and power-save off give "c:87:f".
        val description = "${if (isCharging(ctx)) "c" else "d"}:${getBatteryLevel(ctx)}:${if (isPowerSaveMode(powerManager, ctx)) "t" else "f"}"

        LogManager.getInstance().logMessageWithTag("BatteryBroadcastReceiver", "description：" + description)
        DeviceRecordManager.getInstance().saveRecord(
            EventType.BATTERY.type,
            description,
        )
    }
}
