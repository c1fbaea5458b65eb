/*
 * Keeps one SocialsProvider per Platform and sends each operation to the provider registered under
 * the platform's base form, so WechatCircle and QZONE reach the Wechat and QQ providers. Providers
 * have to be registered before calls arrive. An unregistered platform yields false for the Boolean
 * queries and a failure result through the callback for authorize, pay and share. Activity results
 * are offered to the providers until one claims them, and release logs every provider out.
 */
package socials

import android.app.Activity
import android.content.Intent
import app.App
import share.LoginResult
import share.PayResult
import share.ShareData
import share.ShareState
import top.brimetor.base.socials.SocialsProvider

object SocialsManager {

    /**
     * providers exposes this same map as read-only, so later registrations are visible through it.
     */
    private val providerMap by lazy { mutableMapOf<Platform, SocialsProvider>() }

    val providers: Map<Platform, SocialsProvider>
        get() = providerMap

    fun register(platform: Platform, socialsProvider: SocialsProvider) {
        // Registering a platform again replaces its earlier provider; since lookups use the base
        // platform, a provider registered under WechatCircle or QZONE is never found.
        providerMap[platform] = socialsProvider
    }

    /**
     * 获取登录验证信息
     */
    fun authorize(activity: Activity?, platform: Platform, callback: (LoginResult) -> Unit) {

        val socialsProvider = providers[platform.toBasePlatform()]
        if (socialsProvider == null) {
            callback(LoginResult.failure())
            return
        }
        socialsProvider.login(activity, callback)
    }

    /**
     * 分发 onActivityResult
     */
    fun onActivityResult(
        activity: Activity?,
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ): Boolean {
        // The first provider that returns true stops the loop, and mutableMapOf keeps insertion
        // order, so providers registered earlier get the first chance.
        providers.values.forEach {
            if (it.onActivityResult(activity, requestCode, resultCode, intent)) {
                return true
            }
        }
        return false
    }

    fun release() {
        providers.values.forEach { it.logout() }
    }

    /**
     * 判断当前平台是否安装
     */
    fun isInstalled(platform: Platform): Boolean {
        // The application context is used here, so the check works even when no Activity is
        // available.
        return providers[platform.toBasePlatform()]?.isAppInstalled(App.getApp()) ?: false
    }

    /**
     * 加群
     */
    fun joinGroup(activity: Activity?, platform: Platform, joinStr: String): Boolean {
        return providers[platform.toBasePlatform()]?.joinGroup(activity, joinStr) ?: false
    }

    /**
     * 发起支付
     */
    fun pay(activity: Activity?, platform: Platform, payString: String, callback: (PayResult) -> Unit) {

        val socialsProvider = providers[platform.toBasePlatform()]
        if (socialsProvider == null) {
            callback(PayResult.failure())
            return
        }
        socialsProvider.pay(activity, payString, callback)
    }

    /**
     * 判断平台是否能拉起app
     */
    fun canPullApp(platform: Platform): Boolean {
        return providers[platform.toBasePlatform()]?.openApp(App.getApp()) ?: false
    }

    /**
     * 分享
     */
    fun share(
        activity: Activity?,
        platform: Platform,
        shareData: ShareData?,
        callback: (ShareState) -> Unit
    ) {
        val socialsProvider = providers[platform.toBasePlatform()]
        if (socialsProvider == null) {
            callback(ShareState.failure())
            return
        }
        // The missing-provider failure is reported before this check, so a null shareData on an
        // unregistered platform gets the generic failure instead of code -3.
        if (shareData == null) {
            callback(ShareState(false, -3, "参数不完整"))
            return
        }

        // The original platform is passed, not its base form, so a shared provider can tell Wechat
        // from WechatCircle and QQ from QZONE.
        socialsProvider.share(activity, shareData, platform, callback)
    }

    /**
     * 开启聊天
     */
    fun startChat(activity: Activity?, platform: Platform, chatStr: String): Boolean {
        return providers[platform.toBasePlatform()]?.openChat(activity, chatStr) ?: false
    }

}
