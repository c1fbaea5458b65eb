package app.device2

import android.content.Context
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceInfoPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
	companion object

	/// The MethodChannel that will the communication between Flutter and native Android
	///
	/// This local reference serves to register the plugin with the Flutter Engine and unregister it
	/// when the Flutter Engine is detached from the Activity
	private lateinit var channel: MethodChannel
	private lateinit var mContext: Context

	private lateinit var pluginScope: CoroutineScope

	override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
		mContext = flutterPluginBinding.applicationContext
		// SupervisorJob keeps one failed launch from cancelling the others; the scope is cancelled
		// on detach.
		pluginScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
		channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_base_deviceinfo")
		channel.setMethodCallHandler(this)
	}

	override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
		// A sync still running is cancelled here and never replies.
		pluginScope.cancel("cancelled due to detaching the engine")
		channel.setMethodCallHandler(null)
	}

	override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
		when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
			}

            "syncDeviceInfo" -> {
                // The sync runs off the main thread; each call launches its own coroutine.
                pluginScope.launch(Dispatchers.IO) {
					syncDeviceInfoInner(call, result)
				}
			}

            else -> result.notImplemented()
		}
	}

	/**
	 * Any exception, including non-map arguments, is logged and reported to Dart as false, not as
	 * an error.
	 */
	private suspend fun syncDeviceInfoInner(call: MethodCall, result: MethodChannel.Result) = runCatching {
		@Suppress("UNCHECKED_CAST") val params = call.arguments as Map<String, Any>

		// 迁移设备id
		val oldDeviceId = params["oldDeviceId"] as? CharSequence
		// Migration runs only when oldDeviceId is given, before device info is initialized.
		oldDeviceId?.toString()?.let {
			DeviceInfo.migrateDeviceId(it)
		}

		// 配置 deviceInfo
		val defaultChannel = (params["defaultChannel"] as? CharSequence)?.takeIf { it.isNotBlank() }?.toString() ?: "unknown"
		DeviceInfo.initDeviceInfo(mContext, defaultChannel)

		// 更新 OAID
		val oaidCert = params["oaidCert"] as? CharSequence
		oaidCert?.toString()?.let {
			// OAID failures are swallowed so they never turn the reply into false.
			kotlin.runCatching {
				updateOAIDInfo(mContext, it)
			}
		}

		// The success reply is sent on the main thread.
		withContext(Dispatchers.Main) { result.success(true) }
	}.onFailure {
		getLogger().logErrorWithTag("CfBaseDeviceinfoPlugin", it.stackTraceToString())
		// The failure reply goes on the main thread too, even after a cancellation.
		withContext(NonCancellable + Dispatchers.Main) { result.success(false) }
	}
}
