/*
 * Entry activity for WeChat SDK callbacks: it passes itself and each intent, on creation or reuse,
 * to WeChatManager, and forwards each request or response before finishing.
 */
package top.brimetor.cf_wechat

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import wechat.WeChatManager

internal open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    fun handleIntent(intent: Intent?) {
        WeChatManager.handleIntent(this, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new intent is stored first so getIntent hands over it, not the launch intent.
        setIntent(intent)
        handleIntent(getIntent())
    }

    override fun onReq(req: BaseReq?) {
        try {
            WeChatManager.onReq(req)
        } finally {
            // finally makes the activity finish even when forwarding throws.
            finish()
        }
    }

    override fun onResp(resp: BaseResp?) {
        try {
            WeChatManager.onResp(applicationContext, resp)
        } finally {
            finish()
        }
    }
}
