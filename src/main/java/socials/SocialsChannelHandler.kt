/*
 * Routes Flutter method-channel calls to SocialsManager. Every call must carry a "platform"
 * argument holding a Platform ordinal, and a missing or out-of-range value is answered with an
 * error before the method name is even checked. Install checks, app launches, chat and group joins
 * reply at once with a Boolean, while auth, pay and share reply later from the provider callback
 * with the result's map form. Activity results and release are passed straight through to the
 * manager.
 */
package socials

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import share.ShareData

object SocialsChannelHandler {

    fun onActivityResult(
        activity: Activity?,
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ): Boolean {
        return SocialsManager.onActivityResult(activity, requestCode, resultCode, intent)
    }

    fun release() {
        return SocialsManager.release()
    }

    fun onMethodCall(activity: Activity?, call: MethodCall, result: MethodChannel.Result) {
        // A missing argument becomes -1 so it falls into the error branch; with five platforms, 5
        // is rejected as well.
        val platformOrdinal = call.argument<Int>("platform") ?: -1
        if (platformOrdinal < 0 || platformOrdinal >= Platform.values().size) {
            result.error("not found platform", "没有找到相关平台", "platform 参数异常")
            return
        }
        // The argument is matched by declaration position, so reordering the enum changes which
        // platform each number selects.
        val platform = Platform.values()[platformOrdinal]
        when (call.method) {
            "socials:pullApp" -> {
                result.success(SocialsManager.canPullApp(platform))
            }
            "socials:isInstall" -> {
                result.success(SocialsManager.isInstalled(platform))
            }
            "socials:auth" -> {
                SocialsManager.authorize(activity, platform) { loginResult ->
                        runCatching {
                            result.success(loginResult.toMap())
                        }
                }
            }
            "socials:pay" -> {
                // A missing payString is passed on as an empty string, leaving the provider to
                // reject it.
                val payString = call.argument<String>("payString") ?: ""
                SocialsManager.pay(activity, platform, payString) { payResult ->
                    runCatching {
                        result.success(payResult.toMap())
                    }
                }
            }
            "socials:share" -> {
                val map = call.argument<Map<String, Any>>("data")
                // A missing data map is replaced with an empty one before conversion.
                val shareData = ShareData.fromMap(map ?: mapOf())
                SocialsManager.share(activity, platform, shareData) { state ->
                    runCatching {
                        result.success(state.toMap())
                    }
                }
            }
            "socials:startChat" -> {
                val chatStr = call.argument<String>("chatStr") ?: ""
                result.success(SocialsManager.startChat(activity, platform, chatStr))
            }
            "socials:joinGroup" -> {
                val joinStr = call.argument<String>("joinStr") ?: ""
                result.success(SocialsManager.joinGroup(activity, platform, joinStr))
            }
            else -> {
                // Unknown method names reach this branch only when the platform argument is valid;
                // otherwise they get the platform error.
                result.notImplemented()
            }
        }
    }
}
