/*
 * Draws tagged polylines, their end-point image markers and text pop markers on one AMap, and
 * tracks them by tag. addLine replaces any line with the same tag, colors it solid or with an
 * interpolated gradient, adds image markers whose icons are re-rendered once their images load,
 * then fits the camera to the points. showPop creates or updates a marker drawn from an inflated
 * layout and centres the camera on it; empty text removes it instead. Each removal, including the
 * one at the start of addLine, re-creates a transparent placeholder marker at (0, 0).
 */
package mapoverlay

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.widget.TextView
import app.core.App
import app.core.AppLog
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.maps.model.animation.AlphaAnimation
import geo.DensityUtil
import geo.LatLngUtils
import kotlin.math.roundToInt
import map.amap.R
import top.brimetor.map.amap.marker.options.LineOption
import top.brimetor.map.amap.marker.options.PopOption

class OverlayManager(private val map: AMap) {

    /**
     * Holds LineHolder values under "line-" plus tag and PopHolder values under "pop-" plus tag,
     * so a line and a pop can share a tag.
     */
    private val overlays: MutableMap<String, Any> by lazy {
        mutableMapOf()
    }

    /**
     * At most one placeholder is kept, because each addPlaceholderMarker call replaces it.
     */
    private var placeholderMarker: Marker? = null

    fun addLine(option: LineOption) {
        // Any line with the same tag is dropped first, so adding again replaces it; this also
        // refreshes the placeholder marker.
        removeLine(option.tag)
        val line = map.addPolyline(
            PolylineOptions().apply {
                setPoints(
                    option.points.map {
                        LatLng(it.latitude, it.longitude)
                    },
                )

                // One color draws a solid line and several draw a gradient with a color per point;
                // an empty list sets no color.
                if (option.colors.size == 1) {
                    this.color(option.colors.first().toInt())
                } else if (option.colors.size > 1) {
                    this.useGradient(true)
                    // Inside apply, points is the PolylineOptions list just set, so its size
                    // equals the option's point count.
                    this.colorValues(interpolateColors(option.colors.map { it.toInt() }, points.size))
                }
                this.width(DensityUtil.dpToPx(option.lineWidth.toFloat()))
                this.zIndex(100f)
            },
        ).let {
            LineHolder(line = it)
        }

        // Marker failures, such as an empty points list or a null addMarker result, are only
        // logged; the line is still drawn and stored.
        runCatching {
            if (option.beginImage != null) {
                val markerOptions = MarkerOptions()
                markerOptions.zIndex(101f)
                // The holder is saved before loading starts so the load callback can find it.
                val holder = option.beginImage.toView(App.instance).also {
                    line.beginView = it
                }
                // The icon set below is rendered before the image arrives; once it loads, the
                // marker gets a new icon rendered from the updated view.
                option.beginImage.image.loadImage(holder.imageView) {
                    line.beginView?.also { holder ->
                        line.beginMarker?.setIcon(LatLngUtils.fromView(holder.rootView))
                    }
                }
                markerOptions.anchor(0.5f, 0.5f)
                markerOptions.position(
                    option.points.first().let {
                        LatLng(it.latitude, it.longitude)
                    },
                )
                markerOptions.icon(LatLngUtils.fromView(holder.rootView))
                line.beginMarker = map.addMarker(markerOptions) as Marker
            }
            if (option.endImage != null) {
                val markerOptions = MarkerOptions()
                markerOptions.zIndex(101f)
                val holder = option.endImage.toView(App.instance).also {
                    line.endView = it
                }
                // Follows the same steps as the begin marker, but anchored on the last point.
                option.endImage.image.loadImage(holder.imageView) {
                    line.endView?.also { holder ->
                        line.endMarker?.setIcon(LatLngUtils.fromView(holder.rootView))
                    }
                }
                markerOptions.anchor(0.5f, 0.5f)
                markerOptions.position(
                    option.points.last().let {
                        LatLng(it.latitude, it.longitude)
                    },
                )
                markerOptions.icon(LatLngUtils.fromView(holder.rootView))
                line.endMarker = map.addMarker(markerOptions) as Marker
            }
        }.getOrElse {
            AppLog.instance.logError("OverlayManager", "add line exception", it)
        }

        // Moves the camera to fit the bounds of every line point, with zero padding.
        val metrics = App.instance.resources.displayMetrics
        map.moveCamera(
            CameraUpdateFactory.newLatLngBounds(
                LatLngUtils.boundsOf(
                    option.points.map {
                        LatLng(it.latitude, it.longitude)
                    },
                ), // bounds包含的多边形
                (metrics.widthPixels / metrics.scaledDensity).roundToInt(),
                (metrics.widthPixels / metrics.scaledDensity).roundToInt(),
                0,
            ),
        )
        // The holder is stored even when marker creation failed, so removeLine still removes
        // whatever was added.
        overlays["line-" + option.tag] = line
    }

