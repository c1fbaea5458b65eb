/*
 * Groups the overlays drawn for one line tag, including overlays merged from later draws, so that
 * removeFromMap can hide all of them in one call.
 */
package overlay

import app.map.marker2.ImageMarkerBase
import app.map.marker2.TypedMarker
import app.map.overlay.PolylineOverlay
import app.map.overlay.StayPointMarker
import com.amap.api.maps.AMap

/**
 * userTackAnnotations holds one marker list per polyline in userTackLines, in the same order.
 */
internal data class LineHolder(
    val userTackLines: MutableList<PolylineOverlay>,
    val scatterTrackMarkers: MutableList<TypedMarker>,
    val userStayAnnotations: MutableList<StayPointMarker>,
    val userTackAnnotations: MutableList<MutableList<TypedMarker>>,
    val beginEndMarkers: MutableList<ImageMarkerBase>
) {
    /**
     * Marker lists are hidden through removeAllMarkers, while polylines and the per-segment marker
     * lists call hideOverlay directly.
     */
    fun removeFromMap(map: AMap) {
        removeAllMarkers(scatterTrackMarkers)
        removeAllMarkers(userStayAnnotations)
        removeAllMarkers(beginEndMarkers)
        // remove track lines
        userTackLines.forEach { it.hideOverlay() }
        // track points
        userTackAnnotations.forEach { list ->
            list.forEach { it.hideOverlay() }
        }
    }
}
