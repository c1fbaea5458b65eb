// Stand-in for the Pangle ad SDK's ad manager (ad service, not served): makes the ad loaders.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
