package mapmarker

import app.map.marker2.DistanceMarker
import app.map.marker2.LinkPolyline
import com.amap.api.maps.AMap
import map.Gender
import map.MapLocation
import resource.MuaResource

class MarkerGroup(
    val map: AMap,
    val resources: MuaResource,
    val zIndex: Int,
    var location: MapLocation,
    var rightLocation: MapLocation,
    var sex: Gender,
    var rightSex: Gender,
    var flipped: Boolean,
) {
    var pairMarker: LinkPolyline? = null
    var soloMarker: DistanceMarker? = null

    fun refreshSoloMarker() {
        // Each marker is built once. Every refresh then pushes the current fields, because
        // changing a field alone doesn't reach an existing marker.
        if (this.soloMarker == null)
            this.soloMarker = DistanceMarker(
                this.map,
                this.resources,
                this.location,
                this.sex,
                this.rightSex,
                this.flipped,
                this.rightLocation,
            ).apply {
                // One level above the pair line, so the solo marker draws over it.
                this.zIndex = this@MarkerGroup.zIndex + 1
            }
        this.soloMarker?.location = this.location
        this.soloMarker?.rightLocation = this.rightLocation
        this.soloMarker?.leftSex = this.sex
        this.soloMarker?.rightSex = this.rightSex
        this.soloMarker?.matched = this.flipped
        this.soloMarker?.updateOverlay()
    }

    fun refreshPairMarker() {
        if (this.pairMarker == null)
            this.pairMarker = LinkPolyline(
                map,
                resources,
                location,
                rightLocation,
                sex,
                rightSex
            ).apply {
                this.zIndex = this@MarkerGroup.zIndex
            }
        this.pairMarker?.location = this.location
        this.pairMarker?.rightLocation = this.rightLocation
        this.pairMarker?.leftSex = this.sex
        this.pairMarker?.rightSex = this.rightSex

        this.pairMarker?.updateOverlay()

    }

    fun refreshAll() {
        // The pair line is refreshed before the solo marker.
        refreshPairMarker()
        refreshSoloMarker()
    }

    /**
     * Markers are hidden but kept, so the next refresh reuses the same instances.
     */
    fun clearMarkers() {
        pairMarker?.hideOverlay()
        soloMarker?.hideOverlay()
    }


}
