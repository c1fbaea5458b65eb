/*
 * Answers Flutter method-channel calls with app-private paths: "path:document" returns filesDir
 * and "path:shared" returns its "shared" subfolder, created on first request. Any other method
 * gets notImplemented.
 */
package app.device

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

object PathHandler {
    fun getSharedDir(): File {
        val shared = File(app.App.getApp().filesDir, "shared")
        if (!shared.exists()) {
            shared.mkdirs()
        }
        return shared
    }

    fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "path:document" -> result.success(app.App.getApp().filesDir.absolutePath)
            "path:shared" -> result.success(getSharedDir().absolutePath)
            else -> result.notImplemented()
        }
    }
}
