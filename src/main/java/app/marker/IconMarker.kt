/*
 * Shows one fixed icon at a settable position. The property getter loads the icon lazily and keeps
 * reusing it. removeMarkers recycles the bitmaps and clears the icon, so the next
 * createMarkerOptions loads a fresh one.
 */
package app.marker

import base.MarkerHolder
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import map.amap.MapResources
import model.GeoPoint2
import resource.MapStyle

class IconMarker(map: AMap, muaResource: MapStyle, location: GeoPoint2, position: LatLng) : MarkerHolder<Marker, MarkerOptions>(map, muaResource, location) {


    var position = position
    private var icon: BitmapDescriptor? = null
        get() {
            // Loads on the first read, and again after removeMarkers resets the field to null.
            if (field == null){
                field = BitmapDescriptorFactory.fromResource(MapResources.markerIcon)
            }
            return field

        }


    override fun removeMarkers() {
        if (marker != null){
            marker?.remove()
            // Recycles the option icon and every descriptor in icons of the removed marker.
            marker?.options?.icon?.recycle()
            marker?.icons?.forEach {
                it.recycle()
            }
            marker = null
        }
        icon = null
    }

    override fun createMarkerOptions(): MarkerOptions {
        return MarkerOptions().apply {
            position(this@IconMarker.position)

            icon(this@IconMarker.icon)

            anchor(.5f, .5f)

            zIndex(this@IconMarker.zIndex)

            draggable(false)
        }
    }

    override fun updatePosition(marker: Marker?) {
        // Moves the given marker to the current position field. A null marker is skipped.
        marker?.position = position
    }
}
