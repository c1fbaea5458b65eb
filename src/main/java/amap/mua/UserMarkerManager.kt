/*
 * Keeps a table of status values keyed by MuaType and turns it into overlays on an AMap map. These
 * are a marker for the user, one for the friend and a line linking them, or a single combined
 * marker when a paired friend is within 200 m. updateStates writes the values and calls
 * updateMarkers, which waits until onMapLoaded has run and picks combined or separate markers. It
 * then re-attaches those markers to nearby living-point markers and redraws the link line. Sign
 * recommendations and living points are replaced as whole lists, skipped when their JSON text
 * equals the last applied one, while camera callbacks clear and reload icons and schedule a
 * throttled redraw on the main looper.
 */
package amap.mua

import android.content.Context
import android.graphics.Bitmap
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.App
import app.map.MapController
import app.map.marker2.LivingPointMarker
import app.map.marker2.MarkerOwner
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdate
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.animation.AlphaAnimation
import map.Gender
import map.MapLocation
import map.asGender
import map.asMapLocation
import map.plus
import map.opposite
import map.toLatLng
import mapimage.MarkerIcons
import mapimage.BitmapUtils.dpIntToPxInt
import mapmarker.MarkerGroup
import mapmarker.TogetherMarker
import mapmarker.UserMarker
import map.sign.SignOverlayController
import top.brimetor.map.amap.marker.options.LivingPoint
import top.brimetor.map.amap.marker.options.SignRecommend
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import util.asBoolean
import util.asInt
import util.asString

/**
 * Implements AMap.OnCameraChangeListener, so it must be registered with the map for the camera
 * callbacks to arrive; controller supplies the map, the resources passed to every overlay and the
 * isUseState gate.
 */
