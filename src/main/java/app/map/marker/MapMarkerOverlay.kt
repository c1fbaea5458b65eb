/*
 * Places one map marker at a LivingMarker's location when one is set, and otherwise halfway
 * between the own and the friend location. The marker uses a single cached info window view. The
 * marker's object holds a Bundle of the last rendered locations. refreshMarker() moves the marker,
 * recomputes the info window offset when that Bundle no longer matches, and then saves the current
 * values. setCustomPosition() and setFriendLocation() only change fields, so a later
 * refreshMarker() or showInfoWindow2() is needed before the map shows them.
 */
package app.map.marker

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import app.map.marker2.LivingMarker
import base.BaseMarkerOverlay
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import geo.DensityUtil
import geo.LatLngUtils
import map.amap.MapLayouts
import map.amap.MapResources
import map.amap.TrackStatus
import model.GeoPoint2
import model.GeoUtil
import resource.MapStyle

internal class MapMarkerOverlay(
    map: AMap,
    muaResource: MapStyle,
    location: GeoPoint2,
    private var friendLocation : GeoPoint2,
) : BaseMarkerOverlay(map, muaResource, location), AMap.InfoWindowAdapter {

    private var infoWindowView: View? = null
    private var customPosition: LivingMarker? = null

    init {
        // Setting the adapter in init makes this overlay build the info window for every marker on
        // this map, not only its own.
        map.setInfoWindowAdapter(this)
    }

    fun applyInfoWindowOffset(options: MarkerOptions) {
        // The offset depends only on whether a custom position is set: -5 with one, 80 without,
        // each passed through DensityUtil.dp.
        val y = DensityUtil.dp(if (customPosition != null) -5 else 80)
        options.setInfoWindowOffset(0, y)
    }

    fun setCustomPosition(markerHolder: LivingMarker?) {
        customPosition = markerHolder
    }

    fun updateInfoWindowOffset() {
        val marker = marker ?: return
        // The marker's current options are read back, changed and reapplied, because that is how
        // the new offset reaches an existing marker.
        val options = marker.options
        applyInfoWindowOffset(options)
        marker.setMarkerOptions(options)
    }

    fun setFriendLocation(location: GeoPoint2) {
        friendLocation = location
    }

    /**
     * The first call creates the marker and opens its window; later calls only update position,
     * offset and saved state.
     */
    override fun showInfoWindow2() {
        if (marker == null) {
            createMarker()
            marker!!.title = ""
            marker!!.showInfoWindow()
        } else {
            // if marker is already drawn, update its position
            refreshMarker(marker)
        }
    }

    override fun getInfoContents(windowMarker: Marker?): View? {
        return null
    }

    override fun getInfoWindow(windowMarker: Marker?): View {
        // The view is cached and is reused for each window
        return infoWindowView ?: inflateInfoWindowView(windowMarker)
    }

    override fun getLayoutId(): Int {
        return MapLayouts.infoWindow
    }

    private fun inflateInfoWindowView(windowMarker: Marker?): View {
        val view = View.inflate(context, MapLayouts.infoWindow, null)
        Log.e("InfoWindowView", "init new info window $view")
        view.setBackgroundResource(MapResources.infoWindowBackground)
        infoWindowView = view
        // The spinner's drawable must be an AnimationDrawable. It is started once here, and the
        // view is cached, so later windows never start it again.
        val spinner = view.findViewById<ImageView>(TrackStatus.togetherAnimation)
        val animation = spinner.drawable as AnimationDrawable
        if (!animation.isRunning) {
            Log.e("InfoWindowView", "start together anim drawable")
            animation.start()
        }
        windowMarker?.isClickable = false
        onInfoWindowInflated(view)
        return view
    }

    override fun onInfoWindowInflated(view: View) {

    }

    override fun getPosition(): LatLng {
        val custom = customPosition
        // With no custom position, moving either location moves the marker to the new midpoint.
        return if (custom != null) {
            GeoUtil.toLatLng(custom.location)
        } else {
            LatLngUtils.midpoint(
                GeoUtil.toLatLng(location),
                GeoUtil.toLatLng(friendLocation)
            )
        }
    }

    override fun isStateChanged(state: Bundle?): Boolean {
        // Locations are compared as LatLng.toString() strings, so any change in the printed digits
        // counts. A null state always counts as changed.
        return state == null
            || GeoUtil.toLatLng(location).toString() != state.getString("location")
            || GeoUtil.toLatLng(friendLocation).toString() != state.getString("friendLocation")
            || !stateStore.matches(state, customPosition)
    }

    override fun refreshMarker(marker:Marker?) {
        marker ?: return

        // The object is set to savedState and read straight back, so isStateChanged compares
        // against what the last saveState wrote. Saving last lets the next refresh see these
        // values.
        marker.`object` = savedState
        marker.position = getPosition()
        val state = marker.`object` as Bundle

        if (isStateChanged(state)) {
            updateInfoWindowOffset()
        }

        saveState(savedState)
    }

    override fun saveState(savedStateInstance: Bundle) {
        savedStateInstance.run {
            // These keys must match the ones isStateChanged reads, or every refresh would count as
            // changed.
            putString("location", GeoUtil.toLatLng(location).toString())
            putString("friendLocation", GeoUtil.toLatLng(friendLocation).toString())
            stateStore.save(
                savedStateInstance,
                customPosition
            )
        }
    }

    override fun createMarkerOptions(): MarkerOptions {
        // State is saved before the options are built, so the first refresh only reports a change
        // if something moved after creation.
        saveState(savedState)
        val position = getPosition()
        val options = MarkerOptions()
        options.position(position)
        // Anchor (0.5, 0) puts the middle of the icon's top edge on the position.
        options.anchor(0.5.toFloat(), 0f)
        applyInfoWindowOffset(options)
        options.icon(BitmapDescriptorFactory.fromResource(MapResources.markerIcon))
        options.zIndex(zIndex)
        return options
    }

    override fun clearState() {

    }
}
