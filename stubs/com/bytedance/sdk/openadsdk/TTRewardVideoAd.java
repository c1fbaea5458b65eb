// Stand-in for the Pangle ad SDK's rewarded video (ad service, not served): showing it plays, on the main looper,
// show, a click, the end of the video, the reward (valid) and the close.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class TTRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);
    }

    private RewardAdInteractionListener listener;

    TTRewardVideoAd() {
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity, TTAdConstant.RitScenes scene, String sceneName) {
        RewardAdInteractionListener l = listener;
        if (l == null) return;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(l::onAdShow);
        main.post(l::onAdVideoBarClick);
        main.post(l::onVideoComplete);
        main.post(() -> l.onRewardVerify(true, 1, sceneName, 0, null));
        main.post(() -> l.onRewardArrived(true, 0, new Bundle()));
        main.post(l::onAdClose);
    }
}
