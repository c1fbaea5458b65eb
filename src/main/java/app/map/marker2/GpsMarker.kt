/*
 * Shows the own-position marker at its location, or at a linked LivingPointMarker's location,
 * anchored at the icon's bottom-left corner. bindView picks the image from gpsState and
 * powerSaveMode and applies fixed margins. onPrepareState saves the state, friend flag, power-save
 * flag and attachment. needsIconUpdate rebuilds when the state, power-save mode or attachment
 * changed.
 */
package app.map.marker2

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import map.MapLocation
import map.toLatLng
import marker.ViewMarker
import mapimage.BitmapUtils
import resource.MuaResource
import top.brimetor.map.amap.R

/**
 * 我的位置点
 */
class GpsMarker(
    map: AMap,
    muaResource: MuaResource,
    location: MapLocation,
    var gpsState: Int?,
    val friend: Boolean,
    var powerSaveMode: Boolean
) : ViewMarker(map, muaResource, location) {

    var linkedMarker: LivingPointMarker? = null // 关联的marker


    override fun onPrepareState(savedStateInstance: Bundle) {
        savedStateInstance.putString("type", "gps")
        // A null gpsState is saved as -1.
        savedStateInstance.putInt("state", gpsState ?: -1)
        savedStateInstance.putBoolean("friend", friend)
        savedStateInstance.putBoolean("friendPowerSaveMode", powerSaveMode)
        saveAttachment(savedStateInstance, linkedMarker)
    }

    override fun getLayoutId(): Int = R.layout.a


    override fun bindView(view: View) {
        view.findViewWithTag<ImageView>("image").let {
            // A null gpsState counts as not 2 and shows L0. State 2 shows O0 in power-save mode and
            // no image otherwise.
            if (gpsState != 2) {
                it.setImageResource(R.drawable.L0)
            } else if (gpsState == 2 && powerSaveMode) {
                it.setImageResource(R.drawable.O0)
            } else {
                it.setImageDrawable(null)
            }
            (it.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // The image is offset 18 dp from the left and 3 dp from the bottom, converted to
                // pixels.
                leftMargin = BitmapUtils.dpIntToPxInt(18)
                bottomMargin = BitmapUtils.dpIntToPxInt(3)
            }
        }

        applyAttachPadding(view, linkedMarker, getDefaultPadding())
    }

    override fun getDisplayLocation(): LatLng = linkedMarker?.let { it.location.toLatLng() } ?: kotlin.run {
        location.toLatLng()
    }

    override fun needsIconUpdate(bundle: Bundle?): Boolean {
        bundle ?: return true
        // gpsState is nullable but the saved value is an Int, so a null state never equals the
        // stored -1 and always requests a rebuild. The friend flag is saved but not compared.
        return gpsState != bundle.getInt("state")
                || !isAttached(bundle, linkedMarker)
                || powerSaveMode != bundle.getBoolean("friendPowerSaveMode")
    }

    override fun createOptions(): MarkerOptions {
        return super.createOptions().anchor(.0f, 1f)
    }


}
