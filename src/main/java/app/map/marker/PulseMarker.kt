/*
 * Draws a pulsing halo at a position with two plain AMap markers sharing one icon. One marker
 * grows to 2.5x and the other to 4x while both fade from 0.6 alpha to 0, restarting every 2000.
 * createOverlay adds the pair once and removeOverlay removes both. updatePosition only stores the
 * new point, and onUpdate moves both markers to it.
 */
package app.map.marker

import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.animation.AlphaAnimation
import com.amap.api.maps.model.animation.Animation
import com.amap.api.maps.model.animation.AnimationSet
import com.amap.api.maps.model.animation.ScaleAnimation
import map.MapLocation
import resource.MuaResource
import marker.BaseMarker
import top.brimetor.map.amap.R

/**
 * position, not location, decides where the markers are placed.
 */
class PulseMarker(
    map: AMap,
    resource: MuaResource,
    location: MapLocation,
    private var position: LatLng,
) : BaseMarker<Marker, MarkerOptions>(map, resource, location) {
    /**
     * Null before createOverlay and after removeOverlay; non-null means both markers are on the
     * map.
     */
    private var markers: List<Marker>? = null

    /**
     * Decoded on first use, then shared by both markers and createOptions; removeOverlay keeps it.
     */
    private val icon: BitmapDescriptor by lazy(IconSupplier)

    private object IconSupplier : () -> BitmapDescriptor {
        override fun invoke(): BitmapDescriptor {
            return BitmapDescriptorFactory.fromResource(R.drawable.T)
        }
    }

    /**
     * The null check stops repeated calls from adding a second pair; added is set here because the
     * markers are added directly with map.addMarker.
     */
    override fun createOverlay() {
        if (markers == null) {
            markers = listOf(createMarker(1), createMarker(2))
            added = true
        }
    }

    /**
     * Clears the list so a later createOverlay builds a fresh pair.
     */
    override fun removeOverlay() {
        markers?.forEach {
            it.remove()
        }
        markers = null
    }

    /**
     * animate picks the pulse: 1 scales to 2.5x, 2 scales to 4x, and any other value leaves the
     * marker static. Each marker is centered on position with the shared icon and cannot be
     * dragged.
     */
    private fun createMarker(animate: Int): Marker {
        val opts = MarkerOptions().apply {
            icon(this@PulseMarker.icon)
            zIndex(this@PulseMarker.zIndex.toFloat())
            anchor(0.5f, 0.5f)
            position(this@PulseMarker.position)
            draggable(false)
        }
        return map.addMarker(opts).apply {
            when (animate) {
                1 -> {
                    val animationSet = AnimationSet(true)
                    val scaleAnimation = ScaleAnimation(1f, 2.5f, 1f, 2.5f).apply {
                        repeatMode = Animation.RESTART // 循环模式
                        repeatCount = Animation.INFINITE // 永远循环
                        setDuration(2000) // 设置动画持续时间
                    }
                    animationSet.addAnimation(scaleAnimation)
                    val alphaAnimation = AlphaAnimation(0.6f, 0.0f).apply {
                        repeatMode = Animation.RESTART // 循环模式
                        repeatCount = Animation.INFINITE // 永远循环
                        setDuration(2000) // 设置动画持续时间
                    }
                    animationSet.addAnimation(alphaAnimation)
                    // The set gets the same 2000 as its children, so scale and fade finish
                    // together before restarting.
                    animationSet.setDuration(2000)
                    this.setAnimation(animationSet)
                    this.startAnimation()
                }

                2 -> {
                    val animationSet = AnimationSet(true)
                    val scaleAnimation = ScaleAnimation(1f, 4f, 1f, 4f).apply {
                        repeatMode = Animation.RESTART // 循环模式
                        repeatCount = Animation.INFINITE // 永远循环
                        setDuration(2000) // 设置动画持续时间
                    }
                    animationSet.addAnimation(scaleAnimation)
                    val alphaAnimation = AlphaAnimation(0.6f, 0.0f).apply {
                        repeatMode = Animation.RESTART // 循环模式
                        repeatCount = Animation.INFINITE // 永远循环
                        setDuration(2000) // 设置动画持续时间
                    }
                    animationSet.addAnimation(alphaAnimation)
                    animationSet.setDuration(2000)
                    this.setAnimation(animationSet)
                    this.startAnimation()
                }
            }
        }
    }

    /**
     * This only stores the position. The markers move when onUpdate(overlay) runs.
     */
    fun updatePosition(position: LatLng) {
        this.position = position
    }

    override fun createOptions(): MarkerOptions {
        return MarkerOptions().apply {
            position(this@PulseMarker.position)
            icon(this@PulseMarker.icon)
            anchor(0.5f, 0.5f)
            zIndex(this@PulseMarker.zIndex.toFloat())
            draggable(false)
        }
    }

    /**
     * overlay is ignored; both markers move to the stored position, and nothing happens while
     * markers is null.
     */
    override fun onUpdate(overlay: Marker?) {
        markers?.forEach {
            it.position = position
        }
    }
}
