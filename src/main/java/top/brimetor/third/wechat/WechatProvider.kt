/*
 * Wraps the WeChat open SDK for login, payment and sharing. applyPrivacy stores the app, and
 * registerApi builds the IWXAPI either there (once privacy is agreed) or through grantPrivacy.
 * Until then api stays null, so the sending methods fail through their callbacks and the queries
 * return false. Login, pay and share each keep their caller's callback only after sendReq
 * succeeds. The matching response routed through onResp, or the null that logout passes, then
 * invokes that callback once and clears it. Results use 0 for success, -2 for cancel and -3 for
 * failure.
 */
package top.brimetor.third.wechat

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.config.AppConfig
import app.App
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import share.LoginResult
import share.PayResult
import share.ShareData
import share.ShareState
import socials.Platform
import top.brimetor.base.socials.SocialsProvider

class WechatProvider: SocialsProvider() {

    private lateinit var app: App
    /**
     * Null until registerApi runs. Every SDK call here first checks it and treats null as "not
     * available".
     */
    private var api: IWXAPI? = null

    /**
     * Each pending callback is set only after its sendReq returns true and is cleared by the
     * matching handler. A new request of the same kind therefore replaces a callback that has not
     * been answered yet.
     */
    private var authCallback: ((state: LoginResult) -> Unit)? = null
    private var payCallback: ((state: PayResult) -> Unit)? = null
    private var shareCallback: ((result: ShareState) -> Unit)? = null

    override fun getOrder(): Int {
        return 0
    }

    override fun applyPrivacy(app: App, agreed: Boolean) {
        super.applyPrivacy(app, agreed)

        this.app = app
        // Before agreement the API is registered only through grantPrivacy.
        if (agreed) {
            registerApi(app)
        }
    }

    override fun grantPrivacy(app: App) {
        registerApi(app)
    }

    /**
     * Ends each pending request as cancelled (-2) by passing null to its handler, which also
     * clears the stored callback.
     */
    override fun logout() {
        if (payCallback != null)
            onPayResp(null)
        if (authCallback != null)
            onAuthResp(null)
        if (shareCallback != null)
            onShareResp(null)
    }

    override fun getPlatform(): Platform {
        return Platform.Wechat
    }

    override fun openApp(app: App): Boolean {
        // With no registered API, these report false instead of throwing.
        return api?.openWXApp() ?: false
    }

    override fun isAppInstalled(app: App): Boolean {
        return api?.isWXAppInstalled ?: false
    }

    override fun share(
        activity: Activity?,
        data: ShareData,
        socialsPlatform: Platform,
        callback: (result: ShareState) -> Unit
    ) {
        // The body runs on Dispatchers.IO; the early failures go back to the main thread, where a
        // channel reply must be sent.
        val fail: suspend (String) -> Unit = { msg -> withContext(Dispatchers.Main) { callback(ShareState(false, -3, msg)) } }
        // A new MainScope is created for each call. The IO dispatcher means the ShareData bitmap
        // and thumbnail accessors are called off the main thread.
        MainScope().launch(Dispatchers.IO) {
            if (api == null || !isAppInstalled(app)) {
                fail("分享失败")
                return@launch
            }

            val req = SendMessageToWX.Req()
            // WechatCircle posts to the timeline. Every other platform value, including Wechat,
            // sends to a chat session.
            req.scene = if (socialsPlatform == Platform.WechatCircle)
                SendMessageToWX.Req.WXSceneTimeline
            else
                SendMessageToWX.Req.WXSceneSession

            // Any type other than 0, 1 or 2 leaves message null, which the check below reports as
            // unsupported.
            when (data.type) {
                // 文本
                0 -> {
                    val textObj = WXTextObject()
                    textObj.text = data.text.orEmpty()

                    val msg = WXMediaMessage()
                    msg.mediaObject = textObj
                    msg.description = data.description.orEmpty()
                    req.message = msg
                }
                // 图片
                1 -> {
                    val image = WXImageObject(data.getImageBitmap())
                    val msg = WXMediaMessage()
                    msg.mediaObject = image
                    msg.description = data.description.orEmpty()
                    msg.title = data.title.orEmpty()
                    msg.setThumbImage(data.getThumbImage())

                    req.message = msg
                }
                // 链接
                2 -> {
                    val webpage = WXWebpageObject()
                    webpage.webpageUrl = data.url.orEmpty()

                    val msg = WXMediaMessage(webpage)
                    msg.description = data.description.orEmpty()
                    msg.title = data.title.orEmpty()
                    msg.setThumbImage(data.getThumbImage())

                    req.message = msg
                }
                else -> {
                    req.message = null
                }
            }

            if (req.message == null) {
                fail("不支持的消息类型")
                return@launch
            }

            // A false from sendReq means the request was not sent, so no callback is stored.
            if (!(api?.sendReq(req) ?: false)) {
                fail("分享失败")
                return@launch
            }

            // The callback is kept only on success; the result arrives later through onShareResp.
            shareCallback = callback
        }
    }

    override fun login(activity: Activity?, callback: (state: LoginResult) -> Unit) {
        // Unlike share, login runs synchronously and reports its failures on the caller's thread.
        if (api == null || !isAppInstalled(app)) {
            callback(LoginResult(false, -3, msg = "授权失败"))
            return
        }

        val req = SendAuth.Req()
        // With this scope, a successful reply carries a code, which onAuthResp passes on in
        // LoginResult.
        req.scope = "snsapi_userinfo"
        val ret = api?.sendReq(req) ?: false
        if (ret)
            this.authCallback = callback
        else
            callback(LoginResult(false, -3, msg = "授权失败"))
    }

