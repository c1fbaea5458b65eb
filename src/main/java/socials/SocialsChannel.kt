/*
 * Routes Flutter method-channel calls for third-party platforms to the shared SocialsManager
 * instance, and forwards activity results and teardown to it. onMethodCall first turns the integer
 * platform argument into a Platform entry by its position, then dispatches on the method name.
 * Share, auth and pay reply to the channel from a manager callback, while the other calls reply at
 * once.
 */
package socials

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.social.ShareData

/**
 * 三方的交互 统一管理
 */
class SocialsChannel {

    companion object {
        val instance = SocialsChannel()
    }

    fun onActivityResult(
        activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?,
    ): Boolean {
        // The Boolean is the manager's answer for this activity result.
        return SocialsManager.instance.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * 清理一些三方的信息
     */
    fun destroy() {
        SocialsManager.instance.destroy()
    }

    /**
     * 通道的接口回调 方法调用
     */
    fun onMethodCall(
        activity: Activity?,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val platform = call.argument<Int>("platform") ?: -1
        // A missing platform becomes -1, so both absent and out-of-range values end here; with
        // three Platform entries, for example, 3 is rejected and 0 to 2 are accepted.
        if (platform < 0 || platform >= Platform.values().size) {
            result.error("not found platform", "没有找到相关平台", "platform 参数异常")
            return
        }
        val type = Platform.values()[platform]
        when (call.method) {
            "socials:share" -> {// 分享
                // A missing data map is replaced by an empty one before ShareData.fromMap.
                val data = call.argument<Map<String, Any?>>("data")
                SocialsManager.instance.share(
                    activity, type, ShareData.fromMap(data ?: emptyMap())
                ) {
                    // runCatching keeps any exception thrown while replying from propagating into
                    // the manager's callback.
                    kotlin.runCatching { result.success(it.toMap()) }
                }
            }
            "socials:pullApp" -> {// 检测app是否支持拉起
                result.success(SocialsManager.instance.canPullApp(type))
            }
            "socials:joinGroup" -> {// 加群
                val str = call.argument<String>("joinStr")
                // Missing joinStr, chatStr or payString arguments are passed on as empty strings.
                result.success(SocialsManager.instance.joinGroup(activity, type, str ?: ""))
            }
            "socials:startChat" -> {// 聊天
                val str = call.argument<String>("chatStr")
                result.success(SocialsManager.instance.startChat(activity, type, str ?: ""))
            }
            "socials:auth" -> {// 三方登录
                SocialsManager.instance.auth(activity, type) {
                    kotlin.runCatching { result.success(it.toMap()) }
                }
            }
            "socials:isInstall" -> {// 检测app是否安装
                result.success(SocialsManager.instance.isInstalled(type))
            }
            "socials:pay" -> {// 支付
                val str = call.argument<String>("payString")
                SocialsManager.instance.pay(activity, type, str ?: "") {
                    kotlin.runCatching { result.success(it.toMap()) }
                }
            }
            else -> result.notImplemented()
        }
    }
}
