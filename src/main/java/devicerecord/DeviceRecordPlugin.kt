package devicerecord

import android.content.Context
import android.os.Build
import android.os.PowerManager
import app.db.DeviceRecordManager
import app.db.RecordSwitch
import app.upload.RecordUploader
import device.monitor.BatteryReceiver
import device.monitor.NetworkMonitor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import app.event.EventType
import org.json.JSONObject

/** DeviceRecordPlugin */
class DeviceRecordPlugin : FlutterPlugin, MethodCallHandler {

  private lateinit var channel : MethodChannel

  private lateinit var mContext : Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_device_record")
    channel.setMethodCallHandler(this)
    mContext = flutterPluginBinding.applicationContext
    // Starts the recorder and its monitors (network, battery, GPS switch); records are uploaded to the backend.
    DeviceRecordManager.getInstance().setListeners(RecordUploader.Default, object : RecordSwitch {
      override fun isEnabled() = true
    })
    DeviceRecordManager.getInstance().init(mContext)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "report" -> {
        // Arguments must be a JSON object string with an int "Type" and a string "Des". A missing
        // or mistyped field throws JSONException out of this handler.
        val jsonObj = JSONObject(call.arguments.toString())
        val type = jsonObj.getInt("Type")
        val description = jsonObj.getString("Des")
        DeviceRecordManager.getInstance().saveRecord(type, description)
        result.success(true)
      }
      "forceUploadNetworkState" -> {
        // Double quotes are stripped from the network type before saving.
        DeviceRecordManager.getInstance().saveRecord(EventType.NETWORK.type, NetworkMonitor.getNetworkType().replace("\"".toRegex(), ""))
        result.success(true)
      }
      "forceUploadBatteryState" -> {
        val isCharge = BatteryReceiver.isCharging(mContext)
        val battery = BatteryReceiver.getBatteryLevel(mContext)

        // 获取省电模式信息
        val powerManager = mContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isPowerSaveMode = BatteryReceiver.isPowerSaveMode(powerManager, mContext)

        // Format is charging:level:powersave, for example "c:80:f" when charging at level 80 with
        // power saving off.
        val msg = "${if (isCharge) "c" else "d"}:${battery}:${if (isPowerSaveMode) "t" else "f"}"

        DeviceRecordManager.getInstance().saveRecord(EventType.BATTERY.type, msg)
        result.success(true)
      }
      "getPlatformVersion" -> {
        result.success("Android ${android.os.Build.VERSION.RELEASE}")
      }
      else -> {
        // Unknown method names are answered with notImplemented to the Dart caller.
        result.notImplemented()
      }
    }
  }
}
