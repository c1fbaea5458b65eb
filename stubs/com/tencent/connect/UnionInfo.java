// Stand-in for the QQ Connect SDK's UnionInfo (com.tencent.connect, served by no registry). The real
// one asks QQ's server for the union id; with no such server the stand-in answers only what the
// session token holds: its openid, and no unionid.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionInfo {
    private final QQToken token;

    public UnionInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUnionId(IUiListener listener) {
        try {
            listener.onComplete(new JSONObject().put("openid", token.getOpenId()));
        } catch (JSONException e) {
            listener.onError(null);
        }
    }
}
