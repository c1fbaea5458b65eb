// Stand-in for Xiaomi push's message receiver (MiPush SDK, not served), the base class of
// Easemob's EMMiMsgReceiver: with no Xiaomi push service, no message reaches it.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