    @SuppressLint("InflateParams")
    fun showPop(option: PopOption) {
        // The lookup happens before the empty-text check; empty text removes the pop and skips the
        // camera move.
        val holder = overlays["pop-" + option.tag] as? PopHolder
        if (option.text.isEmpty()) {
            removePop(option.tag)
            return
        }
        if (holder == null) {
            // The layout must hold a TextView tagged "text", and its text is set before the icon
            // is rendered, because the icon comes from the view.
            val popView = LayoutInflater.from(App.instance).inflate(R.layout.pop_marker, null)
            popView.findViewWithTag<TextView>("text").text = option.text
            val opt = MarkerOptions()
            opt.position(option.location.let { LatLng(it.latitude, it.longitude) })
            opt.icon(LatLngUtils.fromView(popView))
            // A bottom-centre anchor puts the pop's lower edge on the location, and z 1000 keeps
            // it above lines (100) and image markers (101).
            opt.anchor(0.5f, 1.0f)
            opt.zIndex(1000f)
            opt.setFlat(true)
            overlays["pop-" + option.tag] = PopHolder(
                infoWindow = map.addMarker(opt),
                view = popView,
            )
        } else {
            // An existing pop is updated in place; its icon is re-rendered after the text change
            // so the marker shows the new text.
            holder.view.findViewWithTag<TextView>("text").text = option.text
            holder.infoWindow.setPosition(
                option.location.let {
                    LatLng(it.latitude, it.longitude)
                },
            )
            holder.infoWindow.setIcon(LatLngUtils.fromView(holder.view))
        }
        // Centres the camera on the location for both new and updated pops, keeping the current
        // zoom.
        map.moveCamera(
            CameraUpdateFactory.newLatLng(
                option.location.let {
                    LatLng(it.latitude, it.longitude)
                },
            ),
        )
    }

    /**
     * Spreads colors over size points: each of the colors.size - 1 adjacent pairs gets size /
     * sections + 1 steps. For example, 3 colors and 10 points give 2 pairs of 6 steps, which makes
     * 12 colors, and these are cut to the first 9 (size - 1). A list at least size long is
     * returned unchanged. Callers pass two or more colors, because the pair count is used as a
     * divisor.
     */
    fun interpolateColors(colors: List<Int>, size: Int): List<Int> {
        if (colors.size >= size) {
            return colors
        } else {
            val sections = colors.size - 1
            val interpolationCount = size / sections + 1
            val interpolatedColors = mutableListOf<Int>()

            for (i in 0 until sections) {
                val color1 = colors[i]
                val color2 = colors[i + 1]

                val segmentColors = gradientSegment(color1, color2, interpolationCount)
                interpolatedColors.addAll(segmentColors)
            }
            return interpolatedColors.subList(0, (size - 1).coerceAtMost(interpolatedColors.size - 1))
        }
    }

    /**
     * Returns segPoints colors, stepping each ARGB channel linearly from beginColor and stopping
     * one step short of endColor; for example, 4 points give fractions 0, 0.25, 0.5 and 0.75.
     */
    fun gradientSegment(beginColor: Int, endColor: Int, segPoints: Int): List<Int> {
        val red1 = (beginColor shr 16 and 0xff) / 255f
        val green1 = (beginColor shr 8 and 0xff) / 255f
        val blue1 = (beginColor and 0xff) / 255f
        val alpha1 = (beginColor shr 24 and 0xff) / 255f
        val red2 = (endColor shr 16 and 0xff) / 255f
        val green2 = (endColor shr 8 and 0xff) / 255f
        val blue2 = (endColor and 0xff) / 255f
        val alpha2 = (endColor shr 24 and 0xff) / 255f

        val step = 1f / segPoints

        val segmentColors = mutableListOf<Int>()

        for (j in 0 until segPoints) {
            val red = red1 + (red2 - red1) * j * step
            val green = green1 + (green2 - green1) * j * step
            val blue = blue1 + (blue2 - blue1) * j * step
            val alpha = alpha1 + (alpha2 - alpha1) * j * step

            val interpolatedColor = argbColor(red, green, blue, alpha)
            segmentColors.add(interpolatedColor)
        }

        return segmentColors
    }

    fun removeLine(tag: String) {
        // An unknown tag removes nothing, but the placeholder is still refreshed.
        val holder = overlays.remove("line-" + tag) as? LineHolder
        holder?.removeFromMap(map)
        addPlaceholderMarker()
    }

    fun removePop(tag: String) {
        val holder = overlays.remove("pop-" + tag) as? PopHolder
        holder?.removeFromMap(map)
        addPlaceholderMarker()
    }

    // 1x1 透明图标
    private val blankIcon: BitmapDescriptor by lazy {
        // Created once on first use and shared by every placeholder marker.
        BitmapDescriptorFactory.fromBitmap(
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
        )
    }

    /**
     * Puts a new blank 1x1 marker at latitude and longitude zero, then runs a one-second alpha
     * animation from 0 to 0.1, repeated once.
     */
    fun addPlaceholderMarker() {
        placeholderMarker?.remove() // 移除已存在标记
        // addMarker may return null, in which case no animation is set and the start call does
        // nothing.
        placeholderMarker = map.addMarker(
            MarkerOptions().apply {
                position(LatLng(0.0, 0.0))
                icon(blankIcon)
            },
        )?.also {
            it.setAnimation(
                AlphaAnimation(0f, 0.1f).apply {
                    setDuration(1000)
                    setRepeatCount(1)
                },
            )
        }
        placeholderMarker?.startAnimation()
    }
}
