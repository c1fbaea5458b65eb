/*
 * Builds AMap marker icons from Android views and computes map bounds from coordinates.
 * viewToMarkerIcon measures a view without constraints, lays it out at that size, draws it into an
 * ARGB_8888 bitmap, optionally through a rounded or circular clip, and downscales the result only
 * when the effective scale lies strictly between 0 and 1. boundsOf and boundsOfCorners turn points
 * into LatLngBounds, and midpoint averages two coordinates. All helpers sit in the companion
 * object and keep no state between calls.
 */
package mapimage

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds

class MarkerIcons {

    companion object Helper {
        fun midpoint(p1: LatLng, p2: LatLng) =
            LatLng((p1.latitude + p2.latitude) / 2, (p1.longitude + p2.longitude) / 2)

        fun createMarkerIcon(view: View): BitmapDescriptor {
            return viewToMarkerIcon(view, 1.0f)
        }

        fun viewToMarkerIcon(
            view: View, scale: Float, clip: Boolean = false, radius: Float = 0F,
            maxWidth: Float? = null, maxHeight: Float? = null,
            isCircleClip: Boolean = false
        ): BitmapDescriptor {
            // UNSPECIFIED lets the view choose its own size, and the layout call that follows
            // gives it that width and height; createBitmap needs both to be positive.
            view.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            val bitmap = Bitmap.createBitmap(
                view.width, view.height, Bitmap.Config.ARGB_8888
            )
            val c = Canvas(bitmap)
            var _isClip = clip
            var _radius = radius
            if (isCircleClip) {
                _isClip = true
                // The circle radius is half the smaller side: an 80x60 view gets radius 30, so a
                // non-square view comes out as a pill shape.
                _radius = (view.width / 2).coerceAtMost(view.height / 2).toFloat()
            }

            // Clipping happens only with a positive radius, so clip = true with radius 0 draws the
            // view unclipped.
            if (_isClip && _radius > 0f) {
                val path = Path()
                val rect = RectF(0f, 0f, view.width.toFloat(), view.height.toFloat())
                path.addRoundRect(rect, _radius, _radius, Path.Direction.CW)
                c.clipPath(path)

            }
            view.draw(c)
            var targetScale = scale
            // When both limits are positive they replace the scale argument entirely. A 200x100
            // view with limits 100x100 gets min(0.5, 1.0) = 0.5 and becomes 100x50, while limits
            // larger than the view give a scale above 1.
            if (maxWidth != null && maxHeight != null && maxWidth > 0 && maxHeight > 0) {
                targetScale = minOf(
                    (maxWidth) / (view.measuredWidth), (maxHeight) / (view.measuredHeight)
                )
            }
            // Only a scale strictly between 0 and 1 resizes the bitmap, so a scale of 1 or more,
            // or of 0 or less, keeps the drawn size and never upscales.
            return if (targetScale > 0f && targetScale < 1f) {
                val newBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (view.measuredWidth * targetScale).toInt(),
                    (view.measuredHeight * targetScale).toInt(),
                    false
                )
                // The full-size bitmap is recycled once the scaled copy exists, and only the copy
                // is handed to the descriptor.
                bitmap.recycle()
                BitmapDescriptorFactory.fromBitmap(newBitmap)
            } else {
                BitmapDescriptorFactory.fromBitmap(bitmap)
            }
        }


        //通过地点来计算地图范围
        fun boundsOf(latLngList: List<LatLng>): LatLngBounds {
            // The extremes start at the opposite limits, so the first point sets all four sides;
            // with an empty list they stay at these start values and are passed on unchanged.
            var south = Double.MAX_VALUE
            var north = -Double.MAX_VALUE
            var west = Double.MAX_VALUE
            var east = -Double.MAX_VALUE
            for (position in latLngList) {
                if (south > position.latitude) {
                    south = position.latitude
                }
                if (west > position.longitude) {
                    west = position.longitude
                }
                if (north < position.latitude) {
                    north = position.latitude
                }
                if (east < position.longitude) {
                    east = position.longitude
                }
            }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }

        /**
         * The two points may be given in either order, since each corner takes the smaller or
         * larger latitude and longitude: (10, 20) and (5, 30) give a south-west corner of (5, 20)
         * and a north-east corner of (10, 30).
         */
        fun boundsOfCorners(n: LatLng, s: LatLng) = LatLngBounds(
            LatLng(n.latitude.coerceAtMost(s.latitude), n.longitude.coerceAtMost(s.longitude)),
            LatLng(n.latitude.coerceAtLeast(s.latitude), n.longitude.coerceAtLeast(s.longitude))
        )
    }
}
