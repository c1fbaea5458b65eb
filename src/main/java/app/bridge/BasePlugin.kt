/*
 * Bridges one Flutter method channel to native handlers. onAttachedToEngine creates the channel
 * and the upgrade and app-link helpers, and registers for lifecycle callbacks from every activity
 * in the application. onMethodCall then routes each call either by a case-insensitive method
 * prefix to a domain handler or by exact name to inline code. The activity binding is held only
 * between attach and detach, so handlers that take an activity get null while none is bound.
 * Activity results go first to the socials handler and then to the permission handler, and a
 * resume of the bound activity triggers a socials release.
 */
package app.bridge

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import app.App
import app.device.DeviceInfoCache
import app.device.PathHandler
import app.permission.PermissionHandler
import app.upgrade.AppUpgradePlugin
import analytics.AnalysisDispatcher
import applink.AppLinkPlugin
import widgetkit.WidgetKitHandler
import push.PushHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import app.config.AppConfig
import privacy.PrivacyManager
import socials.SocialsChannelHandler
import org.json.JSONArray
import org.json.JSONObject

class BasePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, Application.ActivityLifecycleCallbacks,
    PluginRegistry.ActivityResultListener {

    private lateinit var channel: MethodChannel
    /**
     * Null outside an activity attachment; onMethodCall, onActivityResult and onActivityResumed
     * read it to find the current activity.
     */
    private var activityBinding: ActivityPluginBinding? = null
    private lateinit var appUpgrade: AppUpgradePlugin
    private lateinit var appLinkPlugin: AppLinkPlugin
    /**
     * Relies on onAttachedToEngine having run first, because appLinkPlugin is lateinit and is
     * assigned only there.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        appLinkPlugin.onAttachedToActivity(binding)
        activityBinding = binding
        // Paired with the removals in both detach paths, so this listener stays registered only
        // while a binding is held.
        activityBinding?.addActivityResultListener(this)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "fplugin.base/channel")
        channel.setMethodCallHandler(this)
        appUpgrade = AppUpgradePlugin(flutterPluginBinding)
        appLinkPlugin = AppLinkPlugin(flutterPluginBinding)
        // The callbacks are registered on the whole application, so every activity's lifecycle
        // reaches this object; onActivityResumed filters for the bound activity.
        App.getApp().registerActivityLifecycleCallbacks(this)
    }

    override fun onDetachedFromActivity() {
        appLinkPlugin.onDetachedFromActivity()
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    /**
     * A config change drops the binding just as a full detach does;
     * onReattachedToActivityForConfigChanges restores it with the new binding.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        appLinkPlugin.onDetachedFromActivityForConfigChanges()
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    /**
     * Reverses onAttachedToEngine: the helpers are disposed, the channel stops delivering calls,
     * and the lifecycle callbacks are unregistered.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appLinkPlugin.dispose(binding)
        appUpgrade.dispose(binding)
        channel.setMethodCallHandler(null)
        App.getApp().unregisterActivityLifecycleCallbacks(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Branches are tried in order, so a prefix branch takes any exact name that starts with
        // its prefix. The true argument makes prefix matching ignore case, so "PUSH:register"
        // still reaches PushHandler, while the exact-name branches compare case-sensitively with
        // ==.
        when {
            call.method.startsWith("app:", true) -> appUpgrade.onMethodCall(call, result)
            call.method.startsWith("push:", true) -> PushHandler.onMethodCall(activityBinding?.activity,call, result)
            call.method.startsWith("socials:", true) -> SocialsChannelHandler.onMethodCall(activityBinding?.activity,call,result)
            call.method.startsWith("widgetkit:", true) -> WidgetKitHandler.onMethodCall(call, result)
            call.method.startsWith("applink:", true) -> appLinkPlugin.onMethodCall(call, result)
            call.method.startsWith("permission:", true) -> PermissionHandler.handleMethodCall(
                activityBinding?.activity,
                call,
                result
            )

            call.method.startsWith("path:", true) -> PathHandler.handleCall(call, result)
            call.method == "manifest:get" -> {
                // A missing key is looked up as an empty string. JSON containers are converted to
                // List and Map so the standard codec can encode them, and any other value, null
                // included, is returned unchanged.
                AppConfig.get(call.argument<String>("key") ?: "").apply {
                    when (this) {
                        is JSONArray -> result.success(toList(this))
                        is JSONObject -> result.success(toMap(this))
                        else -> result.success(this)
                    }
                }
            }

            call.method == "analysis:event" -> {
                // A missing event name is passed as an empty string, while a missing arg map is
                // passed as null.
                AnalysisDispatcher.trackEvent(
                    call.argument("ev") ?: "",
                    call.argument<Map<String, String>>("arg")
                )
                result.success(true)
            }

            call.method == "syncDeviceInfo" -> {
                DeviceInfoCache.saveDeviceInfo(App.getApp())
                result.success(true)
            }

            call.method == "analysis:exception" -> {
                // Unlike the keyed branches, this one reads the whole call argument as a single
                // string.
                AnalysisDispatcher.trackException(call.arguments<String>() ?: "")
                result.success(true)
            }

            call.method == "updateOAIDCert" -> {
                // Null or blank certificates are skipped, yet the call still reports success.
                call.arguments<String>()?.takeIf { it.isNotBlank() }?.let {
                    app.AppConfig.setOaidCert(it)
                }
                result.success(true)
            }

            call.method == "isAgreePrivacy" -> {
                result.success(PrivacyManager.isPrivacyAgreed())
            }

            call.method == "agreePrivacy" -> {
                PrivacyManager.onPrivacyAgreed()
                // Reports the state read back after agreeing instead of assuming true.
                result.success(PrivacyManager.isPrivacyAgreed())
            }

            else -> result.notImplemented()
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        appLinkPlugin.onReattachedToActivityForConfigChanges(binding)
        activityBinding = binding
        activityBinding?.addActivityResultListener(this)
    }

    /**
     * Returns true as soon as a handler consumes the result; socials is asked first, so a request
     * code that both handlers recognise is seen only by socials.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (SocialsChannelHandler.onActivityResult(activityBinding?.activity, requestCode, resultCode, data)) {
            return true
        }
        // 处理权限请求结果
        return PermissionHandler.onActivityResult(requestCode, resultCode, data)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) {
        // The activity passed in is never null, so when no activity is bound this comparison is
        // false and nothing is released.
        if (activity == activityBinding?.activity) {
            SocialsChannelHandler.release()
        }
    }

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
