/*
 * Converts a Bundle, LatLng and LatLngBounds into plain maps for Flutter channel payloads.
 */
package map.amap

import android.os.Bundle
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import geo.LatLngUtils

fun Bundle?.bundleToMap(): Map<String, Any> {
    if (this == null)
        return emptyMap()
    val map = mutableMapOf<String, Any>()
    for (key in this.keySet()) {
        // Keys whose value is null are left out.
        this@bundleToMap.get(key)?.let {
            map[key] = it
        }
    }
    return map
}

fun LatLng.latLngToMap(): Map<String, Double> {
    return mapOf("latitude" to latitude, "longitude" to longitude)
}

/**
 * Returned mutable so callers can add fields; center comes from LatLngUtils using both corners.
 */
fun LatLngBounds.latLngBoundsToMap(): MutableMap<String, Any> {
    return mutableMapOf(
        "northeast" to northeast.latLngToMap(),
        "southwest" to southwest.latLngToMap(),
        "center" to LatLngUtils.center(northeast, southwest).latLngToMap()
    )
}
