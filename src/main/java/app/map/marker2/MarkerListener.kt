/*
 * Hooks to remove a marker, attach it to a LivingMarker, and read its position.
 */
package app.map.marker2

import com.amap.api.maps.model.LatLng

interface MarkerListener {
    fun onRemove()

    fun attach(marker: LivingMarker)

    fun getPosition():LatLng
}
