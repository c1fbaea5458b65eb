/*
 * Bridges Flutter method calls to an APK download-and-install flow and reports state over the
 * "app.upgrade/events" stream. onMethodCall starts, cancels or installs. DownloadTask reports back
 * to this object as its listener. Each callback sends one map whose "s" key gives the state: 0
 * start, 1 progress, 2 complete, -1 cancel and -2 error. The finished file is kept in apkFile, so
 * app:install can only succeed after onDownloadComplete has run.
 */
package app.upgrade

import app.App
import app.eventsink.EventStreamHandler
import download.DownloadTask
import installer.ApkInstaller
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import listener.DownloadListener
import signing.ApkSigner

class AppUpgradePlugin(
    private val binding: FlutterPlugin.FlutterPluginBinding
) : EventStreamHandler(binding, "app.upgrade/events"), DownloadListener {

    /**
     * Only one task is held; app:download cancels the previous one before replacing it.
     */
    private var downloadTask: DownloadTask? = null

    /**
     * Set by onDownloadComplete and cleared at the start of each app:download, so app:install
     * answers false until a download completes.
     */
    private var apkFile: File? = null

    override fun start() {
        sendEvent(
            null, mapOf(
                "s" to 0
            )
        )
    }

    override fun onDownloadComplete(apk: File) {
        apkFile = apk
        sendEvent(
            null, mapOf(
                "s" to 2,
                "f" to apk.absolutePath
            )
        )
    }

    /**
     * Sends progress as "c" and total as "t". Note the parameter order is (total, progress).
     */
    override fun onDownloadProgress(total: Int, progress: Int) {
        sendEvent(
            null, mapOf(
                "s" to 1,
                "c" to progress,
                "t" to total
            )
        )
    }

    override fun cancel() {
        sendEvent(
            null, mapOf(
                "s" to -1
            )
        )
    }

    /**
     * "m" carries e.message, which may be null.
     */
    override fun error(e: Throwable) {
        sendEvent(
            null, mapOf(
                "s" to -2,
                "m" to e.message
            )
        )
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "app:download" -> {
                apkFile = null
                val downloadUrl: String? = call.argument("url")
                val version: String? = call.argument("version")
                // A missing or empty url answers false without touching a running task.
                if (downloadUrl.isNullOrEmpty()) {
                    result.success(false)
                    return
                }
                downloadTask?.cancel()
                downloadTask = DownloadTask.Builder(App.getApp())
                    .url(downloadUrl)
                    .fileName("app_upgrade_$version.apk")
                    .notificationIcon(App.getApp().applicationInfo.icon)
                    .listener(this)
                    .build()
                downloadTask?.start()
                result.success(true)
            }
            "app:install" -> {
                val file = apkFile
                if (file != null && file.exists()) {
                    // The result is true as soon as install returns, not when installation
                    // finishes.
                    ApkInstaller.Default.install(App.getApp(), ApkSigner.Default.getKey()!!, file)
                    result.success(true)
                } else {
                    result.success(false)
                }
            }
            "app:cancel" -> {
                downloadTask?.cancel()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

}
