/*
 * Flutter plugin on channel cf_as_garrevex_platform that answers a version query and, on "report",
 * initialises BDConvert with the application and, when one is still attached, the current activity
 * on the main dispatcher. onAttachedToEngine must run first: it creates the channel and captures
 * the Application that onMethodCall needs. onAttachedToActivity supplies the activity, which is
 * held only weakly in activityRef. The three config-change and detach callbacks leave activityRef
 * untouched.
 */
package app.garrevex

import android.app.Activity
import android.app.Application
import android.os.Build
import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** GarrevexPlugin */
class GarrevexPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  // 应用实例
  var application: Application?= null
  /**
   * Weak so the plugin does not keep the activity alive; get() may return null once the activity
   * is gone, and report then takes the no-activity path.
   */
  var activityRef: WeakReference<Activity>? = null

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityRef = WeakReference(binding.activity)
  }

  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

  }

  override fun onDetachedFromActivity() {

  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_as_garrevex_platform")
    channel.setMethodCallHandler(this)
    // The as? cast leaves application null if the context is not an Application; report then
    // initialises nothing but still replies with an empty string.
    application = (flutterPluginBinding.applicationContext as? Application)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else if (call.method == "report") {
      // 上报
      application?.let {
        val config = BDConvertConfig()
        config.setEnableLog(true)
        config.setEnableIPFetch(false)
        val activity = activityRef?.get()
        // Without an activity, the automatic launch event is turned off and the launch event is
        // sent explicitly right after init instead.
        if (activity == null) {
          config.setAutoSendLaunchEvent(false)
          BDConvert.init(it, config)
          BDConvert.sendLaunchEvent(it)
        }else {
          MainScope().launch (Dispatchers.Main) {
            BDConvert.init(it, config, activity)
          }
        }
      }
      result.success("")
    }else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
