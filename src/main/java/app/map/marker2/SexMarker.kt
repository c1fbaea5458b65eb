/*
 * Draws a pulsing gender indicator as two unclickable, centre-anchored markers that share one male
 * or female icon and run an endless grow-and-fade animation. createOptions returns null, and
 * createOverlay and removeOverlay build and tear down the pair directly. The markers follow the
 * attached living point marker when one is set, otherwise this marker's own location. Each marker
 * is also shifted upward on screen by a dp offset. onUpdate moves each marker and swaps its icon
 * when the stored sex code differs.
 */
package app.map.marker2

import android.os.Bundle
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.animation.AlphaAnimation
import com.amap.api.maps.model.animation.Animation
import com.amap.api.maps.model.animation.AnimationSet
import com.amap.api.maps.model.animation.ScaleAnimation
import map.Gender
import map.MapLocation
import map.toLatLng
import marker.BaseMarker
import mapimage.BitmapUtils
import resource.MuaResource

internal class SexMarker(
    map: AMap,
    muaResource: MuaResource,
    location: MapLocation,
    var sex: Gender,
): BaseMarker<Marker, MarkerOptions>(map, muaResource, location) {

    companion object {
        /**
         * Both icons are created lazily on first use and shared by every instance; nothing here
         * recycles them.
         */
        private val maleIcon: BitmapDescriptor by lazy {
            com.amap.api.maps.model.BitmapDescriptorFactory.fromResource(
                top.brimetor.map.amap.R.drawable.sex_male,
            )
        }

        private val femaleIcon: BitmapDescriptor by lazy {
            com.amap.api.maps.model.BitmapDescriptorFactory.fromResource(
                top.brimetor.map.amap.R.drawable.sex_female,
            )
        }
    }

    private fun offsetMarker(marker: Marker) {
        val projection = map.projection
        // The marker's position is projected to screen pixels, the offset is converted from dp and
        // added to y, and the point is set back; a negative offset moves the marker up.
        val point = projection.toScreenLocation(marker.position)
        point.y += BitmapUtils.dpIntToPxInt(pixelOffset)
        marker.setPositionByPixels(point.x, point.y)
    }

    private var livingPointMarker: LivingPointMarker? = null

    private var markers: List<Marker>? = null

    override fun createOptions(): MarkerOptions? = null

    override fun createOverlay() {
        // The null check keeps repeated calls from adding a second pair.
        if (markers == null) {
            markers = listOf(
                createMarker(1),
                createMarker(2)
            )
            added = true
        }
    }

    override fun removeOverlay() {
        markers?.forEach {
            it.remove()
        }
        // Clearing the list lets the next createOverlay build a fresh pair.
        markers = null
    }

    private fun createMarker(type: Int): Marker {
        // Code 1 selects the male icon; any other code falls back to the female icon.
        val icon = if (sex.code == 1) {
            maleIcon
        } else {
            femaleIcon
        }
        // on below line we are adding marker to that position.
        val marker = map.addMarker(
            MarkerOptions()
                .icon(icon)
                .zIndex(zIndex.toFloat())
                .anchor(0.5f, 0.5f)
                .alpha(0f)
                .position(position)
                .draggable(false)
                .setFlat(false),
        )
        // The sex code stored here is what onUpdate compares to detect a change.
        marker.setObject(with(android.os.Bundle()) {
            putInt("sex", sex.code)
            this
        })
        marker.isClickable = false
        offsetMarker(marker)
        // Both types get the same animation: scale from 0.2 to 1 while alpha fades from 0.6 to 0,
        // restarting every 2000 ms forever. The markers start at alpha 0, so only the animation
        // makes them visible.
        when (type) {
            1 -> {
                val animationSet = AnimationSet(true)
                val scaleAnimation: Animation = ScaleAnimation(
                    0.2f, 1.0f, 0.2f,
                    1.0f,
                )
                scaleAnimation.repeatMode = Animation.RESTART
                scaleAnimation.repeatCount = Animation.INFINITE
                scaleAnimation.setDuration(2000)
                animationSet.addAnimation(scaleAnimation)
                val animation: Animation = AlphaAnimation(0.6f, 0f)
                animation.repeatMode = Animation.RESTART
                animation.repeatCount = Animation.INFINITE
                animation.setDuration(2000)
                animationSet.addAnimation(animation)
                animationSet.setDuration(2000)
                marker.setAnimation(animationSet)
                marker.startAnimation()
            }
            2 -> {
                val animationSet = AnimationSet(true)
                val scaleAnimation: Animation = ScaleAnimation(
                    0.2f, 1.0f, 0.2f,
                    1.0f,
                )
                scaleAnimation.repeatMode = Animation.RESTART
                scaleAnimation.repeatCount = Animation.INFINITE
                scaleAnimation.setDuration(2000)
                animationSet.addAnimation(scaleAnimation)
                val animation: Animation = AlphaAnimation(0.6f, 0f)
                animation.repeatMode = Animation.RESTART
                animation.repeatCount = Animation.INFINITE
                animation.setDuration(2000)
                animationSet.addAnimation(animation)
                animationSet.setDuration(2000)
                marker.setAnimation(animationSet)
                marker.startAnimation()
            }
        }
        return marker
    }

    val position: LatLng
        get() = if (livingPointMarker != null) livingPointMarker!!.location.toLatLng()
            else location.toLatLng()

    /**
     * The offset is in dp; the larger lift of -85 applies when a living point marker is attached.
     */
    private val pixelOffset: Int get() {
        return if (livingPointMarker == null) {
            -40
        } else {
            -85
        }
    }

    fun onDestroy() {
    }

    override fun onCreated(marker: Marker?) {
        marker?.let {
            offsetMarker(it)
        }
    }

    override fun onUpdate(marker: Marker?) {
        markers?.forEach {
            // The base position is reset before the offset is applied, so repeated updates never
            // accumulate the shift.
            it.position = position
            offsetMarker(it)
            val preData = it.getObject() as Bundle
            // Only a changed sex code swaps the icon and stores a new bundle.
            if ((preData == null) || (preData.getInt("sex") != sex.code)) {
                val icon = if (sex.code == 1) maleIcon else femaleIcon
                it.setIcon(icon)
                it.setObject(with(android.os.Bundle()) {
                    putInt("sex", sex.code)
                    this
                })
            }
        }

    }

    fun setLivingPointMarker(marker: LivingPointMarker?) {
        // The new position and offset take effect on the next onUpdate or overlay creation.
        this.livingPointMarker = marker
    }
}
