/*
 * Shows an avatar image with a border on the map, drawn from a layout whose tagged views bindView
 * fills. The point comes from friendData when it is set; otherwise it comes from
 * LatLngUtils.between applied to location and friendLocation. saveState writes the shown values to
 * a Bundle, and isStateChanged compares against that Bundle to decide on a redraw. Without
 * friendData the marker sways and grows slightly. The sway direction and anchor corner are
 * mirrored between self and friend markers.
 */
package app.marker

import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import app.map.marker2.LivingMarker
import base.FriendMarkerBase
import base.MarkerImages
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.animation.Animation
import com.amap.api.maps.model.animation.AnimationSet
import com.amap.api.maps.model.animation.RotateAnimation
import com.amap.api.maps.model.animation.ScaleAnimation
import geo.LatLngUtils
import map.amap.MapLayouts
import map.amap.MapResources
import model.GeoPoint2
import model.GeoUtil
import resource.MapStyle

class AvatarMarker(
        map: AMap,
        muaResource: MapStyle,
        location: GeoPoint2,
        friendLocation: GeoPoint2,
        self: Boolean,
        avatar: String?,
        paired: Boolean = false,
        state: String = ""
) : FriendMarkerBase(map, muaResource, location) {

    var friendLocation: GeoPoint2 = friendLocation

    private var state = state
    private var self = self
    var avatar: String? = avatar
    private var paired = paired
    var friendData: LivingMarker? = null

    override fun getLayoutId(): Int {

        return MapLayouts.avatarMarker
    }

    override fun computePosition(): LatLng? {
        return if (friendData != null) GeoUtil.toLatLng(friendData!!.location) else LatLngUtils.between(GeoUtil.toLatLng(location), GeoUtil.toLatLng(friendLocation))
    }




    override fun bindView(view: View) {

       // The layout must hold ImageViews tagged "border" and "avatar". The self flag picks which
       // border drawable is used.
       view.findViewWithTag<ImageView>("border").setImageResource(if (self) MapResources.avatarBorderSelf else MapResources.avatarBorderFriend)

       val icon = view.findViewWithTag<ImageView>("avatar")

       // A null avatar is passed on as an empty string.
       MarkerImages.loadImageAsync(this, avatar ?: "", icon, AvatarImageConfigurer)

       FriendMarkerBase.bindView(view, friendData, FriendMarkerBase.defaultOffset())

    }

    override fun saveState(savedStateInstance: Bundle) {
        savedStateInstance.putString("avatar", avatar)
        savedStateInstance.putString("type", "avatar")
        savedStateInstance.putBoolean("paired", paired)
        // This is stored as the inverse of self, under the key "friend".
        savedStateInstance.putBoolean("friend", !self)
        savedStateInstance.putString("state", state)
        FriendMarkerBase.saveState(savedStateInstance, friendData)
    }

    override fun isStateChanged(savedStateInstance: Bundle?): Boolean {
        // Only the avatar and the FriendMarkerBase check are compared. paired, self and state are
        // saved but not compared.
        return savedStateInstance == null || avatar != savedStateInstance.getString("avatar")
                || !FriendMarkerBase.isChanged(savedStateInstance, friendData)
    }

    override fun animateMarker(marker: Marker?) {
        super.animateMarker(marker)
        // Self markers turn from 360 to 336 degrees and others from 0 to 24. Both swing 24
        // degrees, but in opposite directions.
        val startAngle = if (self) 360f else 0f
        val endAngle = if (self) 360 - 24f else 24f
        if (friendData == null) {

            marker?.let {
                val rotateAnimation: Animation = RotateAnimation(startAngle, endAngle)
                rotateAnimation.repeatCount = Animation.INFINITE
                rotateAnimation.repeatMode = Animation.REVERSE

                // The marker grows to 105 percent on both axes, and REVERSE brings it back down.
                val scaleAnimation: Animation = ScaleAnimation(1F, 1.05F, 1F, 1.05F)
                scaleAnimation.repeatCount = Animation.INFINITE
                scaleAnimation.repeatMode = Animation.REVERSE

                val animationSet = AnimationSet(true)
                animationSet.addAnimation(scaleAnimation)
                animationSet.addAnimation(rotateAnimation)
                animationSet.interpolator = LinearInterpolator()
                // The duration is set on the AnimationSet, so the rotation and the scale share the
                // 800 ms length.
                animationSet.duration = 800L

                it.setAnimation(animationSet)
                it.startAnimation()
            }

        }
    }

    override fun createMarkerOptions(): MarkerOptions {
        return super.createMarkerOptions().apply {
            // A bottom-right anchor puts a self avatar above and to the left of its point. A
            // bottom-left anchor puts a friend avatar above and to the right.
            if (self) {
                anchor(1F, 1F)
            } else {
                anchor(0F, 1F)
            }
        }
    }
}
