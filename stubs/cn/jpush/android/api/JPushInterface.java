// Stand-in for JPush's Android SDK (cn.jiguang.sdk:jpush; no registry serves it): a plain push
// service with no server behind it. setAlias checks the alias as the SDK documents it (6003 bad
// characters, 6004 longer than 40 bytes, else 0) and answers later on the main thread, as the SDK
// does. With no server there is no registration id (""). The broadcast actions and extras are
// JPush's documented ones: a run feeds them to the app's receivers as JPush would.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    public static void setDebugMode(boolean debugMode) {
    }

    public static void setChannel(Context context, String channel) {
    }

    public static void init(Context context) {
    }

    public static String getRegistrationID(Context context) {
        return "";
    }

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        int code = !alias.matches("[\\w\\p{IsHan}@!#$&*+=.|]*") ? 6003
                : alias.getBytes(StandardCharsets.UTF_8).length > 40 ? 6004 : 0;
        Set<String> set = Collections.singleton(alias);
        new Handler(Looper.getMainLooper()).post(() -> callback.gotResult(code, code == 0 ? null : "bad alias", set));
    }
}
