/*
 * Turns QQ login callbacks into one LoginResult passed to the callback, using the token stored by
 * setAccessToken for successful logins.
 */
package app.qq

import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONObject
import share.LoginResult

class QqLoginListener(private val callback: (LoginResult) -> Unit): IUiListener {

    private var accessToken: String = ""

    /**
     * Must run before onComplete fires, or the success result carries an empty token.
     */
    fun setAccessToken(token: String){
        this.accessToken = token
    }

    override fun onCancel() {
        callback.invoke(LoginResult(success = false, errCode = -2, msg = "授权取消"))
    }

    override fun onComplete(response: Any?) {
        // A response that is not a JSONObject produces no callback at all.
        if (response is JSONObject) {
            // optString returns an empty string when the key is absent.
            val openid = response.optString("openid")
            val unionid = response.optString("unionid")
            val result = LoginResult(
                success = true,
                errCode = 0,
                accessToken = accessToken,
                openId = openid,
                unionId = unionid,
                msg = "授权成功"
            )
            callback(result)
        }
    }

    override fun onError(error: UiError?) {
        callback.invoke(LoginResult(success = false, errCode = -3, msg = "授权失败"))
    }

    override fun onWarning(warningCode: Int) {
        // 可以不处理
    }
}
