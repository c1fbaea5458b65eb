/*
 * Turns map markers into bitmap icons: a layout is inflated, filled with the item's image, count
 * badge and styling, drawn to a bitmap and wrapped as an AMap BitmapDescriptor. Images load
 * asynchronously through Coil. loadIcon returns a cached drawable at once, or null while a load
 * runs, and finished loads go into an LRU cache. Markers drawn before their image arrives wait in
 * a map keyed by image key and are redrawn when the load succeeds. The expected order is that
 * getItemIcon or getClusterIcon starts the load, and renderItemMarker or renderClusterMarker then
 * registers the marker for the update.
 */
package map.marker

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
import app.core.App
import app.core.AppLog
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Scale
import coil.target.Target
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.Marker
import com.minminaya_amp.widget.GeneralRoundFrameLayout
import com.minminaya_amp.widget.GeneralRoundImageView
import geo.DensityUtil
import io.flutter.FlutterInjector
import map.amap.R
import model.Cluster
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

class MarkerIconRenderer {

    /**
     * Image keys whose Coil load is running; they are checked and added under this queue's lock,
     * so a key is not requested again while its load is pending.
     */
    private val loadQueue = ConcurrentLinkedQueue<String?>()
    /**
     * Finished drawables by image key; LruCache counts each entry as one by default, so at most 50
     * are kept.
     */
    private val iconCache = LruCache<String, Drawable?>(50)
    /**
     * Markers waiting for an image, grouped by key. A key is emptied once its load succeeds, and a
     * failed load leaves its waiters in place.
     */
    private val imageWaitQueue: ConcurrentHashMap<String?, MutableSet<MarkerRender?>?> = ConcurrentHashMap()

    /**
     * A transparent 1x1 icon, created on first use and returned for a cluster with no items.
     */
    val blankIcon: BitmapDescriptor by lazy {
        BitmapDescriptorFactory.fromBitmap(
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        )
    }

    /**
     * Null keys are dropped, so a marker with no image is never redrawn later.
     */
    fun enqueueWaiter(key: String?, render: MarkerRender) {
        key ?: return
        synchronized(imageWaitQueue) {
            imageWaitQueue.getOrPut(key) { mutableSetOf() }?.add(render)
        }
    }

    /**
     * A count badge shows only when size is over 1: 3 shows "3", while 1 hides the badge but keeps
     * its space. Type 6 and unsupported items get only the image and return early. All other items
     * also get a dot tint, rounded corners and the "new" tag.
     */
    private fun bindIconView(
        view: View,
        drawable: Drawable?,
        size: Int,
        item: MuaMarker?
    ): View {
        val type = item?.extra?.get("MuaType") ?: -1

        view.findViewWithTag<TextView>("count")?.let { countView ->
            if (size > 1) {
                countView.text = "$size"
                countView.visibility = View.VISIBLE
            } else {
                countView.visibility = View.INVISIBLE
            }
        }

        if (type == 6 || (item != null && !item.support)) {
            view.findViewWithTag<ImageView>("image").apply {
                if (drawable == null) {
                    setImageDrawable(null)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                } else {
                    setImageDrawable(drawable)
                    scaleType = ImageView.ScaleType.FIT_XY
                }
            }
            return view
        }

        // Type 5 switches the dot colour and raises the corner radius from 8dp to 40dp.
        val isFriend = (item?.extra?.get("MuaType") ?: -1) == 5

        view.findViewWithTag<ImageView>("dot").apply {
            setColorFilter(
                if (isFriend) Color.parseColor("#FFAC75FF") else Color.parseColor("#FFFFBA58")
            )
        }

        val radius = DensityUtil.dpToPxF(if (isFriend) 40 else 8)

        // The "new" tag needs type 5, a single item rather than a cluster, and state 1.
        val showNewTag = isFriend && size == 1 && item != null && item.state == 1

        view.findViewWithTag<View>("new").apply {
            visibility = if (showNewTag) View.VISIBLE else View.INVISIBLE
        }

        view.findViewWithTag<GeneralRoundImageView>("image").apply {
            setCornerRadius(radius)
        }

        view.findViewWithTag<GeneralRoundFrameLayout>("image_out_corner").apply {
            setCornerRadius(radius)
        }

        view.findViewWithTag<ImageView>("image").apply {
            setImageDrawable(drawable)
        }

        return view
    }

    /**
     * Measuring with UNSPECIFIED lets the layout take its natural size, and the view is then drawn
     * onto a bitmap of that size. A new view is inflated on each call, on the calling thread.
     */
    fun createDescriptor(drawable: Drawable?, size: Int, item: MuaMarker?): BitmapDescriptor {
        val type = (item?.extra?.get("MuaType")).asIntOrNull() ?: -1

        val view = bindIconView(inflateIconView(type), drawable, size, item)

        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        val bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight,
            Bitmap.Config.ARGB_8888
        )

        view.draw(Canvas(bitmap))

