/*
 * Holds one point's coordinates, labels and icon data; Gif defaults to null, so callers may omit
 * it.
 */
package top.brimetor.map.amap.marker.options

import androidx.annotation.Keep

@Keep
data class LivingPoint(
    val Lat:Double,
    val Type:String,
    val Name:String,
    val Address:String,
    val IconID:Int,
    val Lng:Double,
    val ID:Int,
    val Icon:String,
    val Gif:String? = null
)
