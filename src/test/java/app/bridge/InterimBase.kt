package app.bridge

import analytics.AnalysisDispatcher
import app.App
import app.config.AppConfig
import app.device.DeviceInfoCache
import app.device.PathHandler
import app.permission.PermissionHandler
import app.upgrade.AppUpgradePlugin
import applink.AppLinkPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import privacy.PrivacyManager
import widgetkit.WidgetKitHandler

/** TEMPORARY until socials and push are merged: BasePlugin's routes without those two. */
class InterimBase : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private lateinit var upgrade: AppUpgradePlugin
    private lateinit var link: AppLinkPlugin
    private var binding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(b: FlutterPlugin.FlutterPluginBinding) {
        MethodChannel(b.binaryMessenger, "fplugin.base/channel").setMethodCallHandler(this)
        upgrade = AppUpgradePlugin(b)
        link = AppLinkPlugin(b)
    }

    override fun onDetachedFromEngine(b: FlutterPlugin.FlutterPluginBinding) = Unit
    override fun onAttachedToActivity(b: ActivityPluginBinding) {
        link.onAttachedToActivity(b)
        binding = b
        b.addActivityResultListener { r, c, d -> PermissionHandler.onActivityResult(r, c, d) }
    }

    override fun onDetachedFromActivityForConfigChanges() = Unit
    override fun onReattachedToActivityForConfigChanges(b: ActivityPluginBinding) = Unit
    override fun onDetachedFromActivity() = Unit

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val m = call.method
        when {
            m.startsWith("app:", true) -> upgrade.onMethodCall(call, result)
            m.startsWith("widgetkit:", true) -> WidgetKitHandler.onMethodCall(call, result)
            m.startsWith("applink:", true) -> link.onMethodCall(call, result)
            m.startsWith("permission:", true) -> PermissionHandler.handleMethodCall(binding?.activity, call, result)
            m.startsWith("path:", true) -> PathHandler.handleCall(call, result)
            m == "manifest:get" -> AppConfig.get(call.argument<String>("key") ?: "").let {
                result.success(if (it is JSONArray) toList(it) else if (it is JSONObject) toMap(it) else it)
            }
            m == "analysis:event" -> result.success(true).also { AnalysisDispatcher.trackEvent(call.argument("ev") ?: "", call.argument<Map<String, String>>("arg")) }
            m == "analysis:exception" -> result.success(true).also { AnalysisDispatcher.trackException(call.arguments<String>() ?: "") }
            m == "syncDeviceInfo" -> result.success(true).also { DeviceInfoCache.saveDeviceInfo(App.getApp()) }
            m == "updateOAIDCert" -> result.success(true).also { call.arguments<String>()?.takeIf { it.isNotBlank() }?.let { app.AppConfig.setOaidCert(it) } }
            m == "isAgreePrivacy" -> result.success(PrivacyManager.isPrivacyAgreed())
            m == "agreePrivacy" -> PrivacyManager.onPrivacyAgreed().also { result.success(PrivacyManager.isPrivacyAgreed()) }
            else -> result.notImplemented()
        }
    }
}
