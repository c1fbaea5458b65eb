/*
 * Applies a Bitmap transformation to a GIF by running it once on the first frame and then handing
 * the same transformation to the GifDrawable for its frames. transform configures the drawable in
 * place and returns the original resource. Equality, hash code and disk cache key all delegate to
 * the wrapped transformation, so two instances that wrap equal transformations share cache
 * entries.
 */
package app.glide.gif;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public class GifBitmapTransformation implements Transformation<GifDrawable> {
    public final Transformation<Bitmap> wrapped;

    /**
     * GIF和Bitmap转换
     * @param transformation 包装转换
     */
    public GifBitmapTransformation(Transformation<Bitmap> transformation) {
        // Rejects null at construction, so every later delegation has a transformation to call.
        this.wrapped = Preconditions.checkNotNull(transformation);
    }

    @Override
    public Resource<GifDrawable> transform(Context context, Resource<GifDrawable> resource, int outWidth, int outHeight) {
        GifDrawable drawable = resource.get();
        // Wraps the first frame with Glide's shared bitmap pool so that recycling this wrapper
        // returns the bitmap to the pool.
        Resource<Bitmap> bitmapResource = new BitmapResource(drawable.getFirstFrame(),
                Glide.get(context).getBitmapPool());
        Resource<Bitmap> transformed = wrapped.transform(context, bitmapResource, outWidth, outHeight);

        // The wrapper is recycled only when the transformation produced a different resource. When
        // it returns the same one, the first frame is still the result and must stay alive.
        if (!bitmapResource.equals(transformed)) {
            bitmapResource.recycle();
        }

        Bitmap firstFrame = transformed.get();
        // Stores the transformation together with the transformed first frame on the drawable,
        // which Glide's GifDrawable uses for its frames.
        drawable.setFrameTransformation(wrapped, firstFrame);
        return resource;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        wrapped.updateDiskCacheKey(messageDigest);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GifBitmapTransformation) {
            GifBitmapTransformation other = (GifBitmapTransformation) o;
            return wrapped.equals(other.wrapped);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return wrapped.hashCode();
    }
}
