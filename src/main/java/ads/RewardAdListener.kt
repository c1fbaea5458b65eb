package ads

import android.os.Bundle

/**
 * What a rewarded-video ad reports back, each call naming the ad's platform, position id and tag.
 */
interface RewardAdListener {
    fun onError(platform: String, posId: String, tag: String, code: Int, message: String?)

    fun onRewardVerify(platform: String, posId: String, tag: String, rewardVerify: Boolean, rewardType: Int, rewardInfo: Bundle?)

    fun onAdShow(platform: String, posId: String, tag: String)

    fun onAdClick(platform: String, posId: String, tag: String)

    fun onAdLoad(platform: String, posId: String, tag: String)

    fun onRewardArrived(platform: String, posId: String, tag: String, rewardType: Int)

    fun onAdClose(platform: String, posId: String, tag: String)

    fun onVideoComplete(platform: String, posId: String, tag: String)
}
