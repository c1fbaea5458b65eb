/*
 * Immutable description of a drawn line: its GeoPoints, colour values, optional start and end
 * images and width.
 */
package top.brimetor.map.amap.marker.options

import androidx.annotation.Keep

@Keep
data class LineOption(
    val tag:String,
    val points:List<GeoPoint>,
    val colors:List<Long>,
    val beginImage: ImageOption?,
    val endImage: ImageOption?,
    val lineWidth:Double
)
