package top.brimetor.third.wechat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * WeChat broadcasts ACTION_REFRESH_WXAPP when it starts; the app registers again with it.
 */
class WxAppRefreshReceiver(private val api: IWXAPI, private val appId: String) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        api.registerApp(appId)
    }
}
