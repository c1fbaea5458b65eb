package top.brimetor.push

import app.App
import app.config.AppConfig
import app.device.getAppChannelId
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import top.brimetor.base.push.PushProvider

internal class JGPushProvider : PushProvider() {

    /**
     * Returns the JPush registration ID, not a provider name.
     */
    override fun getChannel(): String {
        return JPushInterface.getRegistrationID(App.getApp())
    }

    override fun grantPrivacy(app: App) {
        JCollectionAuth.setAuth(app, true)
    }

    override fun applyPrivacy(app: App, agreed: Boolean) {
        super.applyPrivacy(app, agreed)
        // Collection authorization follows the agreement, so without it the provider starts with
        // it off until grantPrivacy turns it on.
        JCollectionAuth.setAuth(app, agreed)
        /**
         * 初始化极光推送
         **/
        JPushInterface.setDebugMode(AppConfig.isDebug)
        JPushInterface.setChannel(app, app.getAppChannelId())
        JPushInterface.init(app)
    }


}
