// Stand-in for the QQ Connect SDK's result listener (com.tencent.tauth, served by no registry).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
