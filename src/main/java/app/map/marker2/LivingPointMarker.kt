/*
 * Draws a living point marker that shows a static bitmap when unselected and a frame-by-frame GIF
 * animation when selected. Both images are fetched with Glide and swapped in once loaded, and a
 * placeholder drawable stands in until then. A Bundle of identifying fields is attached as the
 * marker's object, and onUpdate compares the previous bundle's URLs to decide whether to reload.
 * Camera changes go through onGetScale and play a short scale animation, throttled by timing state
 * held in the companion. Icon swaps go through updateIcon, which recycles replaced descriptors
 * except the cached icon and frame list.
 */
package app.map.marker2

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.animation.Animation
import com.amap.api.maps.model.animation.ScaleAnimation
import com.bumptech.glide.Glide
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlin.math.abs
import map.MapLocation
import marker.BaseMarker
import resource.MuaResource
import top.brimetor.map.amap.R

// 录播点
class LivingPointMarker(
    map: AMap,
    muaResource: MuaResource,
    location: MapLocation,
    private val iconUrl: String,
    private val id: Int,
    private val gifUrl: String, // 录播点gif图标
) : BaseMarker<Marker, MarkerOptions>(map, muaResource, location) {

    companion object {
        const val minZoom = 3
        const val maxZoom = 20
        const val minScale = 0.2f
        /**
         * Scale changes smaller than this are ignored, so tiny zoom steps do not restart the
         * animation.
         */
        const val scaleThreshold = 0.1f
        const val normalZIndex = 51f
        const val selectedZIndex = 60f
        /**
         * These throttle fields live in the companion, so they are shared by every instance: one
         * marker rescaling makes all others skip camera changes for the next 200 ms.
         */
        var lastUpdateTime: Long = 0
        var updateIntervalMs: Long = 200
    }

    /**
     * The same Bundle instance is attached to the marker and rewritten in place by putData.
     */
    private val data = Bundle()
    private var scale: Float = 1f
    /**
     * Holds one descriptor per decoded GIF frame; it is passed to setIcons when selected and kept
     * for reuse.
     */
    private val gifFrames = arrayListOf<BitmapDescriptor>() // gif图标
    private var selected = false // 是否被选中
    private var icon: BitmapDescriptor? = null // 非gif icon

    /**
     * selected is still false here, so the initial scale always comes from the zoom formula.
     */
    init {
        // 根据当前缩放级别重新计算录播点marker的大小
        scale = onGetScale(map.cameraPosition)
    }

    /**
     * loadIcon only starts an asynchronous load, so the marker is first shown with the placeholder
     * and refreshMarker applies the real image later.
     */
    override fun createOptions(): MarkerOptions {
        putData()
        loadIcon()
        val options = MarkerOptions()
        options.anchor(0.5f, 0.5f)
        options.zIndex(normalZIndex)
        options.position(LatLng(location.latitude, location.longitude))
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.living_point_placeholder))
        return options
    }

    override fun onCreated(marker: Marker?) {
        super.onCreated(marker)
        // The !! throws if the base passes a null marker.
        marker!!.setObject(data)
        putData()
        loadIcon()
    }

    override fun onUpdate(marker: Marker?) {
        if (marker == null) return
        // The previous object is read before data replaces it so needsReload can compare the URLs
        // it carried; the cast throws if the marker holds no Bundle.
        val preData = marker.getObject() as Bundle
        marker.setObject(data)
        marker.position = LatLng(location.latitude, location.longitude)
        if (needsReload(preData)) {
            loadIcon()
        }
        putData()
    }

    fun onCameraChange(cameraPosition: CameraPosition) {
        val now = System.currentTimeMillis()
        // lastUpdateTime only advances when a rescale actually happens, so skipped small changes
        // never extend the quiet interval.
        if (now - lastUpdateTime < updateIntervalMs) return
        val oldScale = scale
        val newScale = onGetScale(cameraPosition)
        if (abs(newScale - scale) < scaleThreshold) return
        scale = newScale
        Log.i("LivingPointMarker", "scale living pointer marker with scale:$scale oldScale:$oldScale")
        lastUpdateTime = now
        // The new scale is already stored, so a marker created later starts from it even though no
        // animation runs now.
        val marker = marker?: return
        // The animation runs from the previous factor to the new one over 100 ms, and
        // FILL_MODE_FORWARDS keeps the marker at the final size.
        val animation = ScaleAnimation(oldScale, scale, oldScale, scale)
        animation.repeatCount = 0
        animation.fillMode = Animation.FILL_MODE_FORWARDS
        animation.setDuration(100)
        marker.setAnimation(animation)
        marker.startAnimation()
    }

    fun setSelected(selected: Boolean) {
        // Only the flag changes; reloadIconIfNeeded loads whichever image the new state needs.
        this.selected = selected
    }

    private fun refreshMarker() {
        val currentMarker = marker
        if (currentMarker != null) {
            if (selected) {
                currentMarker.options.zIndex(selectedZIndex)
            } else {
                currentMarker.options.zIndex(normalZIndex)
            }
        }
        // A selected marker with no frames yet, or an unselected one with no cached icon, keeps
        // its current image until the load finishes.
        if (selected && gifFrames.isNotEmpty()) {
            updateIcon(null, gifFrames)
        } else if (!selected) {
            val currentIcon = icon
            if (currentIcon != null) {
                updateIcon(currentIcon, null)
            }
        }
    }

    /**
     * 设置新图标并回收旧图标；marker不存在时回收传入的图标
     */
    private fun updateIcon(descriptor: BitmapDescriptor?, icons: ArrayList<BitmapDescriptor>?) {
        val currentMarker = marker
        if (currentMarker != null) {
            // The old descriptors are captured before replacement so they can be recycled
            // afterwards.
            val oldIcon = currentMarker.options.icon
            val oldIcons = currentMarker.options.icons
            if (icons != null) {
                currentMarker.setIcons(icons)
            } else {
                currentMarker.setIcon(descriptor)
            }
            // The cached icon and gif frames are kept for reuse, so they are not recycled.
            if (oldIcon != icon) oldIcon?.recycle()
            if (oldIcons != gifFrames) recycleIcons(oldIcons)
        }
        if (marker == null) {
            descriptor?.recycle()
            recycleIcons(icons)
        }
    }

    fun reloadIconIfNeeded() {
        // Loads only the image the current state is missing: GIF frames when selected, the static
        // icon otherwise.
        if (selected && gifFrames.isEmpty()) {
            loadIcon()
        } else if (!selected && icon == null) {
            loadIcon()
        }
    }

    private fun recycleIcons(icons: ArrayList<BitmapDescriptor>?) {
        if (icons.isNullOrEmpty()) return
        icons.forEach {
            it.recycle()
        }
    }

    private fun putData() {
        data.putString("iconUrl", iconUrl)
        data.putString("gif", gifUrl)
        data.putString("type", "livingPoint")
        data.putInt("id", id)
    }

    /**
     * 根据缩放级别获取marker大小
     *
     * @param cameraPosition cameraPosition 地图位置属性
     * @return scaler Marker大小
     */
    private fun onGetScale(cameraPosition: CameraPosition): Float {
        // Example: zoom 3 gives progress 1/18 and scale about 0.244; zoom 11 gives 9/18 and 0.6;
        // zoom 20 gives 1.0. Zooms above 20 are clamped to 1, and there is no lower clamp.
        return if (selected) { // 被选中，大小 1
            1f
        } else {
            // 等差数列 公式
            val progress = (cameraPosition.zoom - minZoom + 1f) * 1f / (maxZoom - minZoom + 1)
            val value = minScale + (1f - minScale) * progress
            if (value > 1f) 1f else value
        }
    }

    private fun loadIcon() {
        if (selected) {
            Glide.with(context)
                .asGif()
                .load(gifUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(object : CustomTarget<GifDrawable>() {
                    override fun onResourceReady(resource: GifDrawable, transition: Transition<in GifDrawable>?) {
                        try {
                            // 反射的方式，获取bitmap对象
                            val constantState = resource.constantState
                            // Reflection reads Glide's private frameLoader and gifDecoder fields
                            // to reach the decoder; any failure, such as a renamed field or a
                            // failed cast, is printed, and the marker keeps its current image.
                            val frameLoader = constantState!!.javaClass.getDeclaredField("frameLoader")
                            frameLoader.isAccessible = true

                            val frameLoaderObj = frameLoader[constantState]
                            val gifDecoderObj = frameLoaderObj.javaClass.getDeclaredField("gifDecoder")
                            gifDecoderObj.isAccessible = true

                            val gifDecoder = gifDecoderObj[frameLoaderObj] as StandardGifDecoder
                            val numFrames = gifDecoder.frameCount
                            for (i in 0 until numFrames) {
                                // advance moves the decoder onto the next frame before nextFrame
                                // renders it, and each frame becomes its own descriptor.
                                gifDecoder.advance()
                                val nextFrame = gifDecoder.nextFrame
                                gifFrames.add(BitmapDescriptorFactory.fromBitmap(nextFrame))
                            }
                            refreshMarker()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        } else {
            Glide.with(context)
                .asBitmap()
                .load(iconUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // The descriptor is cached in icon so that deselecting later can reuse it
                        // without a reload.
                        icon = BitmapDescriptorFactory.fromBitmap(resource)
                        refreshMarker()
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {

                    }
                })
        }
    }

    private fun needsReload(preData: Bundle?): Boolean {
        // A reload is needed when there was no previous bundle or either URL it carried differs.
        return preData == null
                || (iconUrl != preData.getString("iconUrl"))
                || (gifUrl != preData.getString("gif"))
    }

}
