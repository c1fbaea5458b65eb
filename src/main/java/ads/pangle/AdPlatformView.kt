/*
 * Wraps a possibly null ad view as a Flutter platform view; disposing it drops the factory's
 * splash ad for its token.
 */
package ads.pangle

import android.view.View
import io.flutter.plugin.platform.PlatformView

class AdPlatformView(
    private val adView: View?,
    private val viewToken: String
) : PlatformView {

    override fun getView(): View? {
        return adView
    }

    override fun dispose() {
        PangleSplashViewFactory.removeSplashAd(viewToken)
    }

}
