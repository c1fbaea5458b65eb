// Stand-in for the QQ Connect SDK's session token (com.tencent.connect.auth, served by no registry).
package com.tencent.connect.auth;

public class QQToken {
    private final String openId;

    public QQToken(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }
}
