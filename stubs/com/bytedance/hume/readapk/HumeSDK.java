// Stand-in for the Douyin HumeSDK channel reader (vendor SDK, not served). A run has no channel written by it: getChannel answers null.
package com.bytedance.hume.readapk;

import android.content.Context;

public final class HumeSDK {
    private HumeSDK() {
    }

    public static String getChannel(Context context) {
        return null;
    }
}
