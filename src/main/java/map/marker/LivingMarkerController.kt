/*
 * Keeps the map overlays for the user and one friend on an AMap view in step with a key-value
 * attribute store. Callers push values through putAttributes or setAttribute. refreshOverlays then
 * reads them back through typed getters and draws either a single combined marker (paired and
 * under 200 m apart) or separate user and friend markers with a route overlay between them. Living
 * points given to setLivingPoints become markers, and each is matched by distance to whichever
 * user markers exist. Camera callbacks recompute positions, debounce a redraw of circles and route
 * on the main looper, and update icons when movement ends; refreshes requested before setMapReady
 * are held and replayed once.
 */
package map.marker

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.location.LocationManager
import android.util.Log
import app.core.App
import app.map.marker2.LivingMarker
import app.map.marker2.MarkerListener
import app.together.marker.PairMarkers
import app.together.marker.TogetherMarker
import app.together.marker.UserMarker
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
import geo.DensityUtil
import geo.LatLngUtils
import map.amap.MapController
import model.GeoPoint2
import model.GeoUtil
import model.Sex
import model.SexUtil
import top.brimetor.map.amap.marker.options.LivingPoint
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

class LivingMarkerController(
    private val controller: MapController
) : AMap.OnCameraChangeListener {
    /**
     * Backing store for every getter below; setAttribute removes keys whose value is null, so an
     * absent key and a null value read the same.
     */
    private val attributes: MutableMap<AttributeKey, Any?> by lazy { mutableMapOf() }
    private var myMarker: UserMarker? = null
    private var friendMarker: UserMarker? = null
    private var routeOverlay: PairMarkers? = null
    private var locationMarker: Marker? = null
    /**
     * Rebuilt as a whole by setLivingPoints; updateLivingMarkers records matches by index into
     * this list, so it must not change during a matching pass.
     */
    private val livingMarkers: MutableList<LivingMarker>  by lazy { mutableListOf<LivingMarker>() }
    /**
     * Holds the string last passed to setLivingPoints; a call with an equal string skips the
     * rebuild.
     */
    private var livingPointJson = ""
    /**
     * Filled by updatePositions under the keys "together", "friend" and "my".
     */
    private val positions: MutableMap<String, LatLng> by lazy {
        mutableMapOf<String, LatLng>()
    }
    /**
     * Metres, compared against AMapUtils.calculateLineDistance when matching living points to user
     * markers.
     */
    private val mergeDistance = 100
    /**
     * Bound to the main looper, so refreshTask runs on the UI thread.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Set by setActive; while false, each update method tears down its marker instead of drawing
     * it.
     */
    private var enabled: Boolean = true
    private var togetherMarker: TogetherMarker? = null
    private var friendNearby: Boolean = false
    private var mapReady: Boolean = false
    /**
     * Set when refreshOverlays is called before setMapReady, so the skipped refresh is run once
     * the map is ready.
     */
    private var refreshPending: Boolean = false
    /**
     * A newly created ARGB_8888 bitmap is fully transparent, so a marker using this icon is
     * invisible.
     */
    private val blankIcon: BitmapDescriptor by lazy {
        BitmapDescriptorFactory.fromBitmap(
            Bitmap.createBitmap(
                1,
                1,
                Bitmap.Config.ARGB_8888
            )
        )
    }

    /**
     * Uses the stored attribute first and falls back to the passive provider's last known fix, so
     * this can be non-null before any location is pushed.
     */
    fun getUserLocation(): GeoPoint2? {
        return GeoUtil.toGeoPoint(getAttribute(AttributeKey.UserLocation)) ?: getPassiveLocation()
    }

    fun getUserSex(): Sex? = SexUtil.fromValue(getAttribute(AttributeKey.UserSex))

    fun getUserAvatar(): String? = ValueConverter.asString(getAttribute(AttributeKey.UserAvatar))

    fun getUserGpsState(): Int? = ValueConverter.asInt(getAttribute(AttributeKey.UserGpsState))

    fun getUserGpsRadius(): String? = ValueConverter.asString(getAttribute(AttributeKey.UserGpsRadius))

    fun getPaired(): Boolean = ValueConverter.asBoolean(getAttribute(AttributeKey.Paired))

    // When not paired, a placeholder friend is placed slightly offset from the user.
    fun getFriendLocation(): GeoPoint2? {
        return if (!getPaired()) {
            getUserLocation()?.let { GeoUtil.offset(it, 0.004, 0.002) }
        } else {
            GeoUtil.toGeoPoint(getAttribute(AttributeKey.FriendLocation))
        }
    }

    fun getFriendSex(): Sex? =
        if (!getPaired()) {
            // Unpaired, the placeholder friend takes the sex opposite to the user's.
            SexUtil.opposite(getUserSex())
        } else {
            SexUtil.fromValue(getAttribute(AttributeKey.FriendSex))
        }

    fun getFriendAvatar(): String? {
        return if (!getPaired()) null else ValueConverter.asString(getAttribute(AttributeKey.FriendAvatar))
    }

    fun getFriendBattery(): Int? {
        // Every friend getter below follows the same rule: unpaired means no friend data, except
        // location, sex and last-update text.
        if (!getPaired()) return null
        val battery = ValueConverter.asInt(getAttribute(AttributeKey.FriendBattery))
        // A stored -2 is reported as null, the same as an unpaired or missing battery value.
        return if (battery == -2) null else battery
    }

    fun getFriendState(): String? {
        return if (!getPaired()) null else ValueConverter.asString(getAttribute(AttributeKey.FriendState))
    }

    fun getFriendGpsState(): Int? {
        return if (!getPaired()) null else ValueConverter.asInt(getAttribute(AttributeKey.FriendGpsState))
    }

    fun getFriendGpsRadius(): String? {
        return if (!getPaired()) null else ValueConverter.asString(getAttribute(AttributeKey.FriendGpsRadius))
    }

    fun getFriendLastUpdate(): String {
        return if (!getPaired()) {
            ""
        } else {
            // Never returns null; it is empty when unpaired or when no value is stored.
            ValueConverter.asString(getAttribute(AttributeKey.FriendLastUpdate)).orEmpty()
        }
    }


    /**
     * The route is drawn only when the controller is enabled, no combined marker exists, and the
     * friend is not nearby on screen.
     */
    private fun updateRouteOverlay() {
        if (!enabled) {
            routeOverlay?.removeMarkers()
            routeOverlay = null
            return
        }

        if (togetherMarker != null) return
        if (friendNearby) {
            routeOverlay?.removeMarkers()
            routeOverlay = null
            return
        }

        val userLocation = getUserLocation()
        val friendLocation = getFriendLocation()
        if (userLocation == null || friendLocation == null) {
            // If a location is missing, the markers are removed but the overlay object is kept, so
            // a later call reuses it through the setters below.
            routeOverlay?.removeMarkers()
            return
        }

        // Recomputes friendNearby, which refreshMarkers reads on camera moves to hide or redraw
        // the route.
        updateNearbyFlag()
        if (routeOverlay == null) {
            // Each end takes the drawn marker's point when that marker exists and the raw location
            // otherwise, so the route meets the markers as they are shown.
            routeOverlay = PairMarkers(
                controller.mapView.map,
                controller.getSetting(),
                10,
                resolveLocation(myMarker, userLocation),
                resolveLocation(friendMarker, friendLocation),
                getUserSex(),
                getFriendSex(),
                getPaired()
            )
        }
        routeOverlay?.apply {
            setRightLocation(resolveLocation(friendMarker, friendLocation))
            setSex(getUserSex())
            setRightSex(getFriendSex())
            setPaired(getPaired())
            setLocation(resolveLocation(myMarker, userLocation))
            refreshAll()
        }
    }

    private fun updateTogetherMarker() {
        if (!enabled) {
            clearTogetherMarker()
            return
        }

        // The !! on getFriendLocation below relies on the caller: refreshOverlays reaches this
        // only when both locations were non-null.
        val userLocation = getUserLocation() ?: return

        if (togetherMarker == null) {
            togetherMarker = TogetherMarker(
                controller.mapView.map,
                controller.getSetting(),
                400,
                userLocation,
                getFriendLocation()!!,
                getUserAvatar(),
                getFriendAvatar(),
                getPaired()
            )
        }
        togetherMarker?.apply {
            setLocation(userLocation)
            setFriendLocation(getFriendLocation()!!)
            refreshAll()
        }
    }

    private fun clearTogetherMarker() {
        togetherMarker?.clearAll()
        togetherMarker = null
    }

    private fun updateMyMarker() {
        if (!enabled) {
            myMarker?.removeAll()
            myMarker = null
            return
        }

        val userLocation = getUserLocation()
        if (userLocation == null) {
            myMarker?.removeAll()
            myMarker = null
            return
        }

        // The marker is created once; later calls push the current values through the setters and
        // refresh it in place.
        if (myMarker == null) {
            myMarker = UserMarker(
                controller.map,
                controller.getSetting(),
                false,
                300,
                userLocation,
                getUserSex(),
                getUserAvatar(),
                null,
                null,
                getUserGpsState(),
                getUserGpsRadius(),
                true,
                ""
            )
        }
        myMarker?.apply {
            setAvatar(getUserAvatar())
            setSex(getUserSex())
            setLocation(userLocation)
            setGpsState(getUserGpsState())
            setGpsRadius(getUserGpsRadius())
            refresh()
        }
    }

    private fun updateFriendMarker() {
        if (!enabled) {
            friendMarker?.removeAll()
            friendMarker = null
            return
        }

        val friendLocation = getFriendLocation()
        if (friendLocation == null) {
            friendMarker?.removeAll()
            friendMarker = null
            return
        }

        // The friend marker is created even when unpaired, because getFriendLocation then returns
        // the offset placeholder.
        if (friendMarker == null) {
            friendMarker = UserMarker(
                controller.mapView.map,
                controller.getSetting(),
                true,
                400,
                friendLocation,
                getFriendSex(),
                getFriendAvatar(),
                getFriendBattery(),
                getFriendState(),
                getFriendGpsState(),
                getFriendGpsRadius(),
                getPaired(),
                getFriendLastUpdate()
            )
        }
        friendMarker?.apply {
            setAvatar(getFriendAvatar())
            setSex(getFriendSex())
            setBattery(getFriendBattery())
            setState(getFriendState())
            setGpsState(getFriendGpsState())
            setGpsRadius(getFriendGpsRadius())
            setPaired(getPaired())
            setLocation(friendLocation)
            setStayText(getFriendLastUpdate())
            refresh()
        }
    }

    /**
     * Main redraw entry, run after attribute changes, activation and map readiness; it chooses
     * between the combined marker and separate markers.
     */
    fun refreshOverlays() {
        if (!mapReady) {
            refreshPending = true
            return
        }
        // Nothing is drawn or cleared while the map controller reports it is not in use.
        if (!controller.isUseState()) return
        if (!enabled) {
            clearOverlays()
            clearTogetherMarker()
            // While disabled, one invisible marker at 0,0 plays a single alpha animation; it is
            // removed again once the controller is enabled.
            if (locationMarker == null) {
                locationMarker =
                    controller.map.addMarker(MarkerOptions().icon(blankIcon).position(LatLng(0.0, 0.0)))
                locationMarker?.setAnimation(AlphaAnimation(0f, 0.1f).apply {
                    setDuration(1000)
                    setRepeatCount(1)
                })
                locationMarker?.startAnimation()
            }
            return
        }
        locationMarker?.remove()
        locationMarker = null
        val userLocation = getUserLocation()
        val friendLocation = getFriendLocation()
        // Straight-line metres: for example, paired users 150 m apart get the combined marker,
        // while 250 m apart gives separate markers plus camera bounds.
        val nearby = userLocation != null && friendLocation != null &&
                AMapUtils.calculateLineDistance(
                    GeoUtil.toLatLng(userLocation),
                    GeoUtil.toLatLng(friendLocation)
                ) < 200
        if (getPaired() && nearby) {
            clearOverlays()
            updateTogetherMarker()
        } else {
            clearTogetherMarker()
            updateMyMarker()
            updateFriendMarker()
            updateCameraBounds()
        }
        // Living points are matched only after the marker set for this pass exists, and the route
        // is updated last so it can read the markers' drawn points.
        refreshPoints()
        updateRouteOverlay()
    }

    fun getCameraForMode(mode: String): CameraUpdate? {
        // Enabling runs refreshOverlays first, so the markers read below exist before their
        // positions are used.
        setActive(true)
        return when (mode) {
            "LocateMode.self" -> {
                if (togetherMarker != null) { togetherMarker?.currentPosition()?.let { buildCameraAt(it) } }
                else myMarker?.location?.let { buildCameraAt(GeoUtil.toLatLng(it)) }
            }
            "LocateMode.both" -> {
                if (togetherMarker != null) { togetherMarker?.currentPosition()?.let { buildCameraAt(it) } }
                else {
                    val loc1 = myMarker?.location
                    val loc2 = friendMarker?.location
                    // "LocateMode.both" fits both markers; without the two of them it yields null,
                    // and any other mode centres on the friend or the combined marker.
                    if (loc1 != null && loc2 != null) buildBoundsCamera(loc1, loc2) else null
                }
            }
            else -> when {
                friendMarker != null -> friendMarker?.location?.let { buildCameraAt(GeoUtil.toLatLng(it)) }
                togetherMarker != null -> togetherMarker?.currentPosition()?.let { buildCameraAt(it) }
                else -> null
            }
        }
    }

    fun setMapReady() {
        mapReady = true
        // refreshOverlays will not set refreshPending again now that mapReady is true, so clearing
        // it afterwards is enough.
        if (refreshPending) {
            refreshOverlays()
            refreshPending = false
        }
    }

    fun setAttribute(key: AttributeKey, value: Any?) {
        if (value == null) {
            attributes.remove(key)
        } else {
            attributes[key] = value
        }
    }

    fun getAttribute(key: AttributeKey): Any? {
        return attributes[key]
    }

    private fun clearOverlays() {
        myMarker?.removeAll()
        myMarker = null
        friendMarker?.removeAll()
        friendMarker = null
        routeOverlay?.removeMarkers()
        routeOverlay = null
    }

    fun setActive(active: Boolean) {
        enabled = active
        refreshOverlays()
    }

    /**
     * Integer keys are mapped through AttributeKey.fromValue; all values are applied before a
     * single refresh runs.
     */
    fun putAttributes(map: Map<Int, Any?>?) {
        if (map == null || map.isEmpty()) return
        for ((key, value) in map) {
            setAttribute(AttributeKey.fromValue(key), value)
        }
        if (enabled) {
            refreshOverlays()
            // Unpaired users show no living points, so existing living markers are dropped.
            if (!getPaired() && livingMarkers.isNotEmpty()) {
                setLivingPoints(emptyList(), "")
            }
        }
    }

    // Attaches each user marker to the first living point within mergeDistance metres.
    fun updateLivingMarkers(pointMarkers: List<MarkerListener>?) {
        // Matching visits living points in index order and lets each claim every unclaimed user
        // marker within range. A user marker 50 m from both point 0 and point 1 attaches to point
        // 0 and leaves point 1 unattached; one living point can claim both user markers.
        if (livingMarkers.isNotEmpty()) {
            if (pointMarkers != null && pointMarkers.isNotEmpty()) {
                val usedPoints = mutableSetOf<Int>()
                val usedMarkers = mutableMapOf<Int, Int>()
                for (i in livingMarkers.indices) {
                    for (j in pointMarkers.indices) {
                        if (usedMarkers[j] == null &&
                            AMapUtils.calculateLineDistance(
                                GeoUtil.toLatLng(livingMarkers[i].point()),
                                pointMarkers[j].position
                            ) < mergeDistance
                        ) {
                            usedPoints.add(i)
                            usedMarkers[j] = i
                        }
                    }
                }
                for (i in livingMarkers.indices) {
                    // A living point is attached only if it claimed at least one user marker in
                    // this pass.
                    livingMarkers[i].setAttached(usedPoints.contains(i))
                }
                for (i in pointMarkers.indices) {
                    if (usedMarkers.containsKey(i)) {
                        pointMarkers[i].attach(livingMarkers[usedMarkers[i]!!])
                    } else {
                        // User markers that no living point claimed are told to detach.
                        pointMarkers[i].onRemove()
                    }
                }
                updateRouteOverlay()
            } else {
                applyNoMatch(pointMarkers)
            }
        } else {
            applyNoMatch(pointMarkers)
        }
    }

    /**
     * An unchanged string makes this a no-op; otherwise all living markers are removed and
     * rebuilt, then matched against the current user markers.
     */
    fun setLivingPoints(livingPointList: List<LivingPoint>, livingPointJSONStr: String) {
        if (livingPointJSONStr == livingPointJson) return
        clearLivingPoints()
        livingPointJson = livingPointJSONStr
        for (livingPoint in livingPointList) {
            addLivingPointMarker(livingPoint)
        }
        refreshPoints()
    }

    private fun addLivingPointMarker(livingPoint: LivingPoint) {
        // Each living marker is shown as soon as it is created.
        livingMarkers.add(
            LivingMarker(
                controller.map,
                controller.getSetting(),
                GeoPoint2(
                    livingPoint.getLat(),
                    livingPoint.getLng()
                ), livingPoint.getIcon(), livingPoint.getID()).apply{show()}
        )
    }

    private fun updatePositions() {
        // Cleared first, so while disabled the map stays empty after each camera change.
        positions.clear()
        if (!enabled) return
        if (togetherMarker != null) {
            positions["together"] = togetherMarker?.currentPosition()!!
        } else {
            if (friendMarker != null) {
                positions["friend"] = GeoUtil.toLatLng(friendMarker?.location !!)
            }
            if (myMarker != null) {
                positions["my"] = GeoUtil.toLatLng(myMarker?.location!!)
            }
        }
    }

    // The friend counts as nearby when both points are less than 100dp apart on screen.
    private fun updateNearbyFlag() {
        // A missing location counts as nearby, which keeps the route hidden.
        val friendLocation = getFriendLocation()
        val userLocation = getUserLocation()
        if (friendLocation == null || userLocation == null) {
            friendNearby = true
            return
        }
        // Any failure in projection leaves friendNearby unchanged, and a null projection returns
        // from the method without touching it.
        runCatching {
            val projection = controller.map.projection ?: return
            val mine = projection.toScreenLocation(GeoUtil.toLatLng(userLocation))
            val friend = projection.toScreenLocation(GeoUtil.toLatLng(friendLocation))
            // Pixel distance: a 300 px by 400 px gap gives 500 px, which is not nearby on a screen
            // where 100 dp is 300 px.
            val s =
                sqrt((mine.x - friend.x).toDouble() * (mine.x - friend.x) + (mine.y - friend.y).toDouble() * (mine.y - friend.y))
            friendNearby = abs(s) < DensityUtil.dpToPx(100)
        }
    }

    /**
     * Gathers the markers that living points can attach to: the combined marker alone, or
     * whichever user markers exist.
     */
    private fun refreshPoints() {
        val markers = mutableListOf<MarkerListener>()
        if (togetherMarker != null) {
            markers.add(togetherMarker!!)
        } else {
            myMarker?.let { markers.add(it) }
            friendMarker?.let { markers.add(it) }
        }
        updateLivingMarkers(markers)
    }

    /**
     * Detaches every living point and tells every given user marker to detach.
     */
    private fun applyNoMatch(pointMarkers: List<MarkerListener>?) {
        for (livingMarker in livingMarkers) {
            livingMarker.setAttached(false)
        }
        for (pointMarker in pointMarkers!!) {
            pointMarker.onRemove()
        }
    }

    private fun clearLivingPoints() {
        livingPointJson = ""
        for (marker in livingMarkers) {
            marker.remove()
        }
        livingMarkers.clear()
    }

    private fun updateCameraBounds() {
        // Pan and zoom gestures are allowed only when paired; unpaired, the camera is held on both
        // points.
        val settings = controller.map.uiSettings
        settings.isScrollGesturesEnabled = getPaired()
        settings.isZoomGesturesEnabled = getPaired()
        val userPoint = getUserLocation()?.let { GeoUtil.toLatLng(it) }
        val friendPoint = getFriendLocation()?.let { GeoUtil.toLatLng(it) }
        if (getPaired() || userPoint == null || friendPoint == null) return
        val bounds = LatLngUtils.boundsOf(userPoint, friendPoint)
        // Fits both points into a 500 by 500 pixel area with no padding.
        controller.map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 500, 500, 0))
    }

    override fun onCameraChange(position: CameraPosition) {
        // Removing the pending task before posting collapses a burst of camera changes into one
        // run, 16 ms after the last change.
        handler.removeCallbacks(refreshTask)
        handler.postDelayed(refreshTask, 16)
        updatePositions()
        myMarker?.removeBubble()
        friendMarker?.removeBubble()
        for (livingMarker in livingMarkers) {
            livingMarker.onCameraChange(position)
        }
    }

    // Debounced refresh while the camera is moving.
    private val refreshTask = Runnable {
        refreshMarkers(this)
    }

    /**
     * Runs only the lightweight parts of a refresh: circles, the nearby flag and the route,
     * without rebuilding markers.
     */
    private fun refreshMarkers(controller: LivingMarkerController) {
        if (!controller.enabled) return
        controller.myMarker?.updateCircle()
        controller.friendMarker?.updateCircle()
        controller.updateNearbyFlag()
        if (controller.friendNearby) {
            controller.routeOverlay?.removeMarkers()
        } else {
            controller.routeOverlay?.refreshAll()
        }
    }

    /**
     * Icons are updated only once movement ends, unlike the circles, which update during the
     * movement.
     */
    override fun onCameraChangeFinish(position: CameraPosition) {
        updatePositions()
        myMarker?.updateMarkerIcon()
        friendMarker?.updateMarkerIcon()
    }

    /**
     * Prefers the point where the marker is actually drawn and falls back to the given location.
     */
    private fun resolveLocation(marker: UserMarker?, fallback: GeoPoint2): GeoPoint2 {
        return marker?.marker?.point() ?: fallback
    }

    private fun buildCameraAt(latLng: LatLng): CameraUpdate {
        // Zoom 18 with no tilt and no bearing.
        return CameraUpdateFactory.newCameraPosition(
            CameraPosition(latLng, 18f, 0f, 0f)
        )
    }

    private fun getPassiveLocation(): GeoPoint2? {
        // A failure here, such as a SecurityException when location permission is missing, is
        // swallowed and yields null.
        runCatching {
            val locationManager =
                App.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val lastKnowLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            if (lastKnowLocation != null) {
                Log.e("3dmap", "lastKnowLocation:$lastKnowLocation")
                return GeoPoint2(lastKnowLocation.latitude, lastKnowLocation.longitude)
            }
        }
        return null
    }

    private fun buildBoundsCamera(first: GeoPoint2, second: GeoPoint2): CameraUpdate {
        val app = App.app
        val horizontalPadding = (app.resources.displayMetrics.widthPixels * 0.2).toInt()
        val verticalPadding = (app.resources.displayMetrics.heightPixels * 0.2).toInt()
        // Padding is 20% of the smaller screen side: a 1080 by 2340 screen gives 216 and 468, so
        // 216 is used.
        val padding = min(horizontalPadding, verticalPadding)
        val bounds = LatLngUtils.boundsOf(
            GeoUtil.toLatLng(first),
            GeoUtil.toLatLng(second)
        )
        return CameraUpdateFactory.newLatLngBounds(bounds, padding)
    }
}
