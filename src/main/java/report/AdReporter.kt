package report

import ads.RewardAdListener
import android.os.Bundle

/**
 * Hands one ad's SDK callbacks on to its listener with the ad's platform, position id and tag.
 * The request and a skip have no listener member.
 */
class AdReporter(
    private val platform: String,
    private val posId: String,
    private val tag: String,
    private val listener: RewardAdListener
) {
    fun onRequest() = Unit

    fun onError(code: Int, msg: String?) = listener.onError(platform, posId, tag, code, msg)

    fun onLoaded() = listener.onAdLoad(platform, posId, tag)

    fun onShow() = listener.onAdShow(platform, posId, tag)

    fun onClick() = listener.onAdClick(platform, posId, tag)

    fun onClose(code: Int) = listener.onAdClose(platform, posId, tag)

    fun onSkip() = Unit

    /** A reward is verified, then arrives. */
    fun onRewardArrived(valid: Boolean, type: Int, extra: Bundle?) {
        listener.onRewardVerify(platform, posId, tag, valid, type, extra)
        listener.onRewardArrived(platform, posId, tag, type)
    }
}
