/*
 * Shows a numbered stay point as a view-based marker centered on its location, labelled index + 1,
 * so index 0 displays as 1. onPrepareState records a type tag and the index. needsIconUpdate
 * redraws when there is no state or the stored index differs. On creation, the inherited state is
 * also attached as the marker's object.
 */
package app.map.overlay

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import resource.MuaResource
import map.MapLocation
import map.toLatLng
import marker.ViewMarker
import top.brimetor.map.amap.R

class StayPointMarker(map: AMap, muaResource: MuaResource, location: MapLocation, val index: Int) :
    ViewMarker(map, muaResource, location) {
    override fun onCreated(marker: Marker?) {
        super.onCreated(marker)
        marker?.setObject(state)
    }
    override fun onPrepareState(savedStateInstance: Bundle) {
        savedStateInstance.putString("type", "track_stay_point")
        savedStateInstance.putInt("index", index)
    }

    override fun bindView(view: View) {
        view.findViewWithTag<TextView>("text_view_track_stay_point_index").text = (index + 1).toString()
    }

    override fun getLayoutId(): Int {
        return R.layout.marker_track_stay_point
    }

    override fun getDisplayLocation(): LatLng {
        return location.toLatLng()
    }

    override fun needsIconUpdate(state: Bundle?): Boolean {
        return state == null || index != state.getInt("index")
    }

    override fun createOptions(): MarkerOptions {
        return super.createOptions().apply {
            // Anchoring at the view's center places the number label directly over the point.
            anchor(0.5f, 0.5f)
            zIndex(100.0f)
        }
    }
}
