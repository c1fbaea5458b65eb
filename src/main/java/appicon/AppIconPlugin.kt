/*
 * Exposes icon switching to Flutter over the "cffluter/appicon" method channel. The handler
 * registered on attach forwards "changeAppicon" to setActiveIcon and "getAppIconId" to
 * getActiveIconId, and detach unregisters it.
 */
package appicon

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class AppIconPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Assigned in onAttachedToEngine; detaching before that throws because the property is still
     * uninitialised.
     */
    lateinit var iconChannel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        iconChannel =
            MethodChannel(binding.getBinaryMessenger(), "cffluter/appicon")
        iconChannel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "changeAppicon") {
            // A missing or null "id" skips the change, but the call still answers true.
            call.argument<Int?>("id")?.let { AppIconManager.setActiveIcon(it) }
            result.success(true)
        } else if (call.method == "getAppIconId") {
            result.success(AppIconManager.getActiveIconId())
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        iconChannel.setMethodCallHandler(null)
    }
}
