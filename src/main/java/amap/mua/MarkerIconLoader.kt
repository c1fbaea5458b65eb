/*
 * Builds marker icons by inflating a layout, binding an image and a count to it, and drawing it
 * into a bitmap. Images load asynchronously through Coil. loadIcon returns a cached drawable or
 * null, and keeps at most one request per url pending at a time. The order of calls matters:
 * getItemIcon or getClusterIcon runs first, which starts the load and may draw without an image.
 * Then update*Marker either sets the icon from the cache or registers the marker as a waiter. When
 * a load succeeds, every waiter for that url is redrawn.
 */
package amap.mua

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.App
import app.AppLog
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.Marker
import com.minminaya_amp.widget.GeneralRoundFrameLayout
import com.minminaya_amp.widget.GeneralRoundImageView
import io.flutter.FlutterInjector
import top.brimetor.map.amap.R
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Scale
import coil.target.Target
import mapimage.BitmapUtils
import model.Cluster
import util.asIntOrNull
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

internal class MarkerIconLoader {


    /**
     * Holds urls with a request in flight. It is read and changed only under its own lock.
     */
    private val loadQueue = ConcurrentLinkedQueue<String>()
    /**
     * Holds at most 50 drawables keyed by url, because LruCache counts entries when sizeOf is not
     * overridden.
     */
    private val iconCache = LruCache<String, Drawable>(50)
    /**
     * Maps each url to the markers waiting for its image. An entry is removed once it has been
     * notified.
     */
    private val waitQueues = ConcurrentHashMap<String, MutableSet<MarkerRender>>()


    /**
     * A null url is ignored, so a marker without an image is never registered to be redrawn later.
     */
    private fun addWaiter(url: String?, waiter: MarkerRender) {
        if (url == null) {
            return
        }
        synchronized(waitQueues) {
            val waitQueue = waitQueues.getOrElse(url) { LinkedHashSet() }
            waitQueue += waiter
            waitQueues[url] = waitQueue
        }
    }

    private fun bindMarkerView(
        view: View,
        drawable: Drawable?,
        quantity: Int,
        marker: MuaMarker?,
    ): View {
        // The type comes from extra["MuaType"] and falls back to -1 when it is missing.
        val muaType = marker?.extra?.get("MuaType").asIntOrNull() ?: -1
        val countView = view.findViewWithTag<TextView>("count")
        if (countView != null) {
            if (quantity > 1) {
                countView.text = quantity.toString()
                countView.visibility = View.VISIBLE
            } else {
                countView.visibility = View.INVISIBLE
            }
        }
        // The dot-and-rounded-image branch is used unless the type is 6 or support is false; a
        // null marker counts as supported. For example, type 5 gets a 40dp corner radius and the
        // friend tint, while type 2 gets 8dp and the other tint.
        if (muaType != 6 && (marker?.support != false)) {
            val friend = muaType == 5
            val dotIcon = view.findViewWithTag<ImageView>("dot")
            if (friend) {
                dotIcon.setColorFilter(Color.parseColor("#FFAC75FF"))
            } else {
                dotIcon.setColorFilter(Color.parseColor("#FFFFBA58"))
            }
            val radius = BitmapUtils.dpIntToPx(if (friend) 40 else 8)
            // The "new" tag shows only for a single friend marker with state 1. A cluster of 3
            // friends hides it.
            val showNewTag =
                friend && quantity == 1 && ((marker?.state ?: -1) == 1)
            view.findViewWithTag<View>("new").visibility =
                if (showNewTag) View.VISIBLE else View.INVISIBLE
            val imageView = view.findViewWithTag<GeneralRoundImageView>("image")
            imageView.setCornerRadius(radius)
            val imageLayout = view.findViewWithTag<GeneralRoundFrameLayout>("image_out_corner")
            imageLayout.setCornerRadius(radius)
            view.findViewWithTag<ImageView>("image").setImageDrawable(drawable)
            return view
        }
        val imageView = view.findViewWithTag<ImageView>("image")
        // Type 6 or unsupported markers show a plain image, FIT_XY when one is loaded and
        // FIT_CENTER when it is empty.
        if (drawable == null) {
            imageView.setImageDrawable(null)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        } else {
            imageView.setImageDrawable(drawable)
            imageView.scaleType = ImageView.ScaleType.FIT_XY
        }
        return view
    }

    private fun inflateMarkerView(muaType: Int): View {
        return if (muaType == 6) {
            // The parent FrameLayout lets layout params resolve while attachToRoot is false, so
            // the view is not attached anywhere.
            LayoutInflater.from(App.getApp()).inflate(R.layout.mua_marker_large, FrameLayout(App.getApp()), false)
        } else {
            LayoutInflater.from(App.getApp()).inflate(R.layout.mua_marker, FrameLayout(App.getApp()), false)
        }
    }


    private fun createIcon(
        drawable: Drawable?,
        quantity: Int,
        marker: MuaMarker?,
    ): BitmapDescriptor {
        val muaType = marker?.extra?.get("MuaType").asIntOrNull()
        val view = bindMarkerView(inflateMarkerView(muaType ?: -1), drawable, quantity, marker)
        // An UNSPECIFIED spec lets the view take its own wrapped size, which then sizes the bitmap
        // it is drawn into.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        val result = BitmapDescriptorFactory.fromBitmap(bitmap)
        bitmap.recycle()
        return result
    }

