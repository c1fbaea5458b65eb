/*
 * Answers Flutter method-channel path queries with absolute paths under the app's internal files
 * directory, creating the shared subfolder on demand.
 */
package app.device

import app.App
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

object PathChannelHandler {

    fun getSharedDir(): File {
        val d = File(App.getApp().filesDir, "shared")
        if (!d.exists()) {
            d.mkdirs();
        }
        return d;
    }

    // 处理路径查询的调用
    fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        // Unknown method names get notImplemented, so the Dart caller receives a not-implemented
        // error.
        when (call.method) {
            "path:document" -> {
                result.success(App.getApp().filesDir.absolutePath);
            }
            "path:shared" -> {
                result.success(getSharedDir().absolutePath);
            }
            else -> result.notImplemented()
        }
    }
}
