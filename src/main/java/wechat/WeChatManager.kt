/*
 * Passes the WeChat entry callbacks on to the WeChat provider registered in SocialsManager; when
 * no provider is registered, each call does nothing.
 */
package wechat

import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import socials.Platform
import socials.SocialsManager
import top.brimetor.third.wechat.WechatProvider

/**
 * Hands WeChat's entry callbacks to the registered WechatProvider; ignored while none is registered.
 */
object WeChatManager {
    /**
     * The provider is looked up again on every access, so a provider registered or removed later
     * is picked up.
     */
    private val provider get() = SocialsManager.providers[Platform.Wechat] as WechatProvider?

    fun handleIntent(handler: IWXAPIEventHandler, intent: Intent?) {
        provider?.handleIntent(handler, intent)
    }

    fun onReq(req: BaseReq?) {
        provider?.onReq(req)
    }

    fun onResp(context: Context, resp: BaseResp?) {
        provider?.onResp(resp)
    }
}
