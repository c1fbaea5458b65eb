/*
 * Registers an Application subclass that, on creation, stores itself in a companion-held static
 * and then starts logging, the MMKV store, the privacy consent check, the privacy manager and GPS
 * tracking, in that order. The order matters: later steps read the stored instance through
 * getApp(), and AppConfig needs MMKV to be ready. The current process name is resolved once and
 * cached. It tries the platform API on Android P and later, reflection on ActivityThread on older
 * releases, then /proc/<pid>/cmdline, and finally falls back to the package name.
 */
package app

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import android.os.Process
import app.device.OaidHelper
import com.tencent.mmkv.MMKV
import io.flutter.app.FlutterApplication
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import privacy.PrivacyManager
import top.brimetor.mua.track.GpsManager

open class App : FlutterApplication() {

    /**
     * The OAID helper is initialized only when AppConfig already holds a stored certificate.
     */
    fun initAnalytics() {
        if (AppConfig.getOaidCert() != null) {
            //Need init the oaid lib
            OaidHelper.init(this)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Must run first, because getCurrentProcessName can fall back to getApp().packageName and
        // AppConfig.checkPrivacyAgreement calls App.getApp().
        appInstance = this
        AppLog.initLogger(this, ProcessHelper.getCurrentProcessName())
        // MMKV has to be initialized before AppConfig.checkPrivacyAgreement, which opens an MMKV
        // instance.
        MMKV.initialize(this)
        AppConfig.checkPrivacyAgreement()
        PrivacyManager.init(this)
        GpsManager.getInstance().initialize(this)
    }

    companion object ProcessHelper {

        @SuppressLint("StaticFieldLeak")
        private lateinit var appInstance: App

        private var processName: String? = null

        /**
         * Reads appInstance on first access, so touching it before onCreate throws
         * UninitializedPropertyAccessException.
         */
        val instanceProvider = lazy { appInstance }

        @SuppressLint("PrivateApi")
        fun getCurrentProcessName(): String = resolveProcessName()

        fun isMainProcess(): Boolean {
            // The main process is the one whose name equals the package name; secondary processes
            // usually carry a ":suffix".
            return getCurrentProcessName() == getApp().packageName
        }

        fun getApp(): App {
            return appInstance
        }

        fun resolveProcessName(): String {
            // 已缓存进程名时直接返回
            if (processName != null) {
                return processName ?: ""
            }

            // 用通用的方式获取当前进程名
            val result = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Application.getProcessName()
                } else {
                    val aClass = Class.forName(
                        "android.app.ActivityThread",
                        false,
                        Application::class.java.classLoader
                    )

                    // Either reflective call may return null, and any exception is captured by
                    // runCatching, so both end in the fallbacks below.
                    aClass.getDeclaredMethod("currentActivityThread").invoke(null)
                        ?.let { aClass.getDeclaredMethod("getProcessName").invoke(it) }
                        ?.toString()
                }
            }
            // A name from any source is cached, including the package-name fallback, so later
            // calls never retry the lookup.
            val name = result.getOrNull() ?: readCmdline() ?: getApp().packageName
            processName = name
            return name
        }

        // 从 /proc/<pid>/cmdline 读取进程名，读到第一个 \0 为止
        private fun readCmdline(): String? {
            return BufferedReader(
                InputStreamReader(
                    FileInputStream("/proc/${Process.myPid()}/cmdline"), "iso-8859-1"
                )
            ).use { reader ->
                val builder = StringBuilder()
                var read = 0
                // Stops at the first NUL (value 0) or at EOF (-1); ISO-8859-1 maps each byte to
                // one char, so no multibyte decoding is needed.
                while (reader.read().also { read = it } > 0) {
                    builder.append(read.toChar())
                }
                builder.toString()
            }
        }
    }
}
