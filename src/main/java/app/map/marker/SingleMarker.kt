/*
 * Shows one static centered marker with drawable T at a given position. The icon descriptor is
 * created on demand and dropped in removeOverlay, so the next createOptions decodes it again.
 * updatePosition stores a new point and onUpdate applies it.
 */
package app.map.marker

import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import map.MapLocation
import resource.MuaResource
import marker.BaseMarker
import top.brimetor.map.amap.R

class SingleMarker(
    map: AMap,
    resource: MuaResource,
    location: MapLocation,
    private var position: LatLng,
) : BaseMarker<Marker, MarkerOptions>(map, resource, location,) {
    /**
     * The getter decodes a new descriptor whenever the field is null, so clearing it in
     * removeOverlay forces a reload.
     */
    private var icon: BitmapDescriptor? = null
        get() {
            if (field == null){
                field = BitmapDescriptorFactory.fromResource(R.drawable.T)
            }
            return field
        }

    /**
     * Removes the marker, recycles its icon bitmaps, then clears both the marker and the cached
     * icon.
     */
    override fun removeOverlay() {
        if (marker != null) {
            marker?.remove()
            marker?.options?.icon?.recycle()
            marker?.icons?.forEach {
                it.recycle()
            }
            marker = null
        }
        icon = null
    }

    /**
     * This only stores the position. onUpdate(overlay) applies it to the marker.
     */
    fun updatePosition(position: LatLng) {
        this.position = position
    }

    override fun createOptions(): MarkerOptions {
        return MarkerOptions().apply {
            position(this@SingleMarker.position)
            icon(this@SingleMarker.icon)
            anchor(0.5f, 0.5f)
            zIndex(this@SingleMarker.zIndex.toFloat())
            draggable(false)
        }
    }

    /**
     * A null overlay is ignored.
     */
    override fun onUpdate(overlay: Marker?) {
        overlay?.position = position
    }
}
