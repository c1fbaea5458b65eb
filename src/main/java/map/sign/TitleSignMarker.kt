/*
 * Draws a map marker from a layout holding one title text, anchored at its bottom centre on the
 * location. The title is written into the state bundle and later compared with it to decide
 * whether the marker icon must be rebuilt.
 */
package map.sign

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import map.MapLocation
import map.toLatLng
import marker.ViewMarker
import resource.MuaResource
import top.brimetor.map.amap.R

class TitleSignMarker(map: AMap, muaResource: MuaResource, location: MapLocation, private var title: String?) :
    ViewMarker(map, muaResource, location) {

    override fun onPrepareState(bundle: Bundle) {
        bundle.putString("title", title)
    }

    fun bindTextByTag(view: View, tag: String, text: String?) {
        val t = view.findViewWithTag<TextView>(tag)
        // A null title hides the text with GONE so it takes no space; otherwise the text is set
        // and shown.
        if (text == null) {
            t.visibility = View.GONE
            return
        }
        t.text = text
        t.visibility = View.VISIBLE
    }

    override fun bindView(view: View) {
        bindTextByTag(view, "text_view_title", title)
    }

    override fun getLayoutId(): Int {
        return R.layout.f
    }


    override fun getDisplayLocation(): LatLng {
        return location.toLatLng()
    }


    override fun createOptions(): MarkerOptions {
        // anchor(0.5, 1) puts the view's bottom centre on the point; zIndex 200 draws it above
        // overlays with a lower z.
        return super.createOptions().anchor(0.5f, 1f).zIndex(200f)
    }

    override fun needsIconUpdate(bundle: Bundle?): Boolean {
        // True when there is no earlier state or the title differs, for example stored "A" against
        // current "B".
        return bundle == null || title != bundle.getString("title")
    }

}
