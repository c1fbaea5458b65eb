/*
 * Presents a GifDrawable as a Glide resource. The drawable reports its own size, initialize
 * prepares the first frame for drawing, and recycle stops the animation before releasing the
 * drawable.
 */
package app.glide.gif;

import com.bumptech.glide.load.resource.drawable.DrawableResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public class GifDrawableResource extends DrawableResource<GifDrawable> {

    /**
     * GifDrawable包装器
     */
    public GifDrawableResource(GifDrawable drawable) {
        super(drawable);
    }

    @Override
    public Class<GifDrawable> getResourceClass() {
        return GifDrawable.class;
    }

    @Override
    public int getSize() {
        return drawable.getSize();
    }

    @Override
    public void initialize() {
        drawable.getFirstFrame().prepareToDraw();
    }

    @Override
    public void recycle() {
        // Stops the animation first so that no frame is drawn while its bitmaps are being
        // released.
        drawable.stop();
        drawable.recycle();
    }
}
