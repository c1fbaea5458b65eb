/*
 * Places a centre-anchored marker at z-index 50 that uses a fixed drawable resource as its icon.
 * When a type has been set, creation also attaches a Bundle holding the type and the tag's string
 * form.
 */
package app.map.marker2

import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import map.MapLocation
import map.toLatLng
import marker.BaseMarker
import resource.MuaResource

internal class TypedMarker(
    map: AMap,
    muaResource: MuaResource,
    location: MapLocation,
    private val iconRes: Int
): BaseMarker<Marker, MarkerOptions>(map, muaResource, location) {

    private var tag: Any? = null

    private var type: String? = null

    fun getType(): String? = type

    fun getLatLng(): LatLng = location.toLatLng()

    override fun createOptions(): MarkerOptions {
        // on below line we are creating marker options.
        return MarkerOptions()
            .anchor(0.5f, 0.5f)
            .zIndex(50f)
            .position(location.toLatLng())
            .icon(
                com.amap.api.maps.model.BitmapDescriptorFactory.fromResource(
                    iconRes,
                ),
            )
    }

    override fun onCreated(marker: Marker?) {
        super.onCreated(marker)
        // The bundle is attached only if setType was called before the marker was created; a null
        // tag is stored as the string "null".
        type?.let {
            val bundle = android.os.Bundle()
            bundle.putString("type", it)
            bundle.putString("tag", tag.toString())
            marker?.setObject(bundle)
        }
    }

    override fun onUpdate(marker: Marker?) {
        // Only the position is refreshed; the icon and the attached bundle keep their
        // creation-time values.
        marker?.position = getLatLng()
    }

    fun setTag(obj: Any?) { this.tag = obj }

    fun setType(type: String?) { this.type = type }

}