    private val placeholder by lazy {
        // A 1x1 ARGB_8888 bitmap starts fully transparent. It is built once and shared.
        BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
    }

    fun getPlaceholderIcon(): BitmapDescriptor {
        return placeholder
    }


    /**
     * Width and height are in dp and are converted to px for the request. A null return means the
     * image is not cached yet, and the result arrives later through the target.
     */
    fun loadIcon(
        url: String?,
        width: Int,
        height: Int
    ): Drawable? {
        if (url == null) {
            return null
        }
        synchronized(iconCache) {
            iconCache.runCatching { get(url) }.getOrNull()?.let { return it }
        }
        synchronized(loadQueue) {
            // The check and the add happen under one lock, so two callers cannot both enqueue the
            // same url.
            if (loadQueue.contains(url)) {
                AppLog.logInfo(
                    "ImageLoader-MuaMarker",
                    "图片加载己在队列中 $url"
                )
                return null
            }
            loadQueue.add(url)
        }
        AppLog.logInfo("ImageLoader-MuaMarker", "图片加载加入队列 $url")
        // Flutter assets are read into bytes; on failure the url itself is loaded
        val uri: Any = if (url.startsWith("asset://")) {
            val assetUrl = url.replace("asset://", "")
            runCatching {
                val lookupKey = FlutterInjector.instance()
                    .flutterLoader()
                    .getLookupKeyForAsset(assetUrl)
                App.getApp().assets.open(lookupKey).use { it.readBytes() }
            }.getOrNull() ?: url
        } else {
            AppLog.logInfo("LoadUrl", url)
            url
        }

        val imageLoader = Coil.imageLoader(App.getApp())
        val cachePolicy = CachePolicy.ENABLED
        imageLoader.enqueue(
            ImageRequest.Builder(App.getApp())
                .data(uri)
                .allowHardware(false)
                .size(BitmapUtils.dpIntToPxInt(width), BitmapUtils.dpIntToPxInt(height))
                .scale(Scale.FIT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .memoryCachePolicy(cachePolicy)
                .diskCachePolicy(cachePolicy)
                .target(object : Target {
                    override fun onSuccess(result: Drawable) {
                        // The cache is filled before the url leaves loadQueue, so a concurrent
                        // loadIcon finds the drawable instead of starting a second request.
                        synchronized(iconCache) {
                            iconCache.put(url, result)
                        }
                        synchronized(loadQueue) {
                            loadQueue.remove(url)
                            notifyWaiters(url, result)
                        }
                        AppLog.logInfo(
                            "ImageLoader-MuaMarker",
                            "加载成功 ${this@MarkerIconLoader.javaClass.name}"
                        )
                    }

                    override fun onStart(placeholder: Drawable?) {

                    }

                    // Only the url is freed here, so a later loadIcon for it can start a new
                    // request.
                    override fun onError(error: Drawable?) {
                        synchronized(loadQueue) {
                            loadQueue.remove(url)
                        }
                        AppLog.logInfo("ImageLoader-MuaMarker", "加载失败")
                    }

                })
                .build()
        )
        return null
    }

    fun getClusterIcon(cluster: Cluster<MuaMarker>): BitmapDescriptor {
        // Uses the item with the largest date. For example, dates 10, 30 and 20 pick the item with
        // 30. An empty cluster gets the transparent placeholder.
        val marker = cluster.items
            .maxByOrNull {
                it.date
            } ?: return getPlaceholderIcon()
        return getItemIcon(marker, cluster.size)
    }

    fun getItemIcon(marker: MuaMarker, quantity: Int): BitmapDescriptor {
        val muaType = marker.extra["MuaType"].asIntOrNull() ?: -1
        // Type 6 requests 60x68 dp; all other types request 50x50 dp.
        val width = if (muaType == 6) 60 else 50
        val height = if (muaType == 6) 68 else 50
        return loadIcon(marker.image, width, height)
            .let {
                createIcon(
                    it, quantity, marker
                )
            }
    }

    private fun notifyWaiters(url: String, drawable: Drawable?) {
        // Each waiter is redrawn with the loaded drawable, and then the url's entry is dropped.
        synchronized(waitQueues) {
            waitQueues[url]?.forEach {
                applyIconTo(drawable, it)
            }
            waitQueues.remove(url)
        }
    }

    private fun applyIconTo(drawable: Drawable?, markerRender: MarkerRender) {
        markerRender.marker.setIcon(createIcon(drawable, markerRender.count, markerRender.item))
    }

    fun updateClusterMarker(cluster: Cluster<MuaMarker>, marker: Marker) {
        // Picks the same newest item as getClusterIcon, so the redrawn icon matches the first one.
        val item = cluster.items.maxByOrNull { it.date } ?: return
        updateItemMarker(item, marker, cluster.size)
    }

    /**
     * This never starts a load itself. It relies on an earlier getItemIcon or getClusterIcon call
     * having queued the url, and a cache miss only registers the marker as a waiter.
     */
    fun updateItemMarker(item: MuaMarker, marker: Marker, size: Int) {
        synchronized(iconCache) {
            val drawable = iconCache.runCatching { get(item.image) }.getOrNull()
            if (drawable != null) {
                marker.setIcon(createIcon(drawable, size, item))
                return
            }
        }

        addWaiter(item.image, MarkerRender(marker, size, item))
    }
}
