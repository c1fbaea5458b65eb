/*
 * Groups a tag, text, integer style and GeoPoint location into one immutable value.
 */
package top.brimetor.map.amap.marker.options

import androidx.annotation.Keep

@Keep
data class PopOption(
    val tag: String,
    val text: String,
    val style: Int,
    val location: GeoPoint
)
