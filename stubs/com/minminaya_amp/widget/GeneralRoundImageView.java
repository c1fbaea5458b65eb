// Stand-in for the minminaya GeneralRoundView library (repackaged, served by no registry): an ImageView clipped to round corners.
package com.minminaya_amp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GeneralRoundImageView extends ImageView {
    private final RoundOutline outline = RoundOutline.clip(this);

    public GeneralRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getCornerRadius() {
        return outline.radius;
    }

    public void setCornerRadius(float cornerRadius) {
        outline.radius = cornerRadius;
        invalidateOutline();
    }
}
