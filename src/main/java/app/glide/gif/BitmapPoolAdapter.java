/*
 * Connects the GIF frame decoder's callback interface to a bitmap pool and an optional array pool,
 * so frame bitmaps and scratch buffers are borrowed and returned instead of allocated for every
 * frame. Bitmaps always go through bitmapPool. Byte and int arrays go through arrayPool when it is
 * present; otherwise they are freshly allocated and, on release, simply left to the garbage
 * collector.
 */
package app.glide.gif;

import android.graphics.Bitmap;

import gifdecoder.GifFrameDecoder.BitmapPoolCallback;
import pool.ArrayPool;
import pool.BitmapPool;

public final class BitmapPoolAdapter implements BitmapPoolCallback {

    public final BitmapPool bitmapPool;
    public final ArrayPool arrayPool;

    /**
     * 实现GIF加载所需的BitmapPool操作
     */
    public BitmapPoolAdapter(BitmapPool bitmapPool, ArrayPool arrayPool) {
        this.bitmapPool = bitmapPool;
        this.arrayPool = arrayPool;
    }

    @Override
    public Bitmap obtain(int width, int height, Bitmap.Config config) {
        return bitmapPool.get(width, height, config);
    }

    @Override
    public byte[] obtainByteArray(int size) {
        // A null arrayPool is allowed and switches every array method to plain allocation.
        if (arrayPool == null) {
            return new byte[size];
        }
        return arrayPool.get(size, byte[].class);
    }

    @Override
    public void releaseByteArray(byte[] bytes) {
        if (arrayPool == null) {
            return;
        }
        arrayPool.put(bytes);
    }

    @Override
    public int[] obtainIntArray(int size) {
        if (arrayPool == null) {
            return new int[size];
        }
        return arrayPool.get(size, int[].class);
    }

    @Override
    public void releaseIntArray(int[] array) {
        if (arrayPool == null) {
            return;
        }
        arrayPool.put(array);
    }

    @Override
    public void release(Bitmap bitmap) {
        bitmapPool.put(bitmap);
    }
}
