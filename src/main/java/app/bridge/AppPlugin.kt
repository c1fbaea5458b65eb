/*
 * Bridges one Flutter method channel to the app's native features and forwards the activity
 * lifecycle to the sub-plugins that need it. Calls arrive in onMethodCall and are sent by
 * method-name prefix to a handler, or answered inline for a few exact names. The bound activity is
 * kept in activityBinding: it is set on attach or reattach and cleared on either detach, so
 * handlers may receive a null activity. onAttachedToEngine must run before the activity callbacks,
 * because they use the sub-plugins it creates.
 */
package app.bridge

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import app.analytics.AnalyticsHandler
import app.applink.AppLinkPlugin
import app.core.App
import app.core.AppPreferences
import app.device.DeviceInfo
import app.device.OaidHelper
import app.device.PathChannelHandler
import app.config.AppConfig
import app.privacy.PrivacyManager
import app.upgrade.AppUpgradePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.json.JSONArray
import org.json.JSONObject
import permission.PermissionHandler
import push.PushHandler
import socials.SocialsChannel
import widget.WidgetKitHandler

/**
 * 主 Flutter 插件
 * 处理基础通道、应用生命周期、分析追踪等功能
 */
class AppPlugin:FlutterPlugin,MethodChannel.MethodCallHandler,ActivityAware,Application.ActivityLifecycleCallbacks,PluginRegistry.ActivityResultListener {
  /**
   * Bound to "fplugin.base/channel" in onAttachedToEngine; being lateinit, any use before that
   * throws.
   */
  private lateinit var channel: MethodChannel
  private lateinit var appUpgrade: AppUpgradePlugin
  private lateinit var appLinkPlugin: AppLinkPlugin
  /**
   * Null whenever no activity is attached, and the handlers given activityBinding?.activity then
   * get null.
   */
  private var activityBinding: ActivityPluginBinding? = null

  /**
   * SocialsChannel is asked first, and if it consumes the result, PermissionHandler never sees it;
   * the returned flag tells Flutter whether any listener handled the result.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    if (SocialsChannel.onActivityResult(activityBinding?.activity,requestCode,resultCode,data)) return true
    return PermissionHandler.onActivityResult(requestCode,resultCode,data)
  }

  /**
   * Callbacks are registered on the application, so this runs for every activity; only the
   * activity bound to this plugin triggers SocialsChannel.destroy.
   */
  override fun onActivityResumed(activity: Activity) {
    if (activity == activityBinding?.activity) {
      SocialsChannel.destroy()
    }
  }

  /**
   * Relies on appLinkPlugin having been created in onAttachedToEngine.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    appLinkPlugin.onAttachedToActivity(binding)
    activityBinding = binding
    binding.addActivityResultListener(this)
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "fplugin.base/channel")
    channel.setMethodCallHandler(this)
    
    // 初始化子插件
    appUpgrade = AppUpgradePlugin(flutterPluginBinding)
    appLinkPlugin = AppLinkPlugin(flutterPluginBinding)
    
    // Paired with the unregister call in onDetachedFromEngine, so the application holds no
    // reference to this plugin after detach.
    App.getInstance().registerActivityLifecycleCallbacks(this)
  }

  override fun onDetachedFromActivity() {
    appLinkPlugin.onDetachedFromActivity()
    activityBinding?.removeActivityResultListener(this)
    activityBinding = null
  }

  /**
   * Handled the same as a full detach; onReattachedToActivityForConfigChanges adds the listener
   * back to the new binding.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    appLinkPlugin.onDetachedFromActivityForConfigChanges()
    activityBinding?.removeActivityResultListener(this)
    activityBinding = null
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    appLinkPlugin.onDetachedFromEngine(binding)
    appUpgrade.onDetachedFromEngine(binding)
    channel.setMethodCallHandler(null)
    App.getInstance().unregisterActivityLifecycleCallbacks(this)
  }

  /**
   * Prefix checks ignore case and are tried in order, so "Push:init" goes to PushHandler; the
   * exact-name checks below are case-sensitive, and anything unmatched gets notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when {
      // App 相关
      call.method.startsWith("app:", true) -> 
        appUpgrade.onMethodCall(call, result)
      
      // 推送相关
      call.method.startsWith("push:", true) -> 
        PushHandler.onMethodCall(activityBinding?.activity, call, result)
            
      // 社交相关
      call.method.startsWith("socials:", true) -> 
        SocialsChannel.onMethodCall(activityBinding?.activity, call, result)
          
      // Widget相关
      call.method.startsWith("widgetkit:", true) -> 
        WidgetKitHandler.onMethodCall(call, result)
          
      // App Link 相关
      call.method.startsWith("applink:", true) -> 
        appLinkPlugin.onMethodCall(call, result)
          
      // 权限相关
      call.method.startsWith("permission:", true) -> 
        PermissionHandler.onMethodCall(activityBinding?.activity, call, result)
          
      // 文件路径相关
      call.method.startsWith("path:", true) -> 
        PathChannelHandler.handleCall(call, result)
          
      // Manifest获取
      call.method == "manifest:get" -> {
        val key = call.argument<String>("key")
        // A missing key is looked up as "". org.json objects and arrays are turned into Map and
        // List so the channel's standard codec can send them back.
        when (val value = AppConfig.get(key ?: "")) {
          is JSONObject -> result.success(JsonConverter.toMap(value))
          is JSONArray -> result.success(JsonConverter.toList(value))
          else -> result.success(value)
        }
      }
          
      // 事件统计
      call.method == "analysis:event" -> {
        // A missing event name is passed on as "", and the result is always true.
        val ev = call.argument<String>("ev")
        val arg = call.argument<Map<String, Any>>("arg")
        AnalyticsHandler.trackEvent(ev ?: "",arg)
        result.success(true)
      }
          
      // 设备信息同步
      call.method == "syncDeviceInfo" -> {
        DeviceInfo.saveDeviceInfo(App.getInstance())
        result.success(true)
      }
          
      // 异常统计
      call.method == "analysis:exception" -> {
        // The whole argument payload is the exception text; null becomes "".
        val ex = call.arguments<String>()
        AnalyticsHandler.trackException(ex ?: "")
        result.success(true)
      }
          
      // OAID证书更新
      call.method == "updateOAIDCert" -> {
        val cert = call.arguments<String>()
        // Null or blank certificates are ignored. The OAID helper is re-initialised only when the
        // stored certificate differs from the new one, compared case-sensitively, and the reply is
        // always true.
        if (!cert.isNullOrBlank()) {
          if(!AppPreferences.getOaidCert().equals(cert,false)) {
            AppPreferences.setOaidCert(cert)
            OaidHelper.reinit(App.getInstance())
          }
        }
        result.success(true)
      }
      
      // 检查隐私协议
      call.method == "isAgreePrivacy" -> {
        result.success(PrivacyManager.isPrivacyAgreed())
      }
      
      // 用户同意隐私协议
      call.method == "agreePrivacy" -> {
        PrivacyManager.onPrivacyAgreed()
        // Replies with the state read back after agreeing, rather than a fixed true.
        result.success(PrivacyManager.isPrivacyAgreed())
      }

      else -> result.notImplemented()
    }
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    appLinkPlugin.onReattachedToActivityForConfigChanges(binding)
    activityBinding = binding
    binding.addActivityResultListener(this)
  }

  // Activity生命周期回调
  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
  override fun onActivityPaused(activity: Activity) {}
  override fun onActivityStarted(activity: Activity) {}
  override fun onActivityDestroyed(activity: Activity) {}
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
  override fun onActivityStopped(activity: Activity) {}
}