    override fun pay(activity: Activity?, payString: String, callback: (state: PayResult) -> Unit) {
        // Malformed JSON becomes null and is reported below as incomplete parameters instead of
        // throwing.
        val json: JSONObject? = try {
            JSONObject(payString)
        } catch (e: Throwable) {
            null
        }

        // Only appid and sign are checked. Other missing keys become empty strings through
        // optString. The activity must be non-null even though it is not used afterwards.
        if (api == null || activity == null || !isAppInstalled(app) || json == null || !json.has("appid") || !json.has("sign")) {
            callback(PayResult(false, -3, "参数不完整"))
            return
        }

        val payreq = PayReq()
        payreq.appId = json.optString("appid").orEmpty()
        payreq.prepayId = json.optString("prepayid").orEmpty()       //支付交易会话ID
        payreq.nonceStr = json.optString("noncestr").orEmpty()       //随机字符串
        payreq.packageValue = json.optString("package").orEmpty()
        payreq.partnerId = json.optString("partnerid").orEmpty()     //商户号
        payreq.timeStamp = json.optString("timestamp").orEmpty()     //时间戳
        payreq.sign = json.optString("sign").orEmpty()               //签名

        val ret = api?.sendReq(payreq) ?: false
        if (ret)
            this.payCallback = callback
        else
            callback(PayResult(false, -3, "发起支付失败"))
    }

    /**
     * Reads appId from the "wechat" config section, falling back to an empty object. Each call
     * creates and registers a new API and adds another refresh receiver on the application. The
     * receiver is exported so the WeChat app's broadcast can reach it.
     */
    private fun registerApi(app: App) {
        val cfg = AppConfig.getObject("wechat") ?: JSONObject()
        val appId = cfg.optString("appId").orEmpty()
        val api = WXAPIFactory.createWXAPI(app, appId)
        api.registerApp(appId)
        ContextCompat.registerReceiver(app, WxAppRefreshReceiver(api, appId), IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), ContextCompat.RECEIVER_EXPORTED)
        this.api = api
    }

    /**
     * Called from WXEntryActivity. The SDK parses the intent and calls back the handler's onReq or
     * onResp. This does nothing before registration.
     */
    fun handleIntent(iwxapiEventHandler: IWXAPIEventHandler, intent: Intent?) {
        api?.handleIntent(intent, iwxapiEventHandler)
    }

    /**
     * Requests coming from WeChat are ignored; WXEntryActivity still finishes after this call.
     */
    fun onReq(baseReq: BaseReq?) {

    }

    /**
     * Dispatches by response type. Null and any other type are dropped without touching a
     * callback.
     */
    fun onResp(baseResp: BaseResp?) {
        if (baseResp == null) return
        when (baseResp) {
            is SendAuth.Resp -> {
                // 授权的回调
                onAuthResp(baseResp)
            }
            is PayResp -> {
                // 支付的回调
                onPayResp(baseResp)
            }
            is SendMessageToWX.Resp -> {
                // 分享的回调
                onShareResp(baseResp)
            }
        }
    }

    private fun onAuthResp(resp: SendAuth.Resp?) {
        // The callback is captured first and cleared at the end, so it fires at most once per
        // request. A null resp stands for cancellation, as sent by logout.
        val callback = authCallback
        if (resp == null) {
            callback?.invoke(LoginResult(false, -2, msg = "授权取消"))
        } else {
            when (resp.errCode) {
                // 用户同意
                BaseResp.ErrCode.ERR_OK -> {
                    callback?.invoke(LoginResult(true, 0, code = resp.code, msg = "授权成功"))
                }
                // 用户取消
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    callback?.invoke(LoginResult(false, -2, msg = "授权取消"))
                }
                else -> {
                    callback?.invoke(LoginResult(false, -3, msg = "授权失败"))
                }
            }
        }
        authCallback = null
    }

    /**
     * Same pattern as onAuthResp: capture the callback, invoke it once, then clear it.
     */
    private fun onPayResp(resp: PayResp?) {
        val callback = payCallback
        if (resp == null) {
            callback?.invoke(PayResult(false, -2, "取消支付"))
        } else {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    callback?.invoke(PayResult(true, 0, "支付成功", resp.errCode.toString(),  mapOf("prepayId" to resp.prepayId, "returnKey" to resp.returnKey, "extData" to resp.extData)))
                }
                // The user's cancel (ERR_USER_CANCEL) is reported as a cancel (-2). Every other
                // non-OK code is a failure (-3). All results carry the raw errCode as a string plus
                // prepayId, returnKey and extData.
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    callback?.invoke(PayResult(false, -2, "支付取消", resp.errCode.toString(),  mapOf("prepayId" to resp.prepayId, "returnKey" to resp.returnKey, "extData" to resp.extData)))
                }
                else -> {
                    callback?.invoke(PayResult(false, -3, "支付失败", resp.errCode.toString(),  mapOf("prepayId" to resp.prepayId, "returnKey" to resp.returnKey, "extData" to resp.extData)))
                }
            }
        }
        payCallback = null
    }

    /**
     * Only ERR_OK counts as success. A user cancel inside WeChat is reported here as a failure
     * (-3); only the null sent by logout gives -2.
     */
    private fun onShareResp(resp: SendMessageToWX.Resp?) {
        val callback = shareCallback
        if (resp == null) {
            callback?.invoke(ShareState(false, -2, "分享取消"))
        } else {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                callback?.invoke(ShareState(true, 0, "分享成功"))
            } else {
                callback?.invoke(ShareState(false, -3, "分享失败"))
            }
        }
        shareCallback = null
    }
}
