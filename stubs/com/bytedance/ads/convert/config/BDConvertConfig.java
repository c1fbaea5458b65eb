// Stand-in for ByteDance's ad-conversion SDK settings (BDConvert; vendor SDK, served by no registry).
package com.bytedance.ads.convert.config;

public class BDConvertConfig {
    public boolean enableLog;
    public boolean enableIPFetch = true;
    public boolean autoSendLaunchEvent = true;

    public void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    public void setEnableIPFetch(boolean enable) {
        enableIPFetch = enable;
    }

    public void setAutoSendLaunchEvent(boolean enable) {
        autoSendLaunchEvent = enable;
    }
}
