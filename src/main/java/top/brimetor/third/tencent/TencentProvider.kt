/*
 * Connects the app to QQ through the Tencent open SDK for login, sharing to QQ or Qzone, joining a
 * group, opening a chat and launching the QQ app. The SDK instance is built by initSdk once
 * privacy is granted or agreed; until then tencent is null, so login and share fail and
 * isAppInstalled reports false. login and share hand the SDK a listener and keep it in uiListener
 * or shareCallback; onActivityResult routes the returned result to that listener and clears it,
 * and logout cancels whatever is pending. Callers learn the outcome only through the callbacks
 * passed to login and share.
 */
package top.brimetor.third.tencent

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.App
import com.tencent.connect.UnionInfo
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import app.config.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.qq.QqLoginListener
import app.qq.QqShareListener
import share.LoginResult
import share.ShareData
import share.ShareState
import socials.Platform
import top.brimetor.base.socials.SocialsProvider

class TencentProvider : SocialsProvider() {
    /**
     * Null until initSdk runs, and each use checks for that.
     */
    private var tencent: Tencent? = null
    /**
     * Listener of the login in progress, kept only when the SDK accepted the login call and
     * cleared once onActivityResult delivers its result.
     */
    private var uiListener: IUiListener? = null
    /**
     * Listener of the share in progress, set after shareToQQ and cleared by onActivityResult or
     * logout.
     */
    private var shareCallback: QqShareListener? = null

    override fun getPlatform(): Platform = Platform.QQ

    override fun grantPrivacy(app: App) {
        initSdk(app)
    }

    /**
     * The base class runs first; the SDK is built only when the user agreed.
     */
    override fun applyPrivacy(app: App, agreed: Boolean) {
        super.applyPrivacy(app, agreed)
        if (agreed) initSdk(app)
    }

    override fun login(activity: Activity?, callback: (LoginResult) -> Unit) {
        val loginListener = QqLoginListener(callback)
        // Without QQ installed or without an activity, login fails at once.
        if (activity != null && isAppInstalled(App.getApp())) {
            // Receives the SDK's authorization reply once onActivityResult forwards it.
            val uiListener = object : IUiListener {
                override fun onComplete(response: Any?) {
                    if (response is JSONObject) {
                        tencent?.initSessionCache(response)
                        tencent?.saveSession(response)
                        if (tencent?.isSessionValid == true) {
                            // The token is set before getUnionId, which finishes the login through
                            // loginListener.
                            val accessToken = response.optString("access_token")
                            loginListener.setAccessToken(accessToken)
                            UnionInfo(activity, tencent!!.getQQToken()).getUnionId(loginListener)
                            return
                        }
                        // Reached when the saved session is not valid, so the login ends as a
                        // failure.
                        loginListener.onError(null)
                    }
                }

                override fun onError(error: UiError?) {
                    loginListener.onError(null)
                }

                override fun onCancel() {
                    loginListener.onCancel()
                }

                override fun onWarning(code: Int) {
                }

            }
            // A null tencent gives -1; only a return of 0 or 1 keeps the listener for
            // onActivityResult, and any other code fails the login at once.
            val code = tencent?.login(activity, "all", uiListener) ?: -1
            if (code == 0 || code == 1) this.uiListener = uiListener
            else loginListener.onError(null)
            return
        }
        loginListener.onError(null)
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Results under 11101 or 10102 go to the login listener and those under 10103 or 10104 to
        // the share listener. Each listener is used once and then cleared. Any other code, or a
        // code with no waiting listener, returns false.
        if (requestCode == 11101 || requestCode == 10102) {
            uiListener?.let {
                val res = Tencent.onActivityResultData(requestCode, resultCode, data, it)
                uiListener = null
                return res
            }
        }
        if (requestCode == 10103 || requestCode == 10104) {
            shareCallback?.let {
                val res = Tencent.onActivityResultData(requestCode, resultCode, data, it)
                shareCallback = null
                return res
            }
        }
        return false
    }

    /**
     * False before initSdk, since tencent is null then.
     */
    override fun isAppInstalled(app: App): Boolean {
        return tencent?.isQQInstalled(app) == true
    }

    /**
     * joinStr is appended as the last value inside the percent-encoded group link without being
     * encoded itself; any exception, such as no app handling the link, leaves success false.
     */
    override fun joinGroup(activity: Activity?, joinStr: String): Boolean {
        val intent = Intent()
        var success = false
        try {
            intent.setData(
                Uri.parse(
                    "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D$joinStr"
                )
            )
            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, so
            // the flag is added only when no activity is given.
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val context = activity ?: App.getApp()
            context.startActivity(intent)
            success = true
        } catch (e: Exception) {
        }
        return success
    }

