/*
 * Renders a track point as a view-based marker with a title and up to three hint lines, anchored
 * at its bottom center so the view sits above the point. Text sizes and colors come from the
 * TrackStyle chosen by type. The saved title, hint1 and hint2 decide whether the icon is redrawn.
 */
package app.map.overlay

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import resource.MuaResource
import map.MapLocation
import map.toLatLng
import marker.ViewMarker
import overlay.PointType
import top.brimetor.map.amap.R
import android.widget.TextView

class TrackMarker(
    map: AMap,
    muaResource: MuaResource,
    location: MapLocation,
    var title: String?,
    var hint1: String?,
    var hint2: String?,
    var hint3: String?,
    var type: Int
) :
    ViewMarker(map, muaResource, location) {
    /**
     * hint3 and type are not saved, so changing only those leaves needsIconUpdate false.
     */
    override fun onPrepareState(savedStateInstance: Bundle) {
        savedStateInstance.putString("title", title)
        savedStateInstance.putString("hint1", hint1)
        savedStateInstance.putString("hint2", hint2)
    }

    /**
     * A null string hides the view. Otherwise the text is shown, and size (in sp) and color are
     * applied only when given, so a null keeps the layout's own values.
     */
    fun bindText(
        view: View,
        tag: String,
        string: String?,
        textSize: Int? = null,
        textColor: Int? = null
    ) {
        val v = view.findViewWithTag<TextView>(tag)
        if (string == null) {
            v.visibility = View.GONE
        } else {
            v.text = string
            v.visibility = View.VISIBLE
            if (textSize != null) {
                v.textSize = textSize.toFloat()
            }
            if (textColor != null) {
                v.setTextColor(textColor)
            }
        }
    }

    override fun bindView(view: View) {
        // Any unmatched type gives a null style, so all three labels keep their layout defaults.
        val style = when (type) {
            PointType.Track.type -> {
                TrackStyle.TRACK_TRACK
            }
            PointType.Stay.type -> {
                TrackStyle.TRACK_STAY
            }
            else -> null
        }
        bindText(view, "text_view_hint1", hint1, style?.hint1Size, style?.hint1Color)
        bindText(view, "text_view_hint2", hint2, style?.hint2Size, style?.hint2Color)
        bindText(view, "text_view_title", title, style?.titleSize, style?.titleColor)
        bindText(view, "text_view_hint3", hint3)
        // The hint3 row is toggled separately because bindText only hides the text view itself.
        if (hint3 == null) {
            view.findViewWithTag<LinearLayout>("linearlayout_hint_3").visibility = View.GONE
        } else {
            view.findViewWithTag<LinearLayout>("linearlayout_hint_3").visibility = View.VISIBLE
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.marker_track
    }

    override fun getDisplayLocation(): LatLng {
        return location.toLatLng()
    }

    override fun needsIconUpdate(state: Bundle?): Boolean {
        return state == null || title != state.getString("title") ||
                hint1 != state.getString("hint1") || hint2 != state.getString("hint2")
    }

    override fun createOptions(): MarkerOptions {
        return super.createOptions().apply {
            anchor(0.5f, 1f)
            zIndex(200f)
        }
    }
}
