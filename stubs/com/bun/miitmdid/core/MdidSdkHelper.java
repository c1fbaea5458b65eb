// Stand-in for the MSA OAID SDK (vendor AAR with a native library, served by no registry).
// It stands for a device that offers no advertising ids: a certificate is accepted when one is
// given, and InitSdk answers "device not supported" through the listener with a supplier that
// holds no ids, from its own thread once the global timeout has passed (the device's id service
// never answers).
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public final class MdidSdkHelper {
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;
    private static String cert;
    private static long timeoutMs = 5000;

    private MdidSdkHelper() {
    }

    public static boolean InitCert(Context context, String certificate) {
        cert = certificate;
        return certificate != null && !certificate.trim().isEmpty();
    }

    public static void setGlobalTimeout(long millis) {
        timeoutMs = millis;
    }

    public static int InitSdk(Context context, boolean logEnable, boolean oaid, boolean vaid, boolean aaid,
                              IIdentifierListener listener) {
        if (listener != null) {
            IdSupplier none = new IdSupplier() {
                public boolean isSupported() {
                    return false;
                }

                public String getOAID() {
                    return "";
                }

                public String getVAID() {
                    return "";
                }

                public String getAAID() {
                    return "";
                }
            };
            Thread answer = new Thread(() -> {
                try {
                    Thread.sleep(timeoutMs);
                } catch (InterruptedException e) {
                    return;
                }
                listener.onSupport(none);
            }, "mdid-sdk");
            answer.setDaemon(true);
            answer.start();
        }
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
