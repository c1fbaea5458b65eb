// Stand-in for the Walle channel reader (reads the channel written into the APK signing block; not served). A run has no signed APK, so there is no channel: getChannel answers null.
package com.meituan.android.walle;

import android.content.Context;

public final class WalleChannelReader {
    private WalleChannelReader() {
    }

    public static String getChannel(Context context) {
        return null;
    }
}
