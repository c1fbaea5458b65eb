/*
 * Maps QQ share outcomes to ShareState: cancel gives code -2, error gives -3 with the UiError
 * message, and any completion counts as success.
 */
package app.qq

import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import share.ShareState

class QqShareListener(private val callback: (ShareState) -> Unit):IUiListener{

    override fun onCancel() {
        return callback.invoke(ShareState(success = false, errorCode = -2, msg = "分享取消"))
    }

    override fun onComplete(response: Any?) {
        callback.invoke(ShareState(success = true, msg = "分享成功"))
    }

    override fun onError(error: UiError?) {
        // A null error turns into the text "null" through the string template.
        callback.invoke(ShareState(success = false, errorCode = -3, msg = "${error?.errorMessage}"))
    }

    override fun onWarning(warningCode: Int) {
        // 可以不处理
    }
}
