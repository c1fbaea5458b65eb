/*
 * Owns the two overlays drawn for a left and a right location, a link line and a distance marker,
 * and keeps them in step with the group's mutable locations, genders and paired flag. Callers
 * change the public vars and then call a refresh method. Each refresh builds its overlay on first
 * use, copies the current fields onto it and redraws it.
 */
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
    var paired: Boolean,
) {
    var linkPolyline: LinkPolyline? = null
    var distanceMarker: DistanceMarker? = null

    /**
     * Constructor arguments matter only at creation. The assignments below push the current values
     * on every call, so changed fields also reach an existing marker.
     */
    fun refreshDistanceMarker() {
        if (this.distanceMarker == null)
            this.distanceMarker = DistanceMarker(
                this.map,
                this.resources,
                this.location,
                this.sex,
                this.rightSex,
                this.paired,
                this.rightLocation,
            ).apply {
                // One level above the link line, so the distance marker draws over it.
                this.zIndex = this@MarkerGroup.zIndex + 1
            }
        this.distanceMarker?.location = this.location
        this.distanceMarker?.rightLocation = this.rightLocation
        this.distanceMarker?.leftSex = this.sex
        this.distanceMarker?.rightSex = this.rightSex
        this.distanceMarker?.matched = this.paired
        this.distanceMarker?.updateOverlay()
    }

    fun refreshLinkPolyline() {
        if (this.linkPolyline == null)
            this.linkPolyline = LinkPolyline(
                map,
                resources,
                location,
                rightLocation,
                sex,
                rightSex
            ).apply {
                // The line sits at the base zIndex, one below the distance marker.
                this.zIndex = this@MarkerGroup.zIndex
            }
        this.linkPolyline?.location = this.location
        this.linkPolyline?.rightLocation = this.rightLocation
        this.linkPolyline?.leftSex = this.sex
        this.linkPolyline?.rightSex = this.rightSex

        this.linkPolyline?.updateOverlay()

    }

    fun refreshAll() {
        // The link line is refreshed before the distance marker.
        refreshLinkPolyline()
        refreshDistanceMarker()
    }

    /**
     * Only hides the overlays and keeps the references, so a later refresh reuses the same
     * instances.
     */
    fun clearMarkers() {
        linkPolyline?.hideOverlay()
        distanceMarker?.hideOverlay()
    }


}
