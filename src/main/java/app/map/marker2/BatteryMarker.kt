/*
 * Shows a battery label at its own location, or at a linked LivingPointMarker's location when one
 * is set. A level of -1 means charging: the charge icon is shown and the text reads "充电中" instead
 * of a percentage. The level and the attachment are saved by onPrepareState and compared by
 * needsIconUpdate to decide on a rebuild.
 */
package app.map.marker2

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isInvisible
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import map.MapLocation
import map.toLatLng
import marker.ViewMarker
import resource.MuaResource
import top.brimetor.map.amap.R
import top.brimetor.map.amap.marker.views.BatteryView

/**
 * 当前位置的电量
 */
class BatteryMarker(map: AMap, muaResource: MuaResource, location: MapLocation, var batteryLevel: Int) :
    ViewMarker(map, muaResource, location) {

    var linkedMarker: LivingPointMarker? = null // 关联的marker

    override fun getLayoutId(): Int = R.layout.d

    override fun onPrepareState(savedStateInstance: Bundle) {
        savedStateInstance.putInt("battery", batteryLevel)
        saveAttachment(savedStateInstance, linkedMarker)
    }


    override fun bindView(view: View) {
        view.findViewWithTag<BatteryView>("battery_level").let {
            it.setLevel(batteryLevel)
        }
        view.findViewWithTag<View>("battery_charge").isInvisible = batteryLevel != -1
        view.findViewWithTag<TextView>("battery_text").text =
            if (batteryLevel == -1) "充电中" else "$batteryLevel%"
        // The anchor depends on the link. Unlinked, it is top-centre (0.5, 0); linked, it is (0.5,
        // 0.8), so most of the icon sits above the shared point.
        marker?.let {
            if (linkedMarker == null) {
                it.options.anchor(.5f, 0f)
            } else {
                it.options.anchor(.5f, .8f)
            }
        }
        applyAttachPadding(view, linkedMarker, getDefaultPadding())
    }

    override fun needsIconUpdate(bundle: Bundle?): Boolean {
        bundle ?: return true
        return batteryLevel != bundle.getInt("battery")
                || !isAttached(bundle, linkedMarker)
    }

    override fun getDisplayLocation(): LatLng = linkedMarker?.let { it.location.toLatLng() }
        ?: kotlin.run {
            location.toLatLng()
        }

    /**
     * The starting anchor matches the unlinked case in bindView.
     */
    override fun createOptions(): MarkerOptions {
        return super.createOptions().apply {
            anchor(.5f, 0f)
        }
    }
}
