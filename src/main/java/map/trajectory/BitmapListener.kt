/*
 * Callback through which TrajectoryMapRenderer hands each finished map image to its caller.
 */
package map.trajectory

import android.graphics.Bitmap

interface BitmapListener {
    fun onBitmap(bitmap: Bitmap)
}
