/*
 * Sets up process-wide services at startup and gives global access to the running instance, its
 * process name and whether it is the main process. onCreate stores the instance first, so App.app
 * works during the later init steps. MMKV is initialized before AppConfig is first used, because
 * AppConfig opens its store when it is first accessed.
 */
package app.core

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import app.base.BaseApplication
import app.privacy.PrivacyManager
import com.tencent.mmkv.MMKV

open class App : BaseApplication() {
    open fun onInit() {}

    override fun onCreate() {
        super.onCreate()
        // Must come before anything reads App.app: until this runs, the lazy getter throws
        // UninitializedPropertyAccessException.
        appInstance = this
        AppLog.init(this)
        MMKV.initialize(this)
        // This first access to AppConfig opens its MMKV store, so MMKV.initialize must already
        // have run.
        AppConfig.checkPrivacy()
        PrivacyManager.init(this)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private lateinit var appInstance: App

        private val instanceLazy = lazy { appInstance }

        val app: App
            get() = instanceLazy.value

        val isMainProcess: Boolean
            get() = processName == app.packageName

        val processName: String
            @SuppressLint("PrivateApi")
            get() {
                return runCatching {
                    // From P the public API is used; older versions ask the hidden ActivityThread
                    // through reflection.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Application.getProcessName()
                    } else {
                        val clazz = Class.forName("android.app.ActivityThread", false, Application::class.java.classLoader)
                        clazz.getDeclaredMethod("currentActivityThread", *emptyArray()).invoke(null, *emptyArray()).let {
                            clazz.getDeclaredMethod("getProcessName").invoke(it)?.toString()
                        }
                    }
                }.getOrNull() ?: app.packageName
            }
    }
}
