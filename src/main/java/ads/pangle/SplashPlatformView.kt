/*
 * Presents a loaded splash ad's view as a Flutter platform view and forwards its events via
 * PanglePlugin.sendSuccess under the event token. Event codes are 0 show, 1 click, 2 skip and 3
 * time over; show and click also carry the SDK's type.
 */
package ads.pangle

import android.util.Log
import android.view.View
import com.bytedance.sdk.openadsdk.TTSplashAd
import io.flutter.plugin.platform.PlatformView

class SplashPlatformView(
    private val splashAd: TTSplashAd,
    private val viewToken: String,
    private val creationParams: Map<*, *>?
) : PlatformView, TTSplashAd.AdInteractionListener {

    private var eventToken: String = ""

    init {
        Log.e("parent", "instantce")
        // The listener is attached only when creation params hold _event_token; without it, no
        // events are sent.
        if (creationParams != null && creationParams.containsKey("_event_token")) {
            this.eventToken = (creationParams["_event_token"] ?: "") as String
            splashAd.setSplashInteractionListener(this)
        }
    }

    override fun getView(): View {
        Log.e("parent", "getview")
        return splashAd.splashView
    }

    override fun dispose() {
        Log.e("parent", "dispose")
        PangleSplashViewFactory.removeSplashAd(viewToken)
    }

    override fun onAdShow(view: View?, type: Int) {
        PanglePlugin.sendSuccess(eventToken, mapOf("type" to type, "event" to 0))
    }

    override fun onAdSkip() = PanglePlugin.sendSuccess(eventToken, mapOf("event" to 2))

    override fun onAdClicked(view: View?, type: Int) {
        PanglePlugin.sendSuccess(eventToken, mapOf("type" to type, "event" to 1))

    }

    override fun onAdTimeOver() = PanglePlugin.sendSuccess(eventToken, mapOf("event" to 3))

}
