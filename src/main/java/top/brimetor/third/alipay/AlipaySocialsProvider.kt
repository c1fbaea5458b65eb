/*
 * Lets the social-platform layer take Alipay payments. It runs the SDK pay call on the IO
 * dispatcher and reports a PayResult on the main thread. The SDK's resultStatus is mapped to
 * success, cancel or failure codes. The other overrides return fixed values.
 */
package top.brimetor.third.alipay

import android.app.Activity
import app.App
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import share.PayResult
import socials.Platform
import top.brimetor.base.socials.SocialsProvider

class AlipaySocialsProvider : SocialsProvider() {
    override fun grantPrivacy(app: App) {
    }

    override fun getPlatform(): Platform {
        return Platform.Alipay
    }

    override fun pay(
        activity: Activity?,
        payString: String,
        callback: (PayResult) -> Unit
    ) {
        if (activity == null) {
            // With no activity the callback fires at once, on the caller's thread, with code
            // -10000.
            callback.invoke(PayResult(false, -10000, "activity is null"))
            return

        }
        MainScope().launch(Dispatchers.Main) {
            //支付请求在IO线程执行,回调在主线程
            val resp = withContext(Dispatchers.IO) {
                // Any exception thrown by the SDK becomes null here and is reported as code -3.
                runCatching {
                    val aliPay = PayTask(activity)
                    aliPay.payV2(payString,false)
                }.getOrNull()
            }
            if (resp == null) {
                callback.invoke(
                    PayResult(
                        false,
                        -3,
                        "支付异常"
                    )
                )
                return@launch
            }
            val status = resp["resultStatus"] ?: "null"
            // Codes: "9000" gives success with 0, "6001" gives cancel with -2, and anything else,
            // including a missing status ("null"), gives -3. The raw map is passed back for the
            // last two cases.
            when(status) {
                "9000" -> callback.invoke(PayResult(true, 0, "支付成功", status, resp))
                "6001" -> callback.invoke(PayResult(false, -2, "取消支付", status, resp))
                else -> callback.invoke(PayResult(false, -3, "支付失败", status, resp))
            }
        }

    }

    override fun getOrder(): Int {
        return 0
    }

    override fun isAppInstalled(app: App): Boolean {
        // This reports Alipay as installed without any check.
        return true
    }
}
