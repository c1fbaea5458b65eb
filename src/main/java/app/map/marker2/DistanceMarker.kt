/*
 * Draws a flat label at the midpoint between location and rightLocation, on a gradient coloured by
 * both genders. The label shows the distance between the two points, or "未匹配" when they are not
 * matched. createOptions and onUpdate rotate it along the bearing between the two points. The
 * formatted distance and the gender pair are saved and compared to decide when the view must be
 * rebuilt.
 */
package app.map.marker2

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import map.Gender
import map.MapLocation
import map.bearing
import map.distanceMeters
import map.midpoint
import marker.ViewMarker
import mapimage.BitmapUtils
import resource.MuaResource
import top.brimetor.map.amap.R

class DistanceMarker(
    map: AMap,
    muaResource: MuaResource,
    location: MapLocation,
    var leftSex: Gender,
    var rightSex: Gender,
    var matched: Boolean,
    var rightLocation: MapLocation
) : ViewMarker(map, muaResource, location) {

    private var flipped = true

    /**
     * Only distances strictly above 1000 switch to KM, so exactly 1000 is still shown in metres.
     */
    fun formatDistance() = (if (!matched) "未匹配" else {
        val distance = location.distanceMeters(rightLocation)
        if (distance > 1000) {
            (distance / 1000).toString() + "KM"
        } else {
            distance.toString() + "M"
        }
    })


    override fun onPrepareState(savedStateInstance: Bundle) {
        savedStateInstance.putString("distance", formatDistance())
        savedStateInstance.putString("sex", "${leftSex.flag}=${rightSex.flag}")
    }

    override fun onUpdate(marker: Marker?) {
        super.onUpdate(marker)
        marker?.apply {
            var bearing = location.bearing(rightLocation)
            // Bearings in (-90, 0) are shifted by 360, so -45 becomes 315. Bearings at or below
            // -90 get another 180, so -135 becomes 405, which turns the label half round.
            // Non-negative bearings stay unchanged.
            if (bearing < 0 && bearing > -90f) {
                bearing += 360f
            } else if (bearing < 0) {
                bearing = bearing + 360f + 180f
            }
            setRotateAngle(bearing)
        }
    }


    private var colors: IntArray? = muaResource.gradientColors()

    override fun bindView(view: View) {
        colors?.let { colors ->
            val bearing = location.bearing(rightLocation)
            // This uses the same split as the rotation. Bearings in (-90, 0) or non-negative run
            // the gradient left to right, and those at or below -90 run it right to left, matching
            // the half turn.
            val leftToRight = bearing < 0 && bearing > -90f || bearing >= 0
            view.findViewWithTag<TextView>("distance_text").text = formatDistance()
            view.findViewWithTag<View>("distance_bg").let {
                val gradient = GradientDrawable(
                    if (leftToRight) GradientDrawable.Orientation.LEFT_RIGHT else GradientDrawable.Orientation.RIGHT_LEFT,
                    intArrayOf(colors[leftSex.flag], colors[2], colors[rightSex.flag])
                )
                gradient.cornerRadius = BitmapUtils.dpIntToPx(13)
                it.background = gradient
            }
        }
    }


    override fun getLayoutId(): Int = R.layout.e

    override fun getDisplayLocation(): LatLng = location.midpoint(rightLocation)

    override fun needsIconUpdate(bundle: Bundle?): Boolean {
        bundle ?: return true
        return "${leftSex.flag}=${rightSex.flag}" != bundle.getString("sex")
                || formatDistance() != bundle.getString("distance")
    }

    override fun createOptions(): MarkerOptions {
        return super.createOptions().apply {
            val midpoint = location.midpoint(rightLocation)
            position(midpoint)
            var bearing = location.bearing(rightLocation)
            if (bearing < 0 && bearing > -90f) {
                flipped = true
                bearing += 360f
            } else if (bearing < 0) {
                flipped = false
                bearing = bearing + 360f + 180f
            } else {
                flipped = true
            }
            rotateAngle(bearing)
            anchor(.5f, .5f)
            setFlat(true)
        }
    }
}
