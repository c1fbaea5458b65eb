/*
 * Switches and reports the launcher icon by treating eight fixed components of the app's own
 * package, MainActivity and icon1 to icon7, as alternative entry points. getIconComponents
 * supplies them in a fixed order. The two readers walk that order and take the first component the
 * PackageManager reports as explicitly enabled, while setActiveIcon enables one and disables the
 * rest. Every method reads the package and PackageManager through App.getApp().
 */
package appicon

import android.content.ComponentName
import android.content.pm.PackageManager
import app.App

object AppIconManager {
    /**
     * Returns packageName plus the first enabled component's short name, such as ".icon2".
     * MainActivity is both a possible match and the fallback when no component reports ENABLED, as
     * happens before setActiveIcon has run, because untouched components report the default state.
     */
    fun getActiveActivityName(): String {
        val pm: PackageManager? = App.getApp().packageManager
        if (pm != null) {
            val packageName: String = App.getApp().packageName
            getIconComponents(App.getApp(), packageName).forEach { cn: ComponentName ->
                if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED == pm.getComponentEnabledSetting(
                        cn
                    )
                ) {
                    return if (cn.shortClassName.contains("icon")) {
                        packageName + cn.shortClassName
                    } else {
                        packageName + ".MainActivity"
                    }
                }
            }
        }
        return App.getApp().packageName + ".MainActivity"
    }

    /**
     * ".icon3" loses "icon" and then "." to give 3. MainActivity, or no enabled component, gives
     * 0, the same id setActiveIcon uses for MainActivity.
     */
    fun getActiveIconId(): Int {
        var id = 0
        val pm: PackageManager? = App.getApp().packageManager
        if (pm != null) {
            val packageName: String = App.getApp().packageName
            getIconComponents(App.getApp(), packageName).forEach { cn: ComponentName ->
                if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED == pm.getComponentEnabledSetting(
                        cn
                    )
                ) {
                    if (cn.shortClassName.contains("icon")) {
                        id = cn.shortClassName.replace("icon", "").replace(".", "").toInt()
                    }
                    // Only the first enabled component is taken into account
                    return id
                }
            }
        }
        return id
    }

    /**
     * The list order decides which component the readers pick when several are enabled. app serves
     * as the Context of each ComponentName.
     */
    fun getIconComponents(app: App, packageName: String): List<ComponentName> {
        val list: MutableList<ComponentName> = ArrayList()
        list.add(ComponentName(app, packageName + ".MainActivity"))
        list.add(ComponentName(app, packageName + ".icon1"))
        list.add(ComponentName(app, packageName + ".icon2"))
        list.add(ComponentName(app, packageName + ".icon3"))
        list.add(ComponentName(app, packageName + ".icon4"))
        list.add(ComponentName(app, packageName + ".icon5"))
        list.add(ComponentName(app, packageName + ".icon6"))
        list.add(ComponentName(app, packageName + ".icon7"))
        return list
    }

    fun setActiveIcon(id: Int) {
        val pm = App.getApp().packageManager
        if (pm != null) {
            val packageName = App.getApp().packageName
            // id 0 selects ".MainActivity" and 5 selects ".icon5", matching the short names built
            // by getIconComponents.
            val targetShortName = if (id == 0) ".MainActivity" else ".icon" + id
            getIconComponents(App.getApp(), packageName).forEach { cn ->
                if (targetShortName == cn.shortClassName) {
                    // A component's state is only written when it differs. DONT_KILL_APP keeps the
                    // running process alive after the change.
                    if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED != pm.getComponentEnabledSetting(
                            cn
                        )
                    ) {
                        pm.setComponentEnabledSetting(
                            cn,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP
                        )
                    }
                } else {
                    // Components still in the default state also differ from DISABLED, so they are
                    // disabled explicitly and every component but the target ends up disabled.
                    if (PackageManager.COMPONENT_ENABLED_STATE_DISABLED != pm.getComponentEnabledSetting(
                            cn
                        )
                    ) {
                        pm.setComponentEnabledSetting(
                            cn,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP
                        )
                    }
                }
            }
        }
    }
}
