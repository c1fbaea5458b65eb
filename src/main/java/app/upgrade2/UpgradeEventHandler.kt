/*
 * Connects a Flutter method channel to an event stream so that Dart code can download and install
 * an APK upgrade. onMethodCall starts, cancels or installs. DownloadTask reports back through the
 * DownloadListener callbacks, and each callback becomes a map on the event channel, keyed by "s"
 * for the state. The downloaded file held in apkFile is the only link between download and
 * install, so "upgrade:install" succeeds only after onDownloadComplete has run for the latest
 * download.
 */
package app.upgrade2

import app.App
import app.eventsink.EventStreamHandler
import config.InstallConfig
import download.DownloadTask
import install.ApkInstaller
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import listener.DownloadListener

// 事件状态 "s": 0 开始, 1 下载中, 2 完成, -1 取消, -2 错误
class UpgradeEventHandler(val pluginBinding: FlutterPlugin.FlutterPluginBinding) :
    EventStreamHandler(pluginBinding, "cfmid.upgrade/events"), DownloadListener {


    /**
     * Holds the latest task so that a new download or "upgrade:cancel" can cancel it.
     */
    private var downloadTask: DownloadTask? = null

    /**
     * Set by onDownloadComplete, cleared at each new download request, and read by
     * "upgrade:install".
     */
    private var apkFile: File? = null

    override fun start() {
        this.sendEvent(null, mapOf("s" to 0))
    }

    override fun cancel() {
        this.sendEvent(null, mapOf("s" to -1))
    }

    override fun onDownloadProgress(total: Int, current: Int) {
        this.sendEvent(
            null,
            mutableMapOf(
                "s" to 1,
                "c" to current,
                "t" to total,
            )
        )
    }

    override fun error(e: Throwable) {
        this.sendEvent(
            null,
            mutableMapOf(
                "s" to -2,
                "m" to e.message
            )
        )
    }

    override fun onDownloadComplete(apk: File) {
        apkFile = apk
        this.sendEvent(
            null,
            mutableMapOf(
                "s" to 2,
                "f" to apk.absolutePath
            )
        )
    }


    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "upgrade:download" -> {
                // Clearing this first means an install request made during a new download returns
                // false instead of installing the older file.
                apkFile = null
                val url = call.argument<String>("url")
                val version = call.argument<String>("version")
                if (url.isNullOrEmpty()) {
                    result.success(false)
                    return
                }
                // The earlier task is cancelled before the field is overwritten, because after
                // that it could no longer be reached to cancel.
                downloadTask?.cancel()

                // A null version still builds a name, "app_upgrade_null.apk", because Kotlin
                // string templates print null as "null".
                downloadTask = DownloadTask.Builder(App.app)
                    .url(url)
                    .fileName("app_upgrade_${version}.apk")
                    .icon(App.app.applicationInfo.icon)
                    .listener(this)
                    .build()
                downloadTask?.start()
                result.success(true)
            }

            "upgrade:install" -> {
                // Returns false when no download has finished or the file has since been deleted.
                if (apkFile == null || !apkFile!!.exists()) {
                    result.success(false)
                    return
                }

                // The !! on InstallConfig.authority throws if no authority has been configured.
                ApkInstaller
                    .install(App.app, InstallConfig.authority!!, apkFile!!)
                result.success(true)
            }

            "upgrade:cancel" -> {
                downloadTask?.cancel()
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }
}
