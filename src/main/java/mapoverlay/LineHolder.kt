/*
 * Groups a polyline with optional begin and end image markers and their views; removeFromMap
 * removes the line and any markers that are set.
 */
package mapoverlay

import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.Polyline

data class LineHolder (var beginMarker: Marker? = null, var endMarker: Marker? = null, var beginView: ImageHolder? = null, var endView: ImageHolder? = null, val line: Polyline) {

    fun removeFromMap(map: AMap) {
        beginMarker?.remove()
        endMarker?.remove()
        line.remove()
    }
}
