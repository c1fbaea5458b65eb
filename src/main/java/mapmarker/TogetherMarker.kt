/*
 * Draws the user and a friend shown together: an avatar marker for each, a route overlay, and,
 * while no living point is attached, a position marker and a center marker. center comes from
 * MarkerIcons.midpoint of the two locations, or from an attached living point's location, and also
 * serves as the MarkerOwner position. attach and release set livingPoint and call updatePosition,
 * which recomputes center and refreshes every overlay. recycleMarkers hides them all but keeps the
 * references.
 */
package mapmarker

import android.util.Log
import app.map.marker2.MarkerOwner
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import map.MapLocation
import map.toLatLng
import resource.MuaResource
import mapimage.MarkerIcons

class TogetherMarker(
    val map: AMap,
    val resources: MuaResource,
    val zIndex: Int,
    var location: MapLocation,
    var friendLocation: MapLocation,
    var avatar: String?,
    var friendAvatar: String?,
    var paired: Boolean,
) : MarkerOwner {

    private var routeMarker: map2.LocationInfoWindowAdapter? = null

    private var selfAvatarMarker: app.map.marker.AvatarMarker? = null
    private var friendAvatarMarker: app.map.marker.AvatarMarker? = null

    private var positionMarker: app.map.marker.SingleMarker? = null
    private var centerMarker: app.map.marker.PulseMarker? = null

    /**
     * center stays at (0, 0) until updatePosition first runs, and only that method assigns it.
     */
    var center: LatLng = LatLng(0.0, 0.0)
        private set

    override val position: LatLng
        get() = center

    var livingPoint: app.map.marker2.LivingPointMarker? = null

    override fun attach(marker: app.map.marker2.LivingPointMarker) {
        Log.i("TogetherMarker","on livingpoint attached")
        this.livingPoint = marker
        this.updatePosition()
    }
    override fun release() {
        Log.i("TogetherMarker","on livingpoint detached")
        this.livingPoint = null
        updatePosition()
    }


    /**
     * Reuses the given marker or creates one, then pushes the current location, the other party's
     * location, the avatar URL and the living point before redrawing. Callers must store the
     * returned marker, because a newly created one exists only in the result.
     */
    fun refreshMarker(
        marker: app.map.marker.AvatarMarker?,
        isSelf: Boolean,
        paired: Boolean,
        friend: Boolean
    ): app.map.marker.AvatarMarker {
        // When isSelf is true this marker sits at our location and points to the friend; otherwise
        // the two are swapped.
        val markerLocation = if(isSelf) {this.location} else {this.friendLocation}
        var m = marker
        if (m == null) {
            // paired is only applied here, at creation. Later refreshes don't change it.
            m = app.map.marker.AvatarMarker(
                map,
                resources,
                location,
                friendLocation,
                isSelf,
                "",
                paired,
            ).apply {
                // The layers stack relative to zIndex. For zIndex 100: route 90, position 96,
                // center 100, self avatar 104, friend avatar 105.
                this.zIndex = this@TogetherMarker.zIndex + if (isSelf) {4} else {5}
            }
        }
        m.location = markerLocation
        // This is the location opposite markerLocation, so each avatar knows where the other one
        // is.
        m.updateFriendLocation(if(isSelf) {this.friendLocation} else {this.location})
        m.updateAvatar(if(isSelf) {this.avatar} else {this.friendAvatar})
        m.updateFriend(livingPoint)
        m.updateOverlay()
        return m
    }

    fun refreshFriendAvatar() {
        this.friendAvatarMarker = refreshMarker(this.friendAvatarMarker,false,paired,true)
    }

    fun refreshSelfAvatar(){
        this.selfAvatarMarker = refreshMarker(this.selfAvatarMarker,true,paired,false)
    }

    fun refreshRouteMarker() {
        if (this.routeMarker == null) {
            this.routeMarker = map2.LocationInfoWindowAdapter(
                map,
                resources,
                location,
                friendLocation
            ).apply {
                // Ten below zIndex, which makes the route the lowest layer, under the position
                // marker.
                this.zIndex = this@TogetherMarker.zIndex - 10
            }
        }
        this.routeMarker?.location = this.location
        this.routeMarker?.friendLocation = this.friendLocation
        this.routeMarker?.setData(this.livingPoint)
        this.routeMarker?.updateOverlay()
    }

    fun refreshPositionMarker() {
        if (this.positionMarker == null) {
            this.positionMarker = app.map.marker.SingleMarker(
                map,
                resources,
                location,
                center
            ).apply {
                this.zIndex = this@TogetherMarker.zIndex - 4
            }
        }
        // Position and center markers are built with the center as it was at creation and are
        // moved to the current center on every call.
        this.positionMarker?.updatePosition(this.center)
        this.positionMarker?.updateOverlay()
    }


    fun refreshCenterMarker() {
        if (this.centerMarker == null) {
            this.centerMarker = app.map.marker.PulseMarker(
                map, resources, location, center
            ).apply {
                this.zIndex = this@TogetherMarker.zIndex
            }
        }
        this.centerMarker?.updatePosition(this.center)
        this.centerMarker?.updateOverlay()
    }

    fun updatePosition(){
        val midpoint = MarkerIcons.midpoint(location.toLatLng(), friendLocation.toLatLng())
        // An attached living point overrides the computed center
        this.center = livingPoint?.location?.toLatLng() ?: midpoint
        this.refreshRouteMarker()
        // With a living point attached, the position and center markers are hidden and dropped, so
        // a release rebuilds them from scratch.
        if (this.livingPoint != null) {
            this.positionMarker?.hideOverlay()
            this.centerMarker?.hideOverlay()
            this.centerMarker = null
            this.positionMarker = null
        } else {
            refreshPositionMarker()
            refreshCenterMarker()
        }

        // Existing avatars get the new living point here. The refresh calls below then push it
        // again and also create the avatars on the first run.
        this.selfAvatarMarker?.updateFriend(livingPoint)
        this.friendAvatarMarker?.updateFriend(livingPoint)
        this.selfAvatarMarker?.updateOverlay()
        this.friendAvatarMarker?.updateOverlay()
        refreshSelfAvatar()
        refreshFriendAvatar()
    }


    /**
     * References stay set, so a later updatePosition works on the same instances.
     */
    fun recycleMarkers() {
        routeMarker?.hideOverlay()
        selfAvatarMarker?.hideOverlay()
        friendAvatarMarker?.hideOverlay()
        positionMarker?.hideOverlay()
        centerMarker?.hideOverlay()

    }


}
