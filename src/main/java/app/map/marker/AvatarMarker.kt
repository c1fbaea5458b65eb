/*
 * Avatar map marker built from a layout view, showing an avatar image inside a border chosen by
 * mine. While no friend LivingPointMarker is attached, it plays an endless sway-and-pulse
 * animation and sits at the midpoint of its own and the friend's location. Attaching a friend
 * stops that animation and pins it to the friend's location. onPrepareState records the drawn
 * state, and needsIconUpdate compares against it to decide when the view must be rebuilt.
 */
package app.map.marker

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import app.map.marker2.LivingPointMarker
import coil.request.ImageRequest
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.animation.AnimationSet
import com.amap.api.maps.model.animation.RotateAnimation
import com.amap.api.maps.model.animation.ScaleAnimation
import coil.size.Scale
import map.MapLocation
import resource.MuaResource
import map.toLatLng
import mapimage.MarkerIcons
import marker.ViewMarker
import marker.loadImageAsync
import top.brimetor.map.amap.R

/**
 * mine selects the border drawable, the anchor side and the sway direction; paired and stayText
 * are only written into the state bundle.
 */
class AvatarMarker(
    map: AMap,
    resource: MuaResource,
    location: MapLocation,
    private var friendLocation: MapLocation,
    private var mine: Boolean,
    private var avatar: String?,
    private var paired: Boolean = false,
    private var stayText: String = ""
) : ViewMarker(map, resource, location) {
    /**
     * Non-null means attached: no animation runs and the display location follows this marker.
     */
    private var friend: LivingPointMarker? = null
    /**
     * Kept so its cleanAnimation can be called when a friend attaches.
     */
    private var spinAnimation: AnimationSet? = null

    /**
     * Only a non-null friend refreshes the animation here; passing null stores it without
     * restarting the sway.
     */
    fun updateFriend(friend: LivingPointMarker?) {
        this.friend = friend
        if (friend != null) updateAnimation()
    }

    /**
     * Only stores the value; needsIconUpdate then reports a mismatch with the saved "avatar"
     * entry.
     */
    fun updateAvatar(avatar: String?) {
        this.avatar = avatar
    }

    /**
     * Only stores it; read by getDisplayLocation while no friend is attached.
     */
    fun updateFriendLocation(friendLocation: MapLocation) {
        this.friendLocation = friendLocation
    }

    /**
     * Request setup passed to loadImageAsync: fill scaling plus placeholder and error drawables.
     */
    private object AvatarLoadConfig : (ImageRequest.Builder) -> Unit {
        override fun invoke(builder: ImageRequest.Builder) {
            configureLoad(builder)
        }

        fun configureLoad(builder: ImageRequest.Builder) {
            builder.run {
                scale(Scale.FILL)
                placeholder(R.drawable.I0)
                error(R.drawable.R0)
            }
        }
    }

    override fun onCreated(overlay: Marker?) {
        super.onCreated(overlay)
        // updateAnimation does nothing while marker is null, so it runs again here once the
        // overlay exists.
        updateAnimation()
    }

    private fun updateAnimation() {
        // 定义起始角度和目标角度
        val startAngle = if (mine) 360f else 0f
        val endAngle = if (mine) 360f - 12f else 12f

        if (friend == null) {
            if (marker != null) {
                // 创建旋转动画
                val rotateAnimation = RotateAnimation(startAngle, endAngle).apply {
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                }
                // 创建缩放动画
                val scaleAnimation = ScaleAnimation(1.0f, 1.05f, 1.0f, 1.05f).apply {
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                }

                // 创建动画集      
                val animationSet = AnimationSet(true).apply {
                    addAnimation(scaleAnimation)
                    addAnimation(rotateAnimation)
                    setInterpolator(LinearInterpolator())
                    setDuration(800)
                }
                this.spinAnimation = animationSet
                // 设置动画集到标记
                marker?.setAnimation(animationSet)
                // 启动动画
                marker?.startAnimation()
            }
        } else {
            // Clears the running set and the marker's animation; if the marker does not exist yet,
            // spinAnimation is left unchanged.
            if (marker != null) {
                spinAnimation?.cleanAnimation()
                marker?.setAnimation(null)
                spinAnimation = null
            }
        }
    }

    override fun bindView(view: View) {
        view.run {
            // Child views are found by tag in the inflated layout.
            findViewWithTag<ImageView>("border").setImageResource(
                if (mine) {
                    R.drawable.R
                } else {
                    R.drawable.S
                }
            )
            // A null avatar is passed as an empty string.
            loadImageAsync(
                avatar ?: "",
                findViewWithTag("avatar") as ImageView,
                AvatarLoadConfig
            )
            // Padding depends on whether a friend marker is attached.
            applyAttachPadding(this, friend, getDefaultPadding())
        }
    }

    override fun needsIconUpdate(extraInfo: Bundle?): Boolean {
        // Example: saved "avatar" is "a" and the current avatar is "b", so this returns true. It
        // also returns true with no saved state or when the saved attachment no longer matches
        // friend.
        return extraInfo == null || avatar != extraInfo.getString("avatar") || !isAttached(extraInfo, friend)
    }

    /**
     * Keys written here must match those read in needsIconUpdate, such as "avatar".
     */
    override fun onPrepareState(state: Bundle) {
        state.putString("avatar", avatar)
        state.putString("type", "avatar")
        state.putBoolean("paired", paired)
        // Stored as the inverse of mine.
        state.putBoolean("friend", !mine)
        state.putString("state", this.stayText)
        saveAttachment(state, friend)
    }

    override fun createOptions(): MarkerOptions {
        return super.createOptions().apply {
            // Anchor at bottom-right for mine and bottom-left for others, so the two avatars sit
            // on opposite sides of the display point.
            if (mine) {
                anchor(1f, 1f)
            } else {
                anchor(0f, 1f)
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.l

    /**
     * Follows the attached friend marker's location. Otherwise the point comes from
     * MarkerIcons.midpoint over both locations.
     */
    override fun getDisplayLocation(): LatLng {
            return friend?.location?.toLatLng() ?: MarkerIcons.midpoint(
                location.toLatLng(),
                friendLocation.toLatLng()
            )
        }
}
