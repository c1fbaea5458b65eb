/*
 * Starts the push SDK for a context, taking debug mode from the app config and the channel name
 * from device info.
 */
package push.flutter

import android.content.Context

import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface

import app.config.AppConfig
import app.device2.DeviceInfo

object JPushInitializer {
    fun initSdk(context: Context) {
        JPushInterface.setDebugMode(AppConfig.getBoolean("debug"))
        // The channel is set before init runs.
        JPushInterface.setChannel(context, DeviceInfo.getChannelName()) //设置渠道
        JPushInterface.init(context) //初始化极光推送
        JCollectionAuth.setAuth(context, true)
        JPushInterface.getRegistrationID(context) //获得id
    }
}
