/*
 * Draws a map marker with a GPS icon that follows an attached LivingMarker's location when one is
 * set. saveState writes the state to a Bundle and isStateChanged compares against it, so the saved
 * keys and the compared values must stay in step. bindView fills the marker_gps layout that
 * getViewType returns.
 */
package app.map.marker2

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import base.BaseMarker
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import geo.DensityUtil
import map.amap.R
import model.GeoPoint2
import model.GeoUtil
import resource.MapStyle

class GpsStateMarker(
    map: AMap, muaResource: MapStyle, location: GeoPoint2,
    var gpsState: Int?, val isFriend: Boolean
) : BaseMarker(map, muaResource, location) {
    var attachment: LivingMarker? = null
    override fun saveState(savedState: Bundle) {
        //保存状态
        savedState.putString("type", "gps")
        // A null state is stored as -1 because Bundle.putInt needs a non-null Int.
        savedState.putInt("state", gpsState ?: -1)
        savedState.putBoolean("friend", isFriend)
        helper.saveAttachment(savedState,attachment)
    }


    override fun bindView(view: View) {
        //渲染GPS信息

        val image = view.findViewWithTag<ImageView>("image")
        // Only state 2 clears the image; null or any other value, such as 0 or -1, shows ic_gps.
        if (gpsState == null || gpsState != 2) {
            image.setImageResource(R.drawable.ic_gps)
        } else {
            image.setImageDrawable(null)
        }
        (image.layoutParams as ViewGroup.MarginLayoutParams).apply {
            leftMargin = DensityUtil.dp(18)
            bottomMargin = DensityUtil.dp(3)
        }


        helper. bindAttachment(view, attachment,helper.defaultOffset())
    }

    override fun getViewType(): Int {
        return R.layout.marker_gps
    }

    override fun computePosition(): LatLng {
        // When an attachment exists, its location is used instead of this marker's own.
        return  attachment?.let {
            GeoUtil.toLatLng(it.location())
        } ?: GeoUtil.toLatLng(location())
    }

    override fun isStateChanged(savedState: Bundle?): Boolean {
        return savedState == null
                || gpsState != savedState.getInt("state")
                || !helper.isAttachmentSame(savedState,attachment)
    }

    override fun onCreateMarkOption(): MarkerOptions {
        // Anchor (0, 1) pins the view's bottom-left corner to the computed position.
        val options = super.onCreateMarkOption()
            .anchor(0f, 1f)
        return options
    }

}
