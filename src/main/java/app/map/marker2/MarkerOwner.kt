/*
 * Declares a map position, a release call and attaching a LivingPointMarker.
 */
package app.map.marker2

import com.amap.api.maps.model.LatLng

interface MarkerOwner {
    val position: LatLng
    fun release()
    fun attach(marker: LivingPointMarker)
}
