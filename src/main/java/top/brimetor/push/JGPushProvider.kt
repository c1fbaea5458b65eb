package top.brimetor.push

import app.config.AppConfig
import app.core.App
import app.device.getAppChannelId
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import top.brimetor.base.push.PushProvider

internal class JGPushProvider : PushProvider() {

    /**
     * Returns the JPush registration ID, not a provider name.
     */
    override fun getProviderName(): String? {
        return JPushInterface.getRegistrationID(App.instance)
    }

    override fun onPrivacyAgreed(app: App) {
        JCollectionAuth.setAuth(app, true)
    }

    override fun initialize(app: App, enabled: Boolean) {
        super.initialize(app, enabled)
        // Collection authorization follows the enabled flag, so a disabled provider starts with it
        // off until onPrivacyAgreed turns it on.
        JCollectionAuth.setAuth(app, enabled)
        /**
         * 初始化极光推送
         **/
        JPushInterface.setDebugMode(AppConfig.isDebug())
        JPushInterface.setChannel(app, getAppChannelId(app))
        JPushInterface.init(app)
    }


}
