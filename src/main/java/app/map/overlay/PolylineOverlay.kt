/*
 * Draws a fixed-color, non-geodesic polyline through linePoints on an AMap. Its transparency
 * follows the highlighted flag: 1.0 when highlighted and 0.5 otherwise.
 */
package app.map.overlay

import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import resource.MuaResource
import map.MapLocation
import marker.BaseMarker

class PolylineOverlay(
    map: AMap,
    muaResource: MuaResource,
    var linePoints: MutableList<LatLng>,
    var width: Float,
    var highlighted: Boolean = true
) :
    BaseMarker<Polyline, PolylineOptions>(map, muaResource, MapLocation(0.0, 0.0)) {
    /**
     * Only transparency is refreshed here, so later changes to linePoints or width do not reach
     * the drawn line through this path. Nothing happens while the inherited marker reference is
     * null.
     */
    override fun onUpdate(overlay: Polyline?) {
        marker?.run { overlay?.setTransparency(alpha) }
    }

    val alpha get() = if (highlighted) 1.0f else 0.5f

    override fun createOptions(): PolylineOptions {
        return PolylineOptions().apply {
            setPoints(linePoints)
            zIndex(100f)
            this.geodesic(false)
            this.color(0xFF52C9F7.toInt())
            this.transparency(alpha)
            this.width(width)
        }
    }

}
