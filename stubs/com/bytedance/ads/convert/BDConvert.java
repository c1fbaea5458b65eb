// Stand-in for ByteDance's ad-conversion SDK (BDConvert; vendor SDK, served by no registry): a
// plain stand-in for an ad-attribution service. It keeps the settings and logs the launch event it
// would report; nothing is sent anywhere.
package com.bytedance.ads.convert;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.bytedance.ads.convert.config.BDConvertConfig;

public final class BDConvert {
    private static BDConvertConfig config;

    private BDConvert() {
    }

    public static void init(Application application, BDConvertConfig settings) {
        config = settings;
        if (settings.autoSendLaunchEvent) sendLaunchEvent(application);
    }

    public static void init(Application application, BDConvertConfig settings, Activity activity) {
        init(application, settings);
    }

    public static void sendLaunchEvent(Application application) {
        if (config != null && config.enableLog) Log.i("BDConvert", "launch event: " + application.getPackageName());
    }
}
