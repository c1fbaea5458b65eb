/*
 * Places an AMap marker with a custom animated info window, and the adapter registers itself as
 * the map's info window adapter. The marker sits at the attached LivingPointMarker's location when
 * one is set, otherwise at MarkerIcons.midpoint of the two locations. updateOverlay creates the
 * marker and opens its window on the first call; later calls go through onUpdate, which
 * repositions the marker and compares the saved state bundle with the current values. The window
 * view is inflated once, cached and reused.
 */
package map2

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import app.map.marker2.LivingPointMarker
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import map.MapLocation
import map.toLatLng
import mapimage.BitmapUtils
import mapimage.MarkerIcons
import marker.ViewMarker
import resource.MuaResource
import top.brimetor.map.amap.R

class LocationInfoWindowAdapter(map: AMap, muaResource: MuaResource, location: MapLocation, var friendLocation: MapLocation) :
    ViewMarker(map, muaResource, location), AMap.InfoWindowAdapter {

    init {
        // Registered on construction, so the map asks this object for the info window view.
        map.setInfoWindowAdapter(this)
    }

    override fun onUpdate(marker: Marker?) {
        marker?.let {
            marker.`object` = state
            marker.position = getDisplayLocation()
            // The bundle read back is the state that the previous onPrepareState filled, so the
            // comparison is against the last saved values.
            val b = marker.`object` as Bundle
            if (needsIconUpdate(b)) {
                refreshInfoWindowOffset()
            }
            // Saves the current values so the next update compares against them.
            onPrepareState(state,)
        }
    }

    override fun onPrepareState(savedStateInstance: Bundle) {
        // Locations are stored and compared as LatLng.toString() text, not numerically.
        savedStateInstance.putString("location", location.toLatLng().toString())
        savedStateInstance.putString("friendLocation", friendLocation.toLatLng().toString())
        saveAttachment(savedStateInstance, data)
    }

    private fun applyInfoWindowOffset(optionsToSet: MarkerOptions) {
        // The window is offset 50 dp when a LivingPointMarker is attached and 80 dp otherwise.
        val offsetY = if (data != null) {
            50
        } else {
            80
        }
        optionsToSet.setInfoWindowOffset(0, BitmapUtils.dpIntToPxInt(offsetY))
    }

    private var data: LivingPointMarker? = null

    fun setData(data: LivingPointMarker?) {
        this.data = data
    }

    fun refreshInfoWindowOffset() {
        marker?.let { marker ->
            applyInfoWindowOffset(marker.options)
        }
    }

    override fun updateOverlay() {
        if (marker == null) {
            // On the first call the marker is created with an empty title and its window is
            // opened, which makes the map call getInfoWindow.
            createOverlay()
            (marker as Marker).setTitle("")
            (marker as Marker).showInfoWindow()
        } else {
            onUpdate(marker)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.b
    }

    private var infoWindowView: View? = null

    override fun getInfoWindow(marker: Marker?): View {
        // Returns the cached view, so the inflation and animation start below happen at most once
        // per adapter.
        infoWindowView?.let { return it } ?: run {
            val v = View.inflate(context, R.layout.b, null)
            Log.i("InfoWindowView", "init new info window $v")
            v.setBackgroundResource(R.drawable.P)
            infoWindowView = v
            // Throws if the layout lacks this ImageView or if its drawable is not an
            // AnimationDrawable.
            val animation = v.findViewById<ImageView>(R.id.b)!!.drawable as AnimationDrawable
            if (!animation.isRunning) {
                Log.i("InfoWindowView", "start together anim drawable")
                animation.start()
            }
            // Makes the marker ignore taps while the window is shown.
            marker?.isClickable = false
            bindView(v)
            return v
        }
    }

    override fun bindView(view: View) {

    }

    override fun getInfoContents(marker: Marker?): View? {
        return null
    }

    override fun getDisplayLocation(): LatLng {
        return data?.location?.toLatLng() ?: MarkerIcons.midpoint(location.toLatLng(), friendLocation.toLatLng())
    }

    override fun needsIconUpdate(b: Bundle?): Boolean {
        // An update is needed when there is no bundle, when either stored location string differs
        // from the current one, or when isAttached reports that the bundle does not match data.
        return b == null || location.toLatLng().toString() != b.getString("location") ||
            friendLocation.toLatLng().toString() != b.getString("friendLocation") || !isAttached(b, data)
    }

    override fun refresh() {

    }

    override fun createOptions(): MarkerOptions {
        onPrepareState(state)
        val optionsToSet = MarkerOptions()
        optionsToSet.position(getDisplayLocation())
        // Centers the icon horizontally, with its top edge at the position.
        optionsToSet.anchor(0.5f, 0.0f)
        applyInfoWindowOffset(optionsToSet)
        optionsToSet.icon(BitmapDescriptorFactory.fromResource(R.drawable.Q0))
        optionsToSet.zIndex(zIndex.toFloat())
        return optionsToSet
    }
}