        return BitmapDescriptorFactory.fromBitmap(bitmap).also {
            bitmap.recycle()
        }
    }

    /**
     * Returns null for a null key, for a load already in progress, and for a newly started load. A
     * started load fills iconCache and serves the waiting markers on success, so the image shows
     * up only on a later call or through the wait list.
     */
    fun loadIcon(key: String?, cellW: Int, cellH: Int): Drawable? {
        // 命中缓存
        key ?: return null
        synchronized(iconCache) {
            runCatching {
                iconCache.get(key)
            }.getOrNull()?.let { return it }
        }

        // 正在加载则不处理
        synchronized(loadQueue) {
            if (loadQueue.contains(key)) {
                AppLog.instance.logDebug("ImageLoader-MuaMarker", "图片加载己在队列中 $key")
                return null
            } else {
                loadQueue.add(key)
                AppLog.instance.logDebug("ImageLoader-MuaMarker", "图片加载加入队列 $key")
            }
        }

        //加载图片
        val data = if (key.startsWith("asset://"))
            key.replace("asset://", "").let { relative ->
                runCatching {
                    App.app.assets.open(FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(relative))
                        .use { it.readBytes() }
                }.getOrNull()
            } ?: key
        else {
            AppLog.instance.logDebug("LoadUrl", key)
            key
        }

        // Decoded to fit the dp cell converted to pixels. Hardware bitmaps are turned off so the
        // result can be drawn into the software canvas in createDescriptor.
        Coil.imageLoader(App.app).enqueue(
            ImageRequest.Builder(App.app)
                .data(data)
                .allowHardware(false)
                .size(DensityUtil.dpToPx(cellW), DensityUtil.dpToPx(cellH))
                .scale(Scale.FIT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.DISABLED)
                .target(
                    object : Target {
                        override fun onSuccess(result: Drawable) {
                            synchronized(iconCache) {
                                iconCache.put(key, result)
                            }
                            // Waiters are served while the loadQueue lock is held, so the
                            // imageWaitQueue lock is taken inside it.
                            synchronized(loadQueue) {
                                loadQueue.remove(key)
                                deliverToWaiters(key, result)
                            }
                            AppLog.instance.logDebug(
                                "ImageLoader-MuaMarker",
                                "加载成功 ${this@MarkerIconRenderer.javaClass.name}"
                            )
                        }

                        // Only the loading mark is cleared, so a later loadIcon call for this key
                        // starts the load again.
                        override fun onError(errorDrawable: Drawable?) {
                            synchronized(loadQueue) {
                                loadQueue.remove(key)
                            }
                            AppLog.instance.logDebug("ImageLoader-MuaMarker", "加载失败")
                        }

                        override fun onStart(placeholder: Drawable?) = Unit
                    }
                )
                .build()
        )

        return null
    }

    /**
     * The newest item by date stands for the cluster.
     */
    fun getClusterIcon(cluster: Cluster<MuaMarker>): BitmapDescriptor {
        return (cluster.items.maxByOrNull { it.date } ?: return blankIcon)
            .let { getItemIcon(it, cluster.size) }
    }

    /**
     * Type 6 loads at a 60x68 dp cell and other types at 50x50 dp. With no cached image yet, the
     * icon has an empty image slot.
     */
    fun getItemIcon(item: MuaMarker, size: Int): BitmapDescriptor {
        val type = item.extra["MuaType"].asIntOrNull() ?: -1
        val drawable = loadIcon(
            key = item.image,
            cellW = if (type == 6) 60 else 50,
            cellH = if (type == 6) 68 else 50
        )
        return createDescriptor(drawable, size, item)
    }

    /**
     * After each waiting marker is redrawn the key is dropped, so each marker is updated once per
     * load.
     */
    private fun deliverToWaiters(key: String, drawable: Drawable?) {
        synchronized(imageWaitQueue) {
            imageWaitQueue[key]?.forEach { it?.let { render -> updateMarkerIcon(drawable, render) } }
            imageWaitQueue.remove(key)
        }
    }

    /**
     * The throwaway FrameLayout parent lets the root's layout parameters come from XML, while
     * attachToRoot false keeps the view detached.
     */
    private fun inflateIconView(type: Int): View =
        LayoutInflater.from(App.app)
            .inflate(
                if (type == 6) R.layout.mua_marker_large else R.layout.mua_marker,
                FrameLayout(App.app),
                false
            )

    fun updateMarkerIcon(
        drawable: Drawable?,
        render: MarkerRender
    ) {
        render.marker.apply {
            setIcon(
                createDescriptor(
                    drawable,
                    render.count,
                    render.item
                )
            )
        }
    }

    fun renderClusterMarker(
        cluster: Cluster<MuaMarker>,
        marker: Marker
    ) {
        val item = cluster.items.maxByOrNull { it.date } ?: return
        renderItemMarker(
            item,
            marker,
            cluster.size
        )
    }

    /**
     * A cached image redraws the marker at once; otherwise the marker waits. No load is started
     * here, so the update depends on an earlier loadIcon call for item.image.
     */
    fun renderItemMarker(
        item: MuaMarker,
        marker: Marker,
        size: Int
    ) {
        synchronized(iconCache) {
            runCatching {
                iconCache.get(item.image)
            }.getOrNull()?.let {
                marker.setIcon(
                    createDescriptor(
                        it,
                        size,
                        item
                    )
                )
                return
            }
        }

        enqueueWaiter(
            item.image,
            MarkerRender(
                marker,
                size,
                item
            )
        )
    }
}
