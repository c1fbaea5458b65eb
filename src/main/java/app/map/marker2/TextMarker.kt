/*
 * Shows a text label at its location, or at a linked LivingPointMarker's location, with a
 * configurable layout and anchor. The horizontal and vertical offsets become margins on the text
 * view. The text, xOffset and attachment are saved and compared to decide on a rebuild.
 */
package app.map.marker2

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import kotlin.math.abs
import map.MapLocation
import map.toLatLng
import marker.ViewMarker
import mapimage.BitmapUtils
import resource.MuaResource
import top.brimetor.map.amap.R

class TextMarker(
    map: AMap,
    muaResource: MuaResource,
    location: MapLocation,
    var text: String,
    var xOffset: Int,
    var yOffset: Int = -10,
    var anchorX: Float = 1f,
    var anchorY: Float = 1f,
    private val layoutId: Int= R.layout.k
) : ViewMarker(map, muaResource, location) {

    var linkedMarker: LivingPointMarker? = null // 关联的marker

    override fun getLayoutId(): Int = layoutId

    override fun onPrepareState(savedStateInstance: Bundle) {
        savedStateInstance.putString("text", text)
        savedStateInstance.putInt("xOffset", xOffset)
        saveAttachment(savedStateInstance, linkedMarker)
    }

    override fun needsIconUpdate(bundle: Bundle?): Boolean {
        bundle ?: return true
        // yOffset, the anchors and layoutId are not saved, so changing only them does not by
        // itself report a need for an update.
        return xOffset != bundle.getInt("xOffset")
                || text != bundle.getString("text")
                || !isAttached(bundle, linkedMarker)
    }


    override fun bindView(view: View) {
        view.findViewWithTag<TextView>("text").let {
            it.text = text
            (it.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // xOffset is applied as raw pixels, while yOffset is converted from dp. For
                // example, xOffset -12 sets rightMargin to 12 and leftMargin to 0. A zero offset
                // leaves the existing margins untouched.
                if (xOffset < 0) {
                    rightMargin = abs(xOffset)
                    leftMargin = 0
                } else if (xOffset > 0) {
                    leftMargin = abs(xOffset)
                    rightMargin = 0
                }
                if (yOffset > 0) {
                    bottomMargin = BitmapUtils.dpIntToPxInt(yOffset)
                } else if (yOffset < 0) {
                    topMargin = BitmapUtils.dpIntToPxInt(abs(yOffset))
                }
            }
        }
        // This uses a fixed attach padding of 50 instead of getDefaultPadding().
        applyAttachPadding(view, linkedMarker, 50)

    }


    override fun getDisplayLocation(): LatLng = linkedMarker?.let { it.location.toLatLng() } ?: kotlin.run {
        location.toLatLng()
    }

    override fun createOptions(): MarkerOptions {
        return super.createOptions().anchor(anchorX, anchorY)
    }
}
