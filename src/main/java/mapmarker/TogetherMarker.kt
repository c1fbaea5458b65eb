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
    var name: String?,
    var friendName: String?,
    var visible: Boolean,
) : MarkerOwner {

    private var routeMarker: map2.LocationInfoWindowAdapter? = null

    private var maleMarker: app.map.marker.AvatarMarker? = null
    private var femaleMarker: app.map.marker.AvatarMarker? = null

    private var positionMarker: app.map.marker.SingleMarker? = null
    private var centerMarker: app.map.marker.PulseMarker? = null

    /**
     * Stays (0, 0) until updatePosition runs, and position reports it as it stands.
     */
    var center: LatLng = LatLng(0.0, 0.0)
        private set

    override val position: LatLng
        get() = center

    var livingPoint: app.map.marker2.LivingPointMarker? = null

    /**
     * Attaching or releasing a living point recomputes the center and switches between the living
     * point and the position and center markers.
     */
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


    fun refreshMarker(
        c: app.map.marker.AvatarMarker?,
        up: Boolean,
        visible: Boolean,
        male: Boolean
    ): app.map.marker.AvatarMarker {
        // When up is true this marker sits at our location and points to the friend; otherwise the
        // two are swapped.
        val i0 = if(up) {this.location} else {this.friendLocation}
        var m = c
        if (m == null) {
            // visible is only applied here, at creation. Later refreshes don't change it.
            m = app.map.marker.AvatarMarker(
                map,
                resources,
                location,
                friendLocation,
                up,
                "",
                visible,
            ).apply {
                // The layers stack relative to zIndex. For zIndex 100: route 90, position 96,
                // center 100, up avatar 104, other avatar 105.
                this.zIndex = this@TogetherMarker.zIndex + if (up) {4} else {5}
            }
        }
        m.location = i0
        m.updateFriendLocation(if(up) {this.friendLocation} else {this.location})
        m.updateAvatar(if(up) {this.name} else {this.friendName})
        m.updateFriend(livingPoint)
        m.updateOverlay()
        return m
    }

    fun refreshFemaleMarker() {
        this.femaleMarker = refreshMarker(this.femaleMarker,false,visible,true)
    }

    fun refreshMaleMarker(){
        this.maleMarker = refreshMarker(this.maleMarker,true,visible,false)
    }

    fun refreshRouteMarker() {
        if (this.routeMarker == null) {
            this.routeMarker = map2.LocationInfoWindowAdapter(
                map,
                resources,
                location,
                friendLocation
            ).apply {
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
        val p0 = MarkerIcons.midpoint(location.toLatLng(), friendLocation.toLatLng())
        // An attached living point overrides the computed center
        this.center = livingPoint?.location?.toLatLng() ?: p0
        this.refreshRouteMarker()
        // With a living point these markers are removed and dropped, so releasing it builds fresh
        // ones at the new center.
        if (this.livingPoint != null) {
            this.positionMarker?.hideOverlay()
            this.centerMarker?.hideOverlay()
            this.centerMarker = null
            this.positionMarker = null
        } else {
            refreshPositionMarker()
            refreshCenterMarker()
        }

        this.maleMarker?.updateFriend(livingPoint)
        this.femaleMarker?.updateFriend(livingPoint)
        this.maleMarker?.updateOverlay()
        this.femaleMarker?.updateOverlay()
        // These calls also create the avatar markers on the first update.
        refreshMaleMarker()
        refreshFemaleMarker()
    }


    /**
     * Markers are hidden but references are kept.
     */
    fun recycleMarkers() {
        routeMarker?.hideOverlay()
        maleMarker?.hideOverlay()
        femaleMarker?.hideOverlay()
        positionMarker?.hideOverlay()
        centerMarker?.hideOverlay()

    }


}
