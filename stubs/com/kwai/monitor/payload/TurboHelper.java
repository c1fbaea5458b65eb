// Stand-in for the Kuaishou TurboHelper channel reader (vendor SDK, not served). A run has no channel written by it: getChannel answers null.
package com.kwai.monitor.payload;

import android.content.Context;

public final class TurboHelper {
    private TurboHelper() {
    }

    public static String getChannel(Context context) {
        return null;
    }
}
