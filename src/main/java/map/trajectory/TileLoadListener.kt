/*
 * Outcome of an HttpBitmapTask: a decoded bitmap, or a failure with no detail.
 */
package map.trajectory

import android.graphics.Bitmap

interface TileLoadListener {
    fun onBitmapReady(bitmap: Bitmap)
    fun onBitmapFailed()
}
