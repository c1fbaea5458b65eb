/*
 * Draws a pulse as two overlapping markers that share one icon. Each marker grows while fading out
 * in an endless two-second loop, and the second grows further than the first. showMarkers builds
 * the pair only when none exists. removeMarkers takes both off the map and clears the list so the
 * pair can be built again. updatePosition moves both markers together.
 */
package app.marker

import base.MarkerHolder
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.animation.AlphaAnimation
import com.amap.api.maps.model.animation.Animation
import com.amap.api.maps.model.animation.AnimationSet
import com.amap.api.maps.model.animation.ScaleAnimation
import model.GeoPoint2
import resource.MapStyle

class PulseMarker(map: AMap, muaResource: MapStyle, location: GeoPoint2, position: LatLng) : MarkerHolder<Marker, MarkerOptions>(map, muaResource, location) {

    /**
     * The icon loads once on first use and is reused by both markers and by every later
     * showMarkers.
     */
    val icon by lazy(IconSupplier)


    private var markers : List<Marker>? = null
    var position = position

    override fun showMarkers() {
        // This guard keeps repeated calls from adding a second pair.
        if (markers == null){
            markers = listOf(
                createMarker(1),
                createMarker(2))
            setVisible(true)
        }
    }

    override fun removeMarkers() {
        markers?.forEach {
            it.remove()

        }
        markers = null
    }

    private fun createMarker(num:Int):Marker{
      val marker =   map.addMarker(createMarkerOptions())

        // Any number other than 1 or 2 gets a marker with no animation.
        when(num){
            1->{
                val animationSet = AnimationSet(true)
                // The inner ring scales from 1x to 2.5x while its alpha drops from 0.6 to 0, so it
                // disappears at full size before restarting.
                val animation = ScaleAnimation(1f, 2.5f, 1f, 2.5f)
                animation.repeatMode = Animation.RESTART
                animation.repeatCount = Animation.INFINITE
                animation.duration = 2000
                animationSet.addAnimation(animation)
                val animationAlpha = AlphaAnimation(0.6f, 0f)
                animationAlpha.repeatMode = Animation.RESTART
                animationAlpha.repeatCount = Animation.INFINITE
                animationAlpha.duration = 2000
                animationSet.addAnimation(animationAlpha)
                animationSet.duration = 2000
                marker.setAnimation(animationSet)
                marker.startAnimation()
            }
            2->{

                val animationSet = AnimationSet(true)
                // The outer ring reaches 4x on the same two-second cycle, so it spreads further in
                // the same time.
                val animation = ScaleAnimation(1f, 4f, 1f, 4f)
                animation.repeatMode = Animation.RESTART
                animation.repeatCount = Animation.INFINITE
                animation.duration = 2000
                animationSet.addAnimation(animation)
                val animationAlpha = AlphaAnimation(0.6f, 0f)
                animationAlpha.repeatMode = Animation.RESTART
                animationAlpha.repeatCount = Animation.INFINITE
                animationAlpha.duration = 2000
                animationSet.addAnimation(animationAlpha)
                animationSet.duration = 2000
                marker.setAnimation(animationSet)
                marker.startAnimation()

            }
        }
        return marker
    }

    override fun createMarkerOptions(): MarkerOptions {
        return MarkerOptions().apply {
            position(this@PulseMarker.position)
            icon(this@PulseMarker.icon)
            anchor(.5f, .5f)
            zIndex(this@PulseMarker.zIndex)
            draggable(false)
        }
    }

    override fun updatePosition(marker: Marker?) {
        // The marker argument is ignored, and both pulse markers move to the position field.
        markers?.forEach { it.setPosition(position) }
    }
}
