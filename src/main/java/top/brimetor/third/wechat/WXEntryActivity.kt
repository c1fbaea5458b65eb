/*
 * Receives the intents that the WeChat SDK sends back and hands them to the registered Wechat
 * provider. The provider parses each intent and calls onReq or onResp on this activity, and each
 * of those calls then finishes the activity.
 */
package top.brimetor.third.wechat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import socials.Platform
import socials.SocialsManager

/**
 * 微信登录、分享、支付等功能需要
 */
open class WXEntryActivity: Activity(), IWXAPIEventHandler {

    private val provider get() = SocialsManager.providers[Platform.Wechat] as WechatProvider?

    private fun dispatchIntent(intent: Intent?) {
        provider?.handleIntent(this, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dispatchIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent before it is dispatched.
        setIntent(intent)
        dispatchIntent(intent)
    }

    override fun onReq(req: BaseReq?) {
        provider?.onReq(req)
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        provider?.onResp(resp)
        finish()
    }
}
