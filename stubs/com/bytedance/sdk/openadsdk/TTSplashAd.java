// Stand-in for the Pangle ad SDK's splash ad (ad service, not served): its view is a plain placeholder. Once the
// view is taken the ad is shown and then skipped (a viewer who skips at once); a click on it is a click on the ad.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class TTSplashAd {
    /** The interaction type reported with show and click: the ad opens a page. */
    static final int INTERACTION_TYPE = 2;

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    private final Context context;
    private AdInteractionListener listener;
    private TextView view;

    TTSplashAd(Context context) {
        this.context = context;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public View getSplashView() {
        if (view == null) {
            view = new TextView(context);
            view.setText("Ad");
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(0xFF546E7A);
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(v, INTERACTION_TYPE);
            });
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> {
                if (listener != null) listener.onAdShow(view, INTERACTION_TYPE);
            });
            main.post(() -> {
                if (listener != null) listener.onAdSkip();
            });
        }
        return view;
    }
}
