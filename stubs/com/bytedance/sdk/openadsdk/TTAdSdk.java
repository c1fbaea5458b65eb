// Stand-in for the Pangle (CSJ) ad SDK's entry point (ad service, not served by any registry): init succeeds for a
// non-empty app id and fails without one.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static volatile boolean initSuccess;

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        if (config.getAppId() == null || config.getAppId().isEmpty()) {
            callback.fail(4000, "appId is empty");
            return;
        }
        initSuccess = true;
        callback.success();
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
