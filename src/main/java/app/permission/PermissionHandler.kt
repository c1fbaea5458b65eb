/*
 * Handles permission method calls from Flutter: status queries reply at once, while requests open
 * a system settings screen with startActivityForResult and park the Flutter Result in
 * pendingResult. The host activity must forward its onActivityResult here. The request code
 * (999901 overlay, 999902 battery, 999903 exact alarm) picks which state is re-read and sent back,
 * after which pendingResult is cleared. pendingResult holds one Result at a time, and a new
 * request replaces it. Version checks give fixed answers on systems older than the APIs each check
 * uses.
 */
package app.permission

import android.app.Activity
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import app.App
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object PermissionHandler {

    /**
     * Result awaiting a settings screen's outcome; it is set only after startActivityForResult and
     * nulled once answered, so it is replied to at most once.
     */
    var pendingResult: MethodChannel.Result? = null

    /**
     * Returns true when the request code is one of this handler's three codes, telling the caller
     * the result was consumed; otherwise it returns false and sends nothing. Each branch
     * re-queries the current state rather than using resultCode or data.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when(requestCode) {
            999901-> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingResult?.success(Settings.canDrawOverlays(App.getApp()))
                }else {
                    pendingResult?.success(false)
                }
                pendingResult = null
                return true
            }

            999902-> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val powerManager = App.getApp().getSystemService(Context.POWER_SERVICE) as? PowerManager
                    val result: Boolean = powerManager?.isIgnoringBatteryOptimizations(App.getApp().packageName) ?: false
                    pendingResult?.success( result)
                } else {
                    pendingResult?.success(false)
                }


                pendingResult = null
                return true
            }

            999903-> { // 精确闹钟
                // canScheduleExactAlarms is used only above R (API 31 and later); earlier versions
                // answer true.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    val alarmMgr =
                        App.getApp().getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                    pendingResult?.success(alarmMgr?.canScheduleExactAlarms() ?: false)
                }else {
                    pendingResult?.success(true)
                }
                pendingResult = null
                return true
            }
            else->return false
        }
    }

    /**
     * Dispatches on call.method. Every branch either replies through result or, for request calls
     * that launch a screen, hands result to pendingResult and returns. A null activity means no
     * screen can be launched, so request calls then reply with the current state or a fixed
     * answer.
     */
    fun handleMethodCall(activity: Activity?, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // 检查精确闹钟权限
            "permission:exact_alarm:status" -> {
                // A missing AlarmManager service and devices before API 31 both report true.
                val alarmMgr = App.getApp().getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                if (alarmMgr != null){
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                        result.success(alarmMgr.canScheduleExactAlarms())
                    }else {
                        result.success(true)
                    }
                }else{
                    result.success(true)
                }
            }

            ///申请精确闹钟权限
            "permission:exact_alarm:request" -> {
                val alarmMgr = App.getApp().getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                if (alarmMgr != null){
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                        if (!alarmMgr.canScheduleExactAlarms()) {
                            if ( activity != null) {
                                val intent = Intent(
                                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    Uri.parse("package:${activity.packageName}")
                                )
                                activity.startActivityForResult(intent, 999903)
                                pendingResult = result
                            }else {
                                result.success(false)
                            }
                            // Return so the success(true) below does not send a second reply.
                            return
                        }
                        result.success(true)
                    }else {
                        result.success(true)
                    }
                }else{
                    // Unlike the status call, a missing AlarmManager answers false here.
                    result.success(false)

                }
            }

            // 检查浮窗权限
            "permission:overlay:status" -> {
                // Overlay permission is reported false below API 23, whereas the battery and
                // exact-alarm status checks report true on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    result.success(Settings.canDrawOverlays(App.getApp()))
                }else {
                    result.success(false)
                }

            }

            ///申请浮窗权限
            "permission:overlay:request" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(App.getApp())) {
                        if ( activity != null) {
                            val intent = Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:${App.getApp().packageName}")
                            )
                            activity.startActivityForResult(intent, 999901)
                            // Stored after launching; onActivityResult with 999901 answers with
                            // the refreshed canDrawOverlays value.
                            pendingResult = result
                        } else {
                            result.success(false)
                        }
                        return
                    }
                    result.success(true)
                }else {
                    result.success(false)
                }

            }

            // 检查电池忽略权限
            "permission:battery:status" -> {
                val powerManager = App.getApp().getSystemService(Context.POWER_SERVICE) as? PowerManager
                if (powerManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val ignoring: Boolean = powerManager.isIgnoringBatteryOptimizations(App.getApp().packageName)
                        result.success(ignoring)
                    } else {
                        result.success(true)
                    }
                }else {
                    result.success(false)
                }

            }

            ///申请电池忽略权限
            "permission:battery:request" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (activity != null) {
                        val brand = Build.BRAND
                        val intent: Intent
                        // For the two brands matched here, a launcher intent aimed at the
                        // power-ranking component named below replaces the standard
                        // ignore-battery-optimisation request.
                        if (brand.lowercase() == "vivo" || brand.lowercase() == "iqoo") {
                            intent = Intent(Intent.ACTION_MAIN)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.addCategory(Intent.CATEGORY_LAUNCHER)
                            val cn = ComponentName.unflattenFromString("com.iqoo.powersaving/com.iqoo.powersaving.fuelgauge.PowerRankActivity")
                            intent.component = cn
                        }else {
                            intent = Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:${App.getApp().packageName}")
                            )
                        }
                        // Both intents use 999902, so onActivityResult answers with
                        // isIgnoringBatteryOptimizations whichever screen was shown.
                        activity.startActivityForResult(intent, 999902)
                        pendingResult = result
                        return
                    }else {
                        // Without an activity, reply with the current exemption state, or false if
                        // no PowerManager is available.
                        result.success((App.getApp().getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isIgnoringBatteryOptimizations(App.getApp().packageName) ?: false)
                    }
                }else {
                    result.success(false)
                }

            }

            ///自启动
            "permission:autostart:open" -> {
                // Forwards AutoStartHelper's return value to Flutter.
                result.success(AutoStartHelper.openAutoStart(App.getApp(), true, true))
            }

            ///回到桌面
            "permission:desktop:open" -> {
                if ( activity != null) {
                    val startMain = Intent(Intent.ACTION_MAIN)
                    startMain.addCategory(Intent.CATEGORY_HOME)
                    startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivity(startMain)
                }
                // Replies true even when activity is null and nothing was started.
                result.success(true)
            }

            ///打开系统设置页面
            "permission:systemSetting" -> {
                if ( activity != null) {
                    activity.startActivity(Intent(Settings.ACTION_SETTINGS))
                }
                // As above, true is sent whether or not the settings screen was opened.
                result.success(true)
            }

            else->{
                result.notImplemented()
            }
        }

    }
}
