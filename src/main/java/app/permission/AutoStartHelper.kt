package app.permission

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Opens the vendor screen where the user lets the app start by itself.
 */
object AutoStartHelper {

    private val vendorScreens = mapOf(
        "xiaomi" to listOf("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "redmi" to listOf("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "huawei" to listOf(
            "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager/.optimize.process.ProtectActivity"
        ),
        "honor" to listOf("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity"),
        "oppo" to listOf(
            "com.coloros.safecenter/.startupapp.StartupAppListActivity",
            "com.coloros.safecenter/.permission.startup.StartupAppListActivity",
            "com.oppo.safe/.permission.startup.StartupAppListActivity"
        ),
        "vivo" to listOf(
            "com.vivo.permissionmanager/.activity.BgStartUpManagerActivity",
            "com.iqoo.secure/.ui.phoneoptimize.AddWhiteListActivity"
        ),
        "iqoo" to listOf("com.vivo.permissionmanager/.activity.BgStartUpManagerActivity"),
        "meizu" to listOf("com.meizu.safe/.permission.SmartBGActivity"),
        "samsung" to listOf("com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity"),
        "letv" to listOf("com.letv.android.letvsafe/.AutobootManageActivity")
    )

    /**
     * Tries the screens of the device's brand, then (with [fallbackToDetails]) the app's details
     * screen. [newTask] is needed when [context] is not an activity. True when a screen started.
     */
    fun openAutoStart(context: Context, newTask: Boolean, fallbackToDetails: Boolean): Boolean {
        val intents = vendorScreens[Build.BRAND.lowercase()].orEmpty().map {
            Intent().setComponent(ComponentName.unflattenFromString(it))
        }.toMutableList()
        if (fallbackToDetails) {
            intents += Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        }
        for (intent in intents) {
            if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (runCatching { context.startActivity(intent) }.isSuccess) return true
        }
        return false
    }
}
