// Stand-in for the Pangle ad SDK's ad loader (ad service, not served). An ad "loads" in LOAD_MS of main-looper
// time and is a plain placeholder. A code id that is not all digits (empty, letters) is unknown: the load fails
// with UNKNOWN_CODE_ID. A splash whose timeout is shorter than LOAD_MS times out.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdNative {
    public static final long LOAD_MS = 100;
    public static final int UNKNOWN_CODE_ID = 40006;

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        this.context = context;
    }

    private static boolean known(AdSlot slot) {
        String id = slot.getCodeId();
        return id != null && id.matches("[0-9]+");
    }

    public void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeout) {
        if (timeout < LOAD_MS) {
            main.postDelayed(listener::onTimeout, Math.max(timeout, 0));
        } else if (!known(slot)) {
            main.postDelayed(() -> listener.onError(UNKNOWN_CODE_ID, "unknown code id: " + slot.getCodeId()), LOAD_MS);
        } else {
            main.postDelayed(() -> listener.onSplashAdLoad(new TTSplashAd(context)), LOAD_MS);
        }
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        main.postDelayed(() -> {
            if (!known(slot)) {
                listener.onError(UNKNOWN_CODE_ID, "unknown code id: " + slot.getCodeId());
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd();
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        }, LOAD_MS);
    }
}
