/*
 * Connects the push SDK to Flutter over the "jpush/channel" method channel in both directions.
 * Attaching to an engine registers this instance as the channel's handler and as JGPushReceiver's
 * listener, so notification events and the registration id reach Dart through invokeMethod. Dart
 * calls "push:set_alias" and "push:init" the other way, and any other method gets notImplemented.
 * The companion handles the same calls with a fresh instance that has a context but no channel.
 */
package push.flutter

import android.app.Activity
import android.content.Context

import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import top.brimetor.push.JGPushReceiver

class FlutterPushPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, PushMessageListener {
    /**
     * Stays null until onAttachedToEngine, so the ?. calls skip forwarding before attach and for
     * companion-built instances.
     */
    var channel: MethodChannel? = null
    val pluginName: String = "PushPlugin"
    /**
     * On the companion path this is the activity, possibly null, so set_alias then answers -666.
     */
    var context:Context?=null
    companion object {
         /**
          * Only the SDK's code reaches Dart, and msg and the alias set are not passed on.
          */
         fun onAliasResult(result: MethodChannel.Result, code: Int, msg: String?, alias: MutableSet<String>?) {
            result.success(code)
        }

        /**
         * The base channel's `push:` routes (BasePlugin, through push.PushHandler): the same
         * handling, with the attached activity, or none, as the context.
         */
        fun onMethodCall(activity: Activity?, call: MethodCall, result: MethodChannel.Result) =
            FlutterPushPlugin().apply { context = activity }.onMethodCall(call, result)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.getBinaryMessenger(), "jpush/channel")
        channel?.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        // This is a static slot, so a later attached engine replaces this listener, and detach
        // clears it unconditionally.
        JGPushReceiver.pushListener = this
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        JGPushReceiver.pushListener = null
    }

    override fun onNotificationArrived(notificationMessage: NotificationMessage) {
        channel?.invokeMethod("onNotificationArrived", notificationMessage.toMap())
    }

    override fun onNotificationOpened(notificationMessage: NotificationMessage) {
        channel?.invokeMethod("onNotificationOpened", notificationMessage.toMap())
    }

    override fun onRegisterIdReceived(registerId: String) {
        channel?.invokeMethod("onRegisterIdReceived", registerId)
    }

    override fun onNotificationDismissed(notificationMessage: NotificationMessage) {
        channel?.invokeMethod("onNotificationDismissed", notificationMessage.toMap())
    }

    /**
     * Dart receives these four keys, each with the notification's value as it stands, null
     * included.
     */
    private fun NotificationMessage.toMap() = mapOf(
        "msgId" to msgId, "notificationTitle" to notificationTitle,
        "notificationContent" to notificationContent, "notificationExtras" to notificationExtras
    )

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "push:set_alias" -> {
                val alias: Any? = call.arguments
                // The alias must be a String, so a list argument answers -666. Otherwise the
                // result is answered later, from the SDK's alias callback.
                if (context!=null&&alias is String) context?.let { JPushInterface.setAlias(it, alias) { code, msg, list -> onAliasResult(result, code, msg, list) } } else result.success(-666)
            }
            "push:init" -> {
                // This returns true even when the context is null and the SDK was not started.
                context?.let { JPushInitializer.initSdk(it) }
                result.success(true)
            }
            else -> { result.notImplemented() }
        }
    }
}
