/*
 * Location sample; tag, index, sus and total are body properties, so equals, hashCode and copy
 * ignore them.
 */
package top.brimetor.map.amap.marker.options

import androidx.annotation.Keep

@Keep
data class GeoPoint(
    var latitude: Double,
    var longitude: Double,
    val radius: Double,
    val speed: Double,
    val ts: Int,
    var type: Int,
    val lvts: Int,
    val address: String,
) {
    var tag: String = ""
    var index: Int = 0
    var sus: Boolean = false
    var total: Int = 0
}
