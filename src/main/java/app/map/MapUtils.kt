/*
 * Converts AMap coordinates, bounds and Bundles into plain nested maps so MapController can send
 * them over the Flutter method channel.
 */
package app.map

import android.os.Bundle
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import mapimage.MarkerIcons

object MapUtils {

    /**
     * A null Bundle gives an empty map; keys whose value is null are dropped because the result
     * type allows no nulls.
     */
    fun bundleToMap(extras: Bundle?): Map<String, Any> {
        if (extras == null) {
            return emptyMap()
        }

        val map = mutableMapOf<String, Any>()
        val iterator = extras.keySet().iterator()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val extra = extras.get(key)
            if (extra != null) {
                map[key] = extra
            }
        }
        return map
    }

    fun latLngToMap(point: LatLng): Map<String, Double> =
        mapOf(
            "latitude" to point.latitude,
            "longitude" to point.longitude,
        )

    /**
     * Mutable so notifyCameraBounds can add gesture, type and position entries; center is
     * MarkerIcons.Helper.midpoint of the two corners.
     */
    fun boundsToMap(current: LatLngBounds): MutableMap<String, Any> =
        mutableMapOf(
            "northeast" to latLngToMap(current.northeast),
            "southwest" to latLngToMap(current.southwest),
            "center" to latLngToMap(
                MarkerIcons.Helper.midpoint(
                    current.northeast,
                    current.southwest
                )
            ),
        )
}