class UserMarkerManager(
    private val controller: MapController
) : AMap.OnCameraChangeListener {

    /**
     * Raw values keyed by MuaType; putState removes the key on null, so a missing key and a stored
     * null read the same through getState.
     */
    private val stateMap: MutableMap<MuaType, Any> by lazy { mutableMapOf() }
    private val markerList: MutableList<LivingPointMarker> by lazy { mutableListOf() }
    /**
     * Sign overlays keyed by SignRecommend id, used by selectMarker to activate one and deactivate
     * the rest.
     */
    private val markersById: MutableMap<Int, SignOverlayController> by lazy { mutableMapOf() }

    private var myMarker: UserMarker? = null
    private var friendMarker: UserMarker? = null
    private var linkLine: MarkerGroup? = null
    private var togetherMarker: TogetherMarker? = null
    /**
     * Rebuilt by updatePositions on each camera event; it holds either the key together or the
     * keys my and friend, and stays empty while disabled. getPositions returns this same instance,
     * so callers see later rebuilds.
     */
    private val positionMap: MutableMap<String, LatLng> by lazy { mutableMapOf() }
    fun getPositions(): Map<String, LatLng> = positionMap

    /**
     * mapLoaded gates updateMarkers; updatePending records that an update was requested before
     * load, so onMapLoaded can replay it once.
     */
    private var mapLoaded = false
    private var updatePending = false

    /**
     * Last JSON text applied by setLivingPoints and setSignRecommends; an equal string makes those
     * calls return early, and the clear methods reset it to empty so any non-empty next string is
     * applied.
     */
    private var livingPointJson = ""
    private var signJson = ""

    /**
     * Metres, as compared with AMapUtils.calculateLineDistance in matchLivingPoints.
     */
    private val matchDistance = 100
    /**
     * Set by updateCloseFlag; it is also true when either location is unknown, which keeps the
     * link line hidden.
     */
    private var closeEnough = false

    val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Empty string when unpaired or when no value is stored.
     */
    val friendLastUpdate: String
        get() = if (isPaired) getState(MuaType.FriendLastUpdate).asString() ?: "" else ""

    /**
     * Falls back to the passive provider's last fix; any failure, such as a SecurityException
     * without location permission, is caught by runCatching and yields null.
     */
    val passiveLocation: MapLocation?
        get() {
            return runCatching {
                val lmr = App.getApp().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                lmr.getLastKnownLocation( LocationManager.PASSIVE_PROVIDER )?.let {
                    MapLocation(it.latitude, it.longitude)
                }
            }.getOrNull()
        }

    val userAvatar: String? get() = getState(MuaType.UserAvatar).asString()
    val userGpsRadius: String? get() = getState(MuaType.UserGpsRadius).asString()
    val userGpsState: Int? get() = getState(MuaType.UserGpsState).asInt()
    /**
     * Prefers the stored location, then the passive fix, so it can be non-null before any state
     * arrives.
     */
    val userLocation: MapLocation? get() = getState(MuaType.UserLocation).asMapLocation() ?: passiveLocation
    val userSex: Gender get() = getState(MuaType.UserSex).asGender()

    val isPaired: Boolean get() = getState(MuaType.Paired).asBoolean()

    val friendAvatar: String? get() = if (!isPaired) null else getState(MuaType.FriendAvatar).asString()
    /**
     * A stored -2 becomes null, as do a missing value and the unpaired state.
     */
    val friendBattery: Int? get() = if (!isPaired) null else getState(MuaType.FriendBattery).asInt().takeIf { it != -2 }
    val friendGpsState: Int? get() = if (!isPaired) null else getState(MuaType.FriendGpsState).asInt()
    val friendGpsRadius: String? get() = if (!isPaired) null else getState(MuaType.FriendGpsRadius).asString()
    /**
     * When unpaired, a position derived from userLocation via plus(0.004, 0.002) is used so a
     * friend marker still has somewhere to sit; in that case it is null only if userLocation is
     * null.
     */
    val friendLatLng: MapLocation? get() = if (!isPaired) userLocation?.plus(0.004, 0.002)
        else getState(MuaType.FriendLocation).asMapLocation()
    /**
     * A missing value reads as false; unlike its neighbours this getter does not check isPaired.
     */
    val isFriendSavePower: Boolean get() = (getState(MuaType.FriendSavePower) as Boolean?) ?: false
    /**
     * When unpaired, the friend is given the opposite of userSex.
     */
    val friendSex: Gender get() = if (!isPaired) userSex.opposite() else getState(MuaType.FriendSex).asGender()
    val friendState: String? get() = if (!isPaired) null else getState(MuaType.FriendState).asString()

    /**
     * Zoom 18 with zero tilt and bearing.
     */
    private fun buildCameraAt(latLng: LatLng): CameraUpdate {
        return CameraUpdateFactory.newCameraPosition(
            CameraPosition(latLng, 18f, 0f, 0f)
        )
    }

    /**
     * Enables the manager first, which runs updateMarkers, so the markers read below are current.
     * Mode self prefers the combined marker, then the user's marker. Mode both prefers the
     * combined marker, then bounds over the two markers. Any other string targets the friend
     * first, then the combined marker. Returns null when the chosen markers do not exist, for
     * example before the map has loaded.
     */
    fun buildLocateUpdate(mode: String): CameraUpdate? {
        setEnabled(true)
        return when (mode) {
            "LocateMode.self" -> {
                when {
                    togetherMarker != null -> buildCameraAt(togetherMarker!!.center)
                    myMarker != null -> buildCameraAt(myMarker!!.location.toLatLng())
                    else -> null
                }
            }
            "LocateMode.both" -> {
                when {
                    togetherMarker != null -> buildCameraAt(togetherMarker!!.center)
                    myMarker != null && friendMarker != null ->
                        buildBoundsUpdate(myMarker!!.location, friendMarker!!.location)
                    else -> null
                }
            }
            else -> {
                when {
                    friendMarker != null -> buildCameraAt(friendMarker!!.location.toLatLng())
                    togetherMarker != null -> buildCameraAt(togetherMarker!!.center)
                    else -> null
                }
            }
        }
    }

    /**
     * Padding is a fifth of the smaller screen dimension: on a 1080x2340 px screen that gives 216
     * and 468, so 216 px is used on every side.
     */
    private fun buildBoundsUpdate(loc1: MapLocation, loc2: MapLocation): CameraUpdate {
        val lat1 = loc1.toLatLng()
        val lat2 = loc2.toLatLng()

        val displayMetrics = App.getApp().resources.displayMetrics
        val horizontalPadding = (displayMetrics.widthPixels * 0.2).toInt()
        val verticalPadding = (displayMetrics.heightPixels * 0.2).toInt()
        val padding = min(horizontalPadding,verticalPadding)
        return CameraUpdateFactory.newLatLngBounds(
            MarkerIcons.boundsOfCorners(lat1, lat2),
            padding
        )
    }

    /**
     * A 1x1 transparent bitmap, so the locating marker occupies the map without drawing anything
     * visible.
     */
    val placeholderIcon: BitmapDescriptor by lazy {
        BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
    }

    /**
     * A pending update is replayed 500 ms later on a new main-looper Handler rather than on
     * handler, so removeCallbacks for refreshRunnable does not cancel it.
     */
    fun onMapLoaded() {
        mapLoaded = true
        Log.w("UserMarkerManager", "on map loaded")
        if (updatePending) {
            updatePending = false
            Handler(Looper.getMainLooper()).postDelayed({
                Log.w("UserMarkerManager", "run handle marker update while eatUpdateEvent")
                updateMarkers()
            }, 500)
        }
    }

    private var enabled = true
    /**
     * Every change runs updateMarkers, which clears or rebuilds the overlays to match.
     */
    fun setEnabled(enabled : Boolean) {
        this.enabled = enabled
        updateMarkers()
    }

    fun getState(key: MuaType): Any? = stateMap[key]
    fun putState(key: MuaType, value: Any?) { if (value == null) stateMap.remove(key) else stateMap[key] = value }
    /**
     * Integer keys are mapped through MuaType.fromCode, and null values delete state. While
     * enabled and unpaired, living points are dropped by applying an empty list with an empty JSON
     * string, unless the stored JSON is already empty.
     */
    fun updateStates(map: Map<Int, Any?>?) {
        if (map.isNullOrEmpty()) return
        for ((k, v) in map) putState(MuaType.fromCode(k), v)
        if (enabled) {
            updateMarkers()
            if (!isPaired && markerList.isNotEmpty()) {
                setLivingPoints(emptyList(), "")
            }
        }
    }


    /**
     * Used when switching to the combined marker or when disabled; nulling the fields makes the
     * next update create fresh overlays.
     */
    private fun clearPersonalOverlays() {
        myMarker?.clearAll()
        myMarker = null
        friendMarker?.clearAll()
        friendMarker = null
        linkLine?.clearMarkers()
        linkLine = null
    }

    /**
     * Creates the combined marker once, then pushes the current locations, avatars and pairing
     * into it on every call.
     */
    private fun updateTogether() {
        if (!enabled) {
            clearTogether()
            return
        }
        val my =  userLocation ?: return

        if (togetherMarker == null) {
            togetherMarker = TogetherMarker(
                controller.mapView.map, controller.muaResource,
                400, my, friendLatLng!!,userAvatar, friendAvatar, isPaired
            )
        }
        togetherMarker?.apply {
            this.location = my
            this.friendLocation = friendLatLng!!
            this.avatar = userAvatar
            this.friendAvatar = this@UserMarkerManager.friendAvatar
            this.paired = isPaired
            updatePosition()
        }
    }

    private fun clearTogether() {
        togetherMarker?.recycleMarkers()
        togetherMarker = null
    }

    /**
     * Recycles the overlays but keeps the reference, so togetherMarker != null still steers
     * updatePositions, refreshMatching and updateLinkLine until clearTogether runs.
     */
    fun hideTogether() {
        togetherMarker?.recycleMarkers()
    }

    /**
     * Removes the marker when disabled or when no location is known; otherwise creates it once and
     * copies avatar, sex, location and GPS fields into it before refresh.
     */
    private fun updateMyMarker() {
        if (!enabled) {
            myMarker?.clearAll()
            myMarker = null
            return
        }

        val my = userLocation ?: run { myMarker?.clearAll(); myMarker = null; return }

        if (myMarker == null) {
            myMarker = UserMarker(
                controller.map, controller.muaResource,
                false,
                300,
            my, userSex,
                userAvatar,null, null, userGpsState, userGpsRadius, true, "")
        }

        myMarker?.apply {
            this.avatar = userAvatar
            this.sex = userSex
            this.location = my
            this.gpsState = userGpsState
            this.gpsRadius = userGpsRadius
            refresh()
        }
    }

    /**
     * Pairing, battery, last-update text and the power-save flag are copied on every call as well,
     * so a change from unpaired to paired updates the existing marker in place.
     */
    private fun updateFriendMarker() {
        if (!enabled) {
            friendMarker?.clearAll()
            friendMarker = null
            return
        }
        val fl = friendLatLng ?: run { friendMarker?.clearAll(); friendMarker = null; return }
        if (friendMarker == null) {
            friendMarker = UserMarker(
                controller.mapView.map, controller.muaResource,
                true,
                400,
                fl, friendSex, friendAvatar,
                friendBattery, friendState, friendGpsState, friendGpsRadius, isPaired, friendLastUpdate, isFriendSavePower
            )
        }
        friendMarker?.apply {
            this.avatar = friendAvatar
            this.sex = friendSex
            this.battery = friendBattery
            this.state = friendState
            this.gpsState = friendGpsState
            this.gpsRadius = friendGpsRadius
            this.paired = isPaired
            this.location = fl
            this.stayText = friendLastUpdate
            this.powerSaveMode = isFriendSavePower
            refresh()
        }
    }


    /**
     * Skipped entirely while the combined marker exists, since both people share one overlay. The
     * line ends use the positions of the living points the markers are attached to, if any, via
     * resolvePosition.
     */
    private fun updateLinkLine() {
        if (!enabled) {
            linkLine?.clearMarkers()
            linkLine = null
            return
        }
        if (togetherMarker != null) return

        // This reads the flag from the previous updateCloseFlag run; the calls below refresh it
        // for the next pass, on this branch too, so markers that moved apart get their line back.
        if (closeEnough == true) {
            linkLine?.clearMarkers()
            linkLine = null
            updateCloseFlag()
            return
        }
        val me = userLocation ?: run { linkLine?.clearMarkers(); return }
        val fl = friendLatLng ?: run { linkLine?.clearMarkers(); return }
        // Refreshes the flag for the next pass; this pass still draws the line even if the markers
        // have just become close.
        updateCloseFlag()
        if (linkLine == null) {
            linkLine = MarkerGroup(
                controller.mapView.map, controller.muaResource,
                10,
                resolvePosition(myMarker, me),
                resolvePosition(friendMarker, fl),
                userSex, friendSex, isPaired
            )
        }
        linkLine?.apply {
            this.rightLocation = resolvePosition(friendMarker, fl)
            this.sex = userSex
            this.rightSex = friendSex
            this.paired = isPaired
            this.location = resolvePosition(myMarker, me)
            refreshAll()
        }
    }

    /**
     * A marker attached to a living point is drawn at that point, so the line must end there
     * rather than at the raw location.
     */
    private fun resolvePosition(node: UserMarker?, fallback: MapLocation): MapLocation {
        val base = node?.livingPoint ?: return fallback
        return base.location
    }

    /**
     * Whole-list replacement: unchanged JSON leaves the overlays alone; otherwise every old
     * overlay is cleared before the new ones are added.
     */
    fun setSignRecommends(signRecommendList: List<SignRecommend>, jsonStr: String) {
        if (jsonStr == signJson) return
        clearSignMarkers()
        signJson = jsonStr
        signRecommendList.forEach { addSignMarker(it) }
    }

    fun clearSignMarkers() {
        signJson = ""
        markersById.forEach { (_, m) -> m.clear() }
        markersById.clear()
    }

    private fun addSignMarker(sr: SignRecommend) {
        val marker = SignOverlayController(
            controller.map, controller.muaResource, MapLocation(sr.lat, sr.lng), sr
        )
        marker.refresh()
        markersById[sr.id] = marker
    }

    /**
     * An unknown id deactivates every overlay and activates none.
     */
    fun selectMarker(id: Int) {
        val target = markersById[id]
        markersById.forEach { (k, v) -> if (k != id) v.deactivate() }
        target?.activate()
    }


    /**
     * Re-matches the markers after adding the points, so a person already standing near a new
     * point attaches to it at once.
     */
    fun setLivingPoints(livingPointList: List<LivingPoint>, livingPointJSONStr: String) {
        if (livingPointJSONStr == livingPointJson) return
        clearLivingPoints()
        livingPointJson = livingPointJSONStr
        livingPointList.forEach { addLivingPointMarker(it) }
        refreshMatching()
    }

    fun clearLivingPoints() {
        livingPointJson = ""
        markerList.forEach { it.hideOverlay() }
        markerList.clear()
    }

    private fun addLivingPointMarker(lp: LivingPoint) {
        val marker = LivingPointMarker(
            controller.map, controller.muaResource,
            MapLocation( lp.Lat, lp.Lng),
            lp.Icon, lp.ID, lp.Gif ?: ""
        )
        marker.updateOverlay()
        markerList.add(marker)
    }

    /**
     * Called from both camera callbacks; clearing first means a disabled manager reports no
     * positions.
     */
    private fun updatePositions() {
        positionMap.clear()
        if (!enabled) return
        if (togetherMarker != null) {
            positionMap["together"] = togetherMarker!!.center
        } else {
            friendMarker?.let {
                positionMap["friend"] = it.location.toLatLng()
            }
            myMarker?.let {
                positionMap["my"] = it.location.toLatLng()
            }
        }
    }

    /**
     * Posted by onCameraChange with a 16 ms delay after any pending copy is removed, so a burst of
     * camera moves runs it once, about a frame after the last move.
     */
    val refreshRunnable = Runnable {
        if(!enabled) return@Runnable
        myMarker?.updateCircle()
        friendMarker?.updateCircle()
        updateCloseFlag()
        if (closeEnough) {
            linkLine?.clearMarkers()
        } else linkLine?.refreshAll()
    }




    // The two markers count as close when they are less than 100dp apart on screen.
    private fun updateCloseFlag() {
        if (friendLatLng == null || userLocation == null) {
            closeEnough = true
            return
        }

        // The projection can be null before layout, and any failure leaves closeEnough unchanged.
        // For example, screen points (100,100) and (400,500) are 500 px apart, which is compared
        // against 100 dp converted by dpIntToPxInt.
        runCatching {
            val projection = controller.map.projection ?: return@runCatching
            val start = projection.toScreenLocation( userLocation?.toLatLng() )
            val end = projection.toScreenLocation( friendLatLng?.toLatLng() )


            val distance = hypot((start.x - end.x).toDouble(), (start.y - end.y).toDouble())
            closeEnough = abs(distance) < dpIntToPxInt(100)
        }
    }

    /**
     * Acts only when unpaired: it moves the camera to fit the user and the derived friend position
     * in a 500x500 px box with zero padding.
     */
    fun fitBounds() {
        val my = userLocation?.toLatLng()
        val fl = friendLatLng?.toLatLng()
        if (isPaired) return
        if (my != null && fl != null) {
            val update = CameraUpdateFactory.newLatLngBounds(MarkerIcons.boundsOfCorners(my, fl) , 500,500, 0)
            controller.map.moveCamera(update)
        }
    }

    /**
     * When the combined marker exists it is the only owner matched; otherwise each existing
     * personal marker is.
     */
    private fun refreshMatching() {
        val points = mutableListOf<MarkerOwner>()
        if (togetherMarker != null) {
            points.add(togetherMarker!!)
        } else {
            myMarker?.let { points.add(it) }
            friendMarker?.let { points.add(it) }
        }
        matchLivingPoints(points)
    }

    /**
     * With no living points or no owners, every point is deselected and every given owner
     * released. Example: points P0 and P1, owner A 50 m from P1 only, owner B 80 m from both. B
     * takes P0 on the first outer pass, A takes P1 on the second, so both points are selected.
     */
    fun matchLivingPoints(list: List<MarkerOwner>?) {
        if (markerList.isEmpty() || list.isNullOrEmpty()) {
            markerList.forEach { it.setSelected(false) }
            list?.forEach { it.release() }
            return
        }
        // Each owner is attached to the first living point within matchDistance of it.
        val matchedIds = mutableSetOf<Int>()
        // Maps owner index to living-point index; matchedIds holds point indices, and several
        // owners may land on the same point.
        val owners = mutableMapOf<Int, Int>()
        repeat(markerList.size) { i ->
            repeat(list.size) { j ->
                if (owners[j] == null) {
                    val lp = markerList[i].location.toLatLng()
                    val distance = AMapUtils.calculateLineDistance(lp, list[j].position)
                    if (distance < matchDistance) {
                        matchedIds.add(i)
                        owners[j] = i
                    }
                }
            }
        }

        // Selection is set for every point, so points no longer near any owner are deselected.
        repeat(markerList.size) {
            val selected = matchedIds.contains(it)
            markerList[it].setSelected(selected)
            markerList[it].reloadIconIfNeeded()
        }

        repeat(list.size) {
            if (owners.containsKey(it)) {
                val i = owners[it]!!
                list[it].attach(markerList[i])
            } else {
                list[it].release()
            }
        }

        // Redraws the line because attachment changes where its ends sit.
        updateLinkLine()
    }

    /**
     * Icons are cleared while the camera moves and restored by onCameraChangeFinish; each living
     * point also receives the camera position.
     */
    override fun onCameraChange(cameraPosition: CameraPosition) {
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable,16)
        updatePositions()
        myMarker?.clearIcon()
        friendMarker?.clearIcon()
        for (it in markerList) {
            it.onCameraChange(cameraPosition)
        }
    }

    override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
        updatePositions()
        myMarker?.reloadIcon()
        friendMarker?.reloadIcon()
    }

    /**
     * Placeholder added at 0,0 while disabled. It fades from alpha 0 to 0.1 over 1000 ms and
     * repeats once; updateMarkers removes it on re-enable.
     */
    private var locatingMarker : Marker? = null
    private fun setLocatingMarkerPlaceholder() {
        if (locatingMarker == null) {
            locatingMarker = controller.map.addMarker(
                MarkerOptions().icon(placeholderIcon).position(LatLng(0.0,0.0))
            )
            locatingMarker?.setAnimation(AlphaAnimation(0f,0.1f).apply {
                setDuration(1000)
                setRepeatCount(1)
            })
            locatingMarker?.startAnimation()
        }
    }

    /**
     * Guards run in order: before load the call is deferred, without isUseState nothing changes,
     * and when disabled the personal overlays go and the placeholder appears. Otherwise a paired
     * friend closer than 200 m gets the combined marker; 150 m shows one overlay, while 250 m
     * shows two markers and a link line. Scroll and zoom gestures are allowed only when paired.
     */
    fun updateMarkers() {
        if (!mapLoaded) {
            updatePending = true
            return
        }

        if (!controller.isUseState()) return

        if (!enabled) {
            clearPersonalOverlays()
            clearTogether()
            setLocatingMarkerPlaceholder()
            return
        }
        locatingMarker?.remove()
        locatingMarker = null
        val shouldShowTogether = userLocation !=null && friendLatLng != null &&
                AMapUtils.calculateLineDistance(userLocation?.toLatLng(), friendLatLng?.toLatLng()) < 200f
        if (isPaired && shouldShowTogether) {
            clearPersonalOverlays()
            updateTogether()
        } else {
            clearTogether()
            updateMyMarker()
            updateFriendMarker()
            fitBounds()
        }

        val uiSettings = controller.map.uiSettings
        uiSettings.setScrollGesturesEnabled(isPaired)
        uiSettings.setZoomGesturesEnabled(isPaired)
        refreshMatching()
        updateLinkLine()
    }

}
