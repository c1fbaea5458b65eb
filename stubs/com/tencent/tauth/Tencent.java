// Stand-in for the QQ Connect SDK's Tencent (com.tencent.tauth, served by no registry): a plain
// sign-in stand-in. QQ counts as installed when the package com.tencent.mobileqq is; login and share
// hand the request to that app for a result (request codes 11101 login, 10103 QQ, 10104 QZone), and
// onActivityResultData reads its answer: RESULT_OK with a JSON "response" extra completes,
// RESULT_CANCELED cancels, anything else is an error.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    public static final String ACTION_SHARE = "com.tencent.tauth.action.SHARE";
    private static boolean permissionGranted;
    private final String appId;
    private JSONObject session;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    /** Null until the user's consent is given through setIsPermissionGranted. */
    public static Tencent createInstance(String appId, Context context, String authority) {
        return permissionGranted ? new Tencent(appId) : null;
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isSupportShareToQQ(Context context) {
        return new Tencent(null).isQQInstalled(context);
    }

    public static boolean isSupportPushToQZone(Context context) {
        return isSupportShareToQQ(context);
    }

    /** 0 when the request went to QQ, -1 when it could not be sent. */
    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE).putExtra("appId", appId).putExtra("scope", scope);
        try {
            activity.startActivityForResult(intent, 11101);
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(ACTION_SHARE).setPackage(QQ_PACKAGE).putExtra("appId", appId).putExtras(params);
        try {
            activity.startActivityForResult(intent, params.getInt("cflag") == 1 ? 10104 : 10103);
        } catch (RuntimeException e) {
            listener.onError(new UiError(-6, "QQ not reachable", e.getMessage()));
        }
    }

    public void initSessionCache(JSONObject response) {
        session = response;
    }

    public void saveSession(JSONObject response) {
        session = response;
    }

    public boolean isSessionValid() {
        return session != null && !session.optString("openid").isEmpty() && !session.optString("access_token").isEmpty();
    }

    public QQToken getQQToken() {
        return new QQToken(session == null ? "" : session.optString("openid"));
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) return false;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (resultCode == Activity.RESULT_OK) {
            String response = data == null ? null : data.getStringExtra("response");
            try {
                listener.onComplete(new JSONObject(response == null ? "{}" : response));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, "bad response", response));
            }
        } else {
            listener.onError(new UiError(resultCode, "result " + resultCode, null));
        }
        return true;
    }
}
