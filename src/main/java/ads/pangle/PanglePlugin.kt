/*
 * Connects a Flutter app to the ad SDK through a method channel and an event channel. Dart calls
 * arrive at onMethodCall and go to the init, reward or splash handlers. Each handler reads its
 * arguments, calls PangleAds and answers through the call's Result. Reward callbacks are also
 * streamed as maps to the EventSink registered under the call's _event_token, so Dart must be
 * listening with that token before the ad runs to receive them. The activity field follows the
 * activity lifecycle callbacks, and the reward and splash handlers fail fast while it is null.
 */
package ads.pangle

import android.app.Activity
import android.content.Context
import android.os.Bundle

import ads.RewardAdListener

import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTSplashAd

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class PanglePlugin : MethodCallHandler, FlutterPlugin, ActivityAware, StreamHandler {
    /**
     * Assigned in onAttachedToEngine, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    private lateinit var channel: MethodChannel
    private var eventChannel: EventChannel? = null
    private var activity: Activity? = null

    /**
     * Sinks live in the companion object, so they are shared by every plugin instance. sendSuccess
     * and sendError do nothing when no sink is registered for the token.
     */
    companion object SinkRegistry {
        /**
         * The map is created on first access and keeps insertion order.
         */
        private val eventSinks by lazy { LinkedHashMap<String, EventSink>() }
        private val sinks: MutableMap<String, EventSink>
            get() = eventSinks

        fun sendSuccess(eventToken: String, data: Any?) {
            sinks[eventToken]?.success(data)
        }

        /**
         * Callers that pass only a code send an empty message and null details.
         */
        fun sendError(eventToken: String, errorCode: String, errorMessage: String? = "", errorDetails: Any? = null) {
            sinks[eventToken]?.error(errorCode, errorMessage, errorDetails)
        }
    }

    /**
     * "support" always answers true, and any unknown method name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "init" -> {
                handleInit(call, result)
            }

            "reward" -> {
                handleReward(call, result)
            }

            "support" -> {
                result.success(true)
            }

            "splash" -> {
                handleSplash(call, result)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        // The channel names and the view type registered below must match the strings used on the
        // Dart side.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "fplugin/ads/pangle")
        channel.setMethodCallHandler(this)
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "fplugin/ads/pangle/event")
        eventChannel?.setStreamHandler(this)
        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            "pangle-ad-view", PangleSplashViewFactory()
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }


    /**
     * Missing arguments fall back to defaults. With no arguments at all, appId and appName are "",
     * showNotify is true, the other flags are false and networkType is NETWORK_STATE_WIFI. The
     * Result is not answered here but later, by PangleAds through sucResult. Only exceptions
     * thrown while starting the init are reported here, as error "init exception" with the stack
     * trace as details.
     */
    private fun handleInit(call: MethodCall, result: Result) {
        try {
            val appId = call.argument<String>("appId") ?: ""
            val appName = call.argument<String>("appName") ?: ""
            val useTextureView = call.argument<Boolean>("useTexture") ?: false
            val showNotify = call.argument<Boolean>("showNotify") ?: true
            val debug = call.argument<Boolean>("debug") ?: false
            val multiProcess = call.argument<Boolean>("multiProcess") ?: false
            val networkType = call.argument<Int>("networkType") ?: TTAdConstant.NETWORK_STATE_WIFI

            // A local function is used so PangleAds can be handed a function reference that
            // completes this call's Result, which Flutter expects to be answered once.
            fun sucResult(success: Boolean) {
                result.success(success)
            }

            PangleAds.initialize(
                context, appId, appName, useTextureView, showNotify, debug, multiProcess, networkType, ::sucResult
            )

        } catch (ex: Throwable) {
            result.error("init exception", ex.message, ex.stackTrace)
        }
    }

    private fun handleReward(call: MethodCall, result: Result) {

        // Without a token the key is "", so events reach a sink only if one was registered under
        // "".
        val eventToken = call.argument<String>("_event_token") ?: ""

        // Copying the mutable property into a local value lets the null check smart-cast it.
        val activity = activity
        if (activity == null) {
            // The failure is reported both on the event stream and as a false result.
            sendError(eventToken, "activity == null")
            result.success(false)
            return
        }

        try {
            val posId = call.argument<String>("posId") ?: ""
            // Dart doubles arrive as Double and are narrowed to Float; an absent size stays null
            // and is passed on as null.
            val acceptWidth = call.argument<Double>("acceptWidth")?.toFloat()
            val acceptHeight = call.argument<Double>("acceptHeight")?.toFloat()
            val orientation = call.argument<Int>("orientation") ?: TTAdConstant.VERTICAL

            val preload = call.argument<Boolean>("preload")
            val userId = call.argument<String>("userId") ?: ""
            val extra = call.argument<String>("extra") ?: ""
            val scene = call.argument<String>("scene") ?: ""
            val tag = call.argument<String>("tag") ?: ""

            // resultSent makes sure the Result is answered at most once. The first of onError
            // (false), onRewardArrived (true) or onAdClose (false) decides it. For example, if
            // onRewardArrived fires and then onAdClose, the call resolves true and the close only
            // emits its type 7 event.
            val listener = object : RewardAdListener {
                var resultSent = false
                // Set by onRewardVerify and reported as the "reward" field of the type 5 event. It
                // stays false if onRewardArrived comes without a prior verify.
                var rewardGranted = false

                // Errors are sent with type -1 through sendSuccess, not sendError, so Dart sees
                // them as ordinary event maps.
                override fun onError(platform: String, posId: String, tag: String, code: Int, message: String?) {
                    sendSuccess(
                        eventToken, hashMapOf(
                            "platform" to platform,
                            "posId" to posId,
                            "tag" to tag,
                            "type" to -1,
                            "code" to code,
                            "msg" to message
                        )
                    )
                    if (!resultSent) {
                        result.success(false)
                        resultSent = true;
                    }
                }

                //奖励到账
                override fun onRewardVerify(platform: String, posId: String, tag: String, rewardVerify: Boolean, rewardType: Int, rewardInfo: Bundle?) {
                    // Set before the event is sent so that a later onRewardArrived reports true.
                    rewardGranted = true;
                    sendSuccess(
                        eventToken, hashMapOf(
                            "platform" to platform,
                            "posId" to posId,
                            "tag" to tag,
                            "type" to 3,
                            "isRewardValid" to rewardVerify,
                            "rewardType" to rewardType,
                        )
                    )
                }

                override fun onAdShow(platform: String, posId: String, tag: String) {
                    sendSuccess(
                        eventToken, hashMapOf(
                            "platform" to platform,
                            "posId" to posId,
                            "tag" to tag,
                            "type" to 6,
                        )
                    )
                }

                override fun onAdClick(platform: String, posId: String, tag: String) {
                    sendSuccess(
                        eventToken, hashMapOf(
                            "platform" to platform,
                            "posId" to posId,
                            "tag" to tag,
                            "type" to 1,
                        )
                    )
                }

                override fun onAdLoad(platform: String, posId: String, tag: String) {
                    sendSuccess(
                        eventToken, hashMapOf(
                            "platform" to platform,
                            "posId" to posId,
                            "tag" to tag,
                            "type" to 0,
                        )
                    )
                }

                // The only callback that resolves the call as true.
                override fun onRewardArrived(platform: String, posId: String, tag: String, rewardType: Int) {

                    sendSuccess(
                        eventToken, hashMapOf(
                            "platform" to platform,
                            "posId" to posId,
                            "tag" to tag,
                            "type" to 5,
                            "reward" to rewardGranted
                        )
                    )

                    if (!resultSent) {
                        result.success(true)
                        resultSent = true;
                    }
                }

                override fun onAdClose(platform: String, posId: String, tag: String) {
                    sendSuccess(
                        eventToken, hashMapOf(
                            "platform" to platform,
                            "posId" to posId,
                            "tag" to tag,
                            "type" to 7
                        )
                    )
                    // Closed before any reward: the call resolves false.
                    if (!resultSent) {
                        result.success(false)
                        resultSent = true
                    }
                }

                override fun onVideoComplete(platform: String, posId: String, tag: String) {
                    sendSuccess(
                        eventToken, hashMapOf(
                            "platform" to platform,
                            "posId" to posId,
                            "tag" to tag,
                            "type" to 2
                        )
                    )
                }
            }

            // The call stays pending after this returns, until one of the listener callbacks
            // answers it.
            PangleAds.loadRewardVideo(
                activity, posId, acceptWidth, acceptHeight, orientation, preload, userId, extra, scene, listener, tag
            )
        } catch (ex: Throwable) {
            // Exceptions are reported only as a false result, with no event on the stream.
            result.success(false)
        }
    }


    /**
     * Every path answers the Result with a map that carries platform, tag and success. The work
     * runs in a new MainScope on the main dispatcher, and onMethodCall ignores the returned Job.
     */
    private fun handleSplash(call: MethodCall, result: Result): Job {
        return MainScope().launch(Dispatchers.Main) {
            val activity = activity
            val tag = call.argument<String>("tag") ?: ""
            // A finishing activity is treated the same as a missing one.
            if (activity == null || activity.isFinishing) {
                result.success(hashMapOf("platform" to "Pangle", "tag" to tag, "success" to false, "message" to "activity ==null"))
            } else {
                // Sizes and timeout default to 500f, 500f and 3500 when Dart omits them.
                val acceptWidth = call.argument<Double>("acceptWidth")?.toFloat() ?: 500f
                val acceptHeight = call.argument<Double>("acceptHeight")?.toFloat() ?: 500f
                val posId = call.argument<String>("posId") ?: ""
                val timeout = call.argument<Int>("timeout") ?: 3500

                val splashResult = PangleAds.loadSplash(activity, posId, acceptWidth, acceptHeight, timeout)
                // A null splashResult leads to the failure branch, where message is then null.
                if (splashResult != null && splashResult.success) {
                    // success is taken to mean that data holds a TTSplashAd; the cast throws if it
                    // does not.
                    val data = splashResult.data as TTSplashAd
                    // The ad is stored under a random token, and Dart passes that viewToken back
                    // when creating the "pangle-ad-view" view to display it.
                    result.success(
                        hashMapOf(
                            "success" to true,
                            "platform" to "Pangle",
                            "tag" to tag,
                            "viewToken" to PangleSplashViewFactory.SplashAdRegistry.addSplashAd(data)
                        )
                    )
                } else {
                    result.success(hashMapOf("success" to false, "platform" to "Pangle", "tag" to tag, "message" to splashResult?.errorMessage))
                }
            }
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Reattaching after a configuration change also replaces the stored activity, as below.
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        // While activity is null, reward fails with an event and false, and splash fails with a
        // success false map.
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    /**
     * The listen argument is the event token. Any sink already stored under that token is ended
     * through onCancel before the new one is stored. For example, listening twice with "a" sends
     * endOfStream to the first sink and keeps the second. A null argument registers nothing.
     */
    override fun onListen(arguments: Any?, events: EventSink?) {
        if (arguments != null) {
            onCancel(arguments);
            if (events != null) {
                sinks[arguments.toString()] = events
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        // The token's toString is the key, matching how onListen stored it.
        if (arguments != null) sinks.remove(arguments.toString())?.endOfStream()
    }
}
