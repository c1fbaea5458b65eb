/*
 * Exposes the app's files directory to Flutter over the cf_base_mmkv method channel. It
 * initializes MMKV once, when the companion object is first loaded, using the Application found
 * through ActivityThread. getMmkv then hands out multi-process MMKV instances by ID.
 */
package mmkv.plugin

import android.content.Context
import com.tencent.mmkv.MMKV
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MmkvPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
  private lateinit var channel : MethodChannel
  private lateinit var appContext: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_base_mmkv")
    channel.setMethodCallHandler(this)
    appContext = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Only "filesDir" is handled; any other method gets notImplemented.
    if (call.method == "filesDir") {
      result.success(appContext.filesDir.absolutePath)
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  /**
   * 可复用的伴生对象
   */
  companion object {

    /**
     * 初始化MMKV（只执行一次）
     */
    init {
      /** 通过 ActivityThread 获取 Application Context，失败时为 null */
      val applicationContext: Context? by lazy {
        // Reflects on the hidden ActivityThread.currentApplication; any failure becomes null.
        runCatching {
          val activityThreadClass = Class.forName("android.app.ActivityThread")
          val method = activityThreadClass.getMethod("currentApplication")
          method.invoke(null) as Context
        }.getOrNull()
      }
      if (applicationContext == null) {
        // Throwing in a static initializer fails class initialization, so the companion, and
        // getMmkv with it, can't be used afterwards.
        throw (IllegalArgumentException("Failed to get Application Context. Ensure Android environment is initialized"))
      }
      MMKV.initialize(applicationContext!!)
    }

    /**
     * 获取MMKV实例
     * @param mmapId MMKV的ID
     * @return MMKV实例
     */
    fun getMmkv(mmapId: String): MMKV {
      // MULTI_PROCESS_MODE lets several processes open the same store ID.
      return MMKV.mmkvWithID(mmapId, MMKV.MULTI_PROCESS_MODE)
    }

  }

}
