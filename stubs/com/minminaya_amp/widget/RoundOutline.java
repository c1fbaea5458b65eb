// Stand-in for the minminaya GeneralRoundView library (repackaged, served by no registry): the round-rect outline both round views clip to.
package com.minminaya_amp.widget;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

final class RoundOutline extends ViewOutlineProvider {
    float radius;

    static RoundOutline clip(View view) {
        RoundOutline outline = new RoundOutline();
        view.setOutlineProvider(outline);
        view.setClipToOutline(true);
        return outline;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
