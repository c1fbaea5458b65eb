/*
 * Track to animate: an image reference plus a mutable list of points.
 */
package top.brimetor.map.amap.marker.options

import androidx.annotation.Keep

@Keep
data class AnimateTrack(val image: String, val points:MutableList<GeoPoint>)
