/*
 * Drives the Pangle SDK through three entry points: SDK initialization that reports success as a
 * Boolean, a suspending splash load that turns the SDK's listener callbacks into one AdResult, and
 * a rewarded-video flow that loads, shows and reports in one call through an AdReporter. Both load
 * paths build an AdSlot and a fresh TTAdNative from the given activity on each call. Only the
 * rewarded path checks TTAdSdk.isInitSuccess before loading.
 */
package ads.pangle

import android.app.Activity
import android.content.Context
import android.os.Bundle
import ads.RewardAdListener
import report.AdReporter
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.TTSplashAd
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object PangleAds {

    /**
     * 初始化穿山甲
     */
    fun initialize(
        context: Context,
        appId: String,
        appName: String,
        useTextureView: Boolean,
        allowShowNotify: Boolean,
        debug: Boolean,
        supportMultiProcess: Boolean,
        directDownloadNetworkType: Int,
        callback: (Boolean) -> Unit
    ) {
        // An already initialized SDK is not set up again, so calling initialize a second time only
        // reinvokes callback with true.
        if (TTAdSdk.isInitSuccess()) {
            return callback(true)
        }

        TTAdSdk.init(
            context,
            TTAdConfig.Builder()
                .appId(appId)
                .useTextureView(useTextureView)
                .appName(appName)
                .titleBarTheme(0)
                .allowShowNotify(allowShowNotify)
                .debug(debug)
                .directDownloadNetworkType(directDownloadNetworkType)
                .supportMultiProcess(supportMultiProcess)
                .build(),
            object : TTAdSdk.InitCallback {
                override fun success() {
                    callback(true)
                }

                // The failure code and message are dropped, so callers learn only false.
                override fun fail(code: Int, msg: String?) {
                    callback(false)
                }
            }
        )
    }

    /**
     * 加载开屏广告
     */
    suspend fun loadSplash(
        activity: Activity,
        codeId: String,
        acceptWidth: Float,
        acceptHeight: Float,
        timeout: Int
    ): AdResult<TTSplashAd>? = withTimeoutOrNull(timeout + 500L) {
        // Bridges the listener callbacks into a suspension. The outer limit sits 500 ms past the
        // timeout handed to the SDK; for example, a timeout of 3000 gives 3500. The null case of
        // the return type comes from withTimeoutOrNull, not from the listener.
        suspendCoroutine { con ->

            var resumed = false
            // Resuming a Continuation twice throws IllegalStateException, so this flag lets only
            // the first listener callback produce the result.
            fun resumeOnce(value: AdResult<TTSplashAd>) {
                if (resumed) return
                con.resume(value)
                resumed = true
            }

            val dm = activity.resources.displayMetrics

            val loadListener = object : TTAdNative.SplashAdListener {
                override fun onError(code: Int, message: String?) {
                    resumeOnce(AdResult(false, errorCode = code, errorMessage = message))
                }

                override fun onSplashAdLoad(splashAd: TTSplashAd?) {
                    if (splashAd == null) {
                        // A null ad is routed through onError with code -1, so the failure goes
                        // through the same once-only resume.
                        this.onError(-1, "广告数据为空")
                    } else {
                        resumeOnce(AdResult(true, splashAd))
                    }
                }

                override fun onTimeout() {
                    // A timeout carries this fixed code and message instead of an SDK-provided
                    // code.
                    resumeOnce(AdResult(false, errorCode = -100000000, errorMessage = "超时"))
                }
            }

            val ttAdManager = TTAdSdk.getAdManager()
            val ttAdNative = ttAdManager.createAdNative(activity)

            // The image size is in pixels: each dimension is multiplied by scaledDensity and
            // truncated, e.g. 360 × 3.0 = 1080. The express size takes the raw values, and timeout
            // is also passed to the SDK.
            ttAdNative.loadSplashAd(
                AdSlot.Builder()
                    .setCodeId(codeId)
                    .setImageAcceptedSize(
                        (acceptWidth * dm.scaledDensity).toInt(),
                        (acceptHeight * dm.scaledDensity).toInt()
                    )
                    .setExpressViewAcceptedSize(acceptWidth, acceptHeight)
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .build(),
                loadListener,
                timeout
            )
        }
    }

    /**
     * 加载videoAd
     */
    fun loadRewardVideo(
        activity: Activity,
        codeId: String,
        acceptWidth: Float?,
        acceptHeight: Float?,
        orientation: Int,
        preload: Boolean?,
        userId: String,
        extra: String,
        scene: String,
        listener: RewardAdListener?,
        tag: String
    ) {
        // A reporter exists only when a listener is given; without one, every reporter?. call
        // below does nothing, but the ad still loads and shows.
        val reporter = listener?.let { AdReporter("Pangle", codeId, tag, it) }

        // The request is reported before the init check, so an uninitialized SDK yields a request
        // event followed by an error.
        reporter?.onRequest()
        if (!TTAdSdk.isInitSuccess()) {
            reporter?.onError(0, "初始化未完成")
            return
        }

        val adListener = object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, message: String?) {
                // The SDK error code is replaced by 0; only the message is forwarded.
                reporter?.onError(0, message)
            }

            // Only the cached callback that carries the ad drives the flow; this callback and the
            // no-argument overload are ignored.
            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) = Unit

            override fun onRewardVideoCached() = Unit

            override fun onRewardVideoCached(ad: TTRewardVideoAd) {
                // The interaction listener is attached before showing, so onAdShow and every later
                // event reach the reporter.
                ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                    override fun onAdShow() {
                        reporter?.onShow()
                    }

                    override fun onAdVideoBarClick() {
                        reporter?.onClick()
                    }

                    override fun onAdClose() {
                        reporter?.onClose(0)
                    }

                    override fun onVideoComplete() = Unit

                    override fun onVideoError() = Unit

                    override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                        reporter?.onRewardArrived(isRewardValid, rewardType, extraInfo)
                    }

                    override fun onSkippedVideo() {
                        reporter?.onSkip()
                    }

                    override fun onRewardVerify(
                        rewardVerify: Boolean,
                        rewardAmount: Int,
                        rewardName: String?,
                        errorCode: Int,
                        errorMsg: String?
                    ) = Unit
                })

                // Load success is reported only once the video is cached, right before it is
                // shown, so loading and showing happen as one step.
                reporter?.onLoaded()
                ad.showRewardVideoAd(activity, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, scene) ////出现广告
            }
        }

        // Express size is set only when both dimensions are given, and load type only when preload
        // is not null; otherwise the builder's defaults stay in place.
        val slot = AdSlot.Builder()
            .setCodeId(codeId)
            .apply {
                if (acceptWidth != null && acceptHeight != null) {
                    setExpressViewAcceptedSize(acceptWidth, acceptHeight)
                }

                if (preload != null) {
                    setAdLoadType(if (preload) TTAdLoadType.PRELOAD else TTAdLoadType.LOAD)
                }
            }
            .setUserID(userId)
            .setMediaExtra(extra)
            .setOrientation(orientation)
            .build()

        val ttAdManager = TTAdSdk.getAdManager()
        val ttAdNative = ttAdManager.createAdNative(activity)
        ttAdNative.loadRewardVideoAd(slot, adListener)
    }
}
