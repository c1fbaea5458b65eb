/*
 * Keeps loaded splash ads in a process-wide map keyed by random UUID tokens and builds Flutter
 * platform views for them. PanglePlugin stores an ad with addSplashAd and returns the token to
 * Dart. When Dart creates the view with that token, create looks up the ad and wraps it in
 * SplashPlatformView.
 */
package ads.pangle

import android.content.Context
import android.view.View

import com.bytedance.sdk.openadsdk.TTSplashAd

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

import java.util.UUID

class PangleSplashViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    companion object SplashAdRegistry {
        private val splashAdsByToken by lazy { LinkedHashMap<String, Any>() }
        private fun getSplashAds() = splashAdsByToken

        fun addSplashAd(splashAd: TTSplashAd): String {
            val viewToken = UUID.randomUUID().toString()
            getSplashAds()[viewToken] = splashAd
            return viewToken
        }

        fun getSplashAd(viewToken: String) = getSplashAds()[viewToken]

        fun removeSplashAd(viewToken: String) {
            getSplashAds().remove(viewToken)
        }
    }

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // When args is null or has no viewToken, toString yields "null" and no ad matches. An
        // AdPlatformView over a plain empty View is then returned.
        val creationParams = args as Map<String?, Any?>?
        val viewToken = creationParams?.get("viewToken").toString()
        val value = getSplashAd(creationParams?.get("viewToken").toString())
        if (value is TTSplashAd) {
            return SplashPlatformView(value, viewToken, creationParams)
        }
        return AdPlatformView(View(context), "")
    }
}