    override fun openChat(activity: Activity?, chatStr: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW)
        // chatStr goes into the uin parameter as is; as in joinGroup, a failure to start returns
        // false.
        intent.setData(Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=$chatStr"))
        var success = false
        try {
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val context = activity ?: App.getApp()
            context.startActivity(intent)
            success = true
        } catch (e: Exception) {
        }
        return success
    }

    /**
     * Pending login and share listeners get onCancel, and the fields are cleared so a late
     * onActivityResult finds nothing to route.
     */
    override fun logout() {
        uiListener?.let {
            it.onCancel()
            uiListener = null
        }
        shareCallback?.let {
            it.onCancel()
            shareCallback = null
        }
    }

    override fun openApp(app: App): Boolean {
        if (runCatching {
                val pm = app.packageManager
                // This return leaves openApp itself, so a missing launch intent means false; a
                // failing startActivity also gives false.
                val launchIntent = pm.getLaunchIntentForPackage("com.tencent.mobileqq") ?: return false
                app.startActivity(launchIntent)
            }.isSuccess) {
            return true
        }
        return false
    }

    /**
     * Runs on the main thread through MainScope; tencent is copied to a local so the null check
     * holds for the rest of the block.
     */
    override fun share(activity: Activity?, data: ShareData, socialsPlatform: Platform, callback: (ShareState) -> Unit) {
        MainScope().launch(Dispatchers.Main) {
            val tencent = tencent
            val shareListener = QqShareListener(callback)
            if (activity != null && isAppInstalled(App.getApp()) && tencent != null) {
                val app = App.getApp()
                // A platform whose sharing the installed QQ does not support fails before any
                // bundle is built.
                if (socialsPlatform == Platform.QQ && !Tencent.isSupportShareToQQ(app) ||
                    socialsPlatform == Platform.QZONE && !Tencent.isSupportPushToQZone(app)
                ) {
                    shareListener.onError(null)
                    return@launch
                }
                val bundle = Bundle()
                // Type 1 sends an image, types 0 and 2 send a titled link; any other type leaves
                // the bundle empty and fails below.
                when (data.type) {
                    1 -> {
                        val picture = data.getPicture()
                        // A path starting with http is passed as a remote URL, any other non-null
                        // path as a local file, and with none a picture is prepared locally; if
                        // that also returns null, no image key is set.
                        if (picture?.startsWith("http") == true) {
                            bundle.putString("imageUrl", data.getPicture())
                        } else if (picture != null) {
                            bundle.putString("imageLocalUrl", data.getPicture())
                        } else {
                            data.prepareSharePicture(App.getApp())?.let { localPath ->
                                bundle.putString("imageLocalUrl", localPath)
                            }
                        }
                        bundle.putInt("req_type", 5)
                    }

                    2, 0 -> {
                        if (data.title.isNullOrBlank()) {
                            // The fallback title is written back into data itself, so the caller's
                            // ShareData is changed.
                            data.title = data.getFallbackTitle()
                        }
                        bundle.putInt("req_type", 1)
                        bundle.putString("title", data.title)
                        bundle.putString("summary", data.summary)
                        bundle.putString(
                            "targetUrl",
                            data.targetUrl ?: "https://www.shareapp.example"
                        )
                        // Same three-way choice as for the picture: remote URL, local path, or a
                        // locally prepared image.
                        val imageUrl = data.getImageUrl()
                        if (imageUrl?.startsWith("http") == true) {
                            bundle.putString("imageUrl", data.getImageUrl())
                        } else if (imageUrl != null) {
                            bundle.putString("imageLocalUrl", data.getImageUrl())
                        } else {
                            data.prepareShareImage(App.getApp())?.let { localPath ->
                                bundle.putString("imageLocalUrl", localPath)
                            }
                        }
                    }

                    else -> {}
                }

                // Only an unknown type gets here, since both other branches always put req_type.
                if (bundle.isEmpty) {
                    shareListener.onError(null)
                    return@launch
                }

                if (socialsPlatform == Platform.QZONE) {
                    // 分享qq空间
                    bundle.putInt("cflag", 1)
                } else if (socialsPlatform == Platform.QQ) {
                    // 分享qq
                    bundle.putInt("cflag", 2)
                }
                tencent.shareToQQ(activity, bundle, shareListener)
                // Stored after shareToQQ so the share result can reach shareListener through
                // onActivityResult.
                shareCallback = shareListener
            } else {
                shareListener.onError(null)
            }
        }
    }

    /**
     * A missing tencent config or appId yields an empty appId; the file provider authority is the
     * package name plus ".fileprovider", and setIsPermissionGranted(true) is called before the
     * instance is created.
     */
    private fun initSdk(context: App) {
        val appId = AppConfig.getObject("tencent")?.optString("appId") ?: ""
        Tencent.setIsPermissionGranted(true)
        tencent = Tencent.createInstance(appId, context, context.packageName + ".fileprovider")
    }

    override fun getOrder(): Int = 0

    companion object
}
