// Stand-in for the Pangle ad SDK's load type (ad service, not served).
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD, PRELOAD
}
