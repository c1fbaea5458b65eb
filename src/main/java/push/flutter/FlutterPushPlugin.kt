package push.flutter

import android.content.Context

import cn.jpush.android.api.JPushInterface

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterPushPlugin : FlutterPlugin, MethodChannel.MethodCallHandler{
    var channel: MethodChannel? = null
    val pluginName: String = "PushPlugin"
    var context:Context?=null
    companion object {
         /**
          * Only the result code reaches Dart; the message and alias set are ignored.
          */
         fun onAliasResult(result: MethodChannel.Result, code: Int, msg: String?, alias: MutableSet<String>?) {
            result.success(code)
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.getBinaryMessenger(), "jpush/channel")
        channel?.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) { channel?.setMethodCallHandler(null) }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "push:set_alias" -> {
                val alias: Any? = call.arguments
                // Returns -666 when context is unset or the argument is not a String; otherwise
                // the SDK callback later supplies the code.
                if (context!=null&&alias is String) context?.let { JPushInterface.setAlias(it, alias) { code, msg, list -> onAliasResult(result, code, msg, list) } } else result.success(-666)
            }
            "push:init" -> {
                // Without an attached context, init is skipped but true is still returned.
                context?.let { JPushInitializer.initSdk(it) }
                result.success(true)
            }
            else -> { result.notImplemented() }
        }
    }
}
