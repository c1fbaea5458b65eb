/*
 * Derives geometry from MapLocation values by converting them to AMap LatLng or scaled points;
 * distances are truncated to whole meters.
 */
package map

import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import kotlin.math.atan
import util.asValueMap

infix fun MapLocation.midpoint(end: MapLocation): LatLng = LatLng(
    (end.latitude + this.latitude) / 2f,
    (end.longitude + this.longitude) / 2f
)

infix fun MapLocation.distanceMeters(other: MapLocation): Int =
    AMapUtils.calculateLineDistance(this.toLatLng(), other.toLatLng()).toInt()

fun MapLocation.toLatLng(): LatLng = LatLng(latitude, longitude)

fun Any?.asMapLocation(): MapLocation? {
    return this.asValueMap()?.let { MapLocation.fromArguments(it) }
}


/**
 * Only coordinates carry over; speed, direction, accuracy and satellitesNum reset to their
 * defaults.
 */
fun MapLocation.plus(longitudeOffset: Double, latitudeOffset: Double): MapLocation {
    return MapLocation(latitude + latitudeOffset, longitude + longitudeOffset)
}

fun MapLocation.bearing(other: MapLocation): Float {
    val src = this.toScaledPoint(1_000_000)
    val dest = other.toScaledPoint(1_000_000)
    val lat1 = src.x
    val lng1 = src.y
    val lat2 = dest.x
    val lng2 = dest.y
    // Equal scaled latitudes give ±90 with no division; otherwise the angle is atan(dLng/dLat) in
    // degrees, replaced by 180 minus it when heading south, then negated. Example: dLat=1, dLng=1
    // returns 45; dLat=-1, dLng=1 gives -45, then 225, returned as -225.
    return when {
        lat2 == lat1 -> if (lng2 - lng1 > 0) 90f else -90f

        else -> {
            val k: Double = ((lng2 - lng1) / (lat2 - lat1))
            var angle = atan(k) * 360 / (2 * Math.PI)
            when {
                lat2 < lat1 -> angle = 180 - angle
                else -> angle = -angle
            }
            (-angle).toFloat()
        }
    }
}

fun MapLocation.toScaledPoint(scale: Int): ScaledPoint = ScaledPoint(
    x = this.latitude * scale,
    y = this.longitude * scale
)
