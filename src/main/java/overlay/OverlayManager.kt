/*
 * Draws recorded routes on an AMap and shows details for selected points. drawLine splits a route
 * into polyline segments at stay points, adds stay, scatter, begin and end markers, and files the
 * result under its tag in lineRegistry while also keeping it as currentLines. selectTrack and
 * showTrackPoint read the stayPoints, currentLines and sourcePoints lists that drawLine and
 * setSourcePoints build, so those must run first. Both routes end in showPointInfo, which reuses
 * one TrackMarker callout and an accuracy circle.
 */
package overlay

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import app.App
import app.map.marker2.ImageMarkerBase
import app.map.marker2.SimpleImageMarker
import app.map.marker2.TypedMarker
import app.map.overlay.PolylineOverlay
import app.map.overlay.StayPointMarker
import app.map.overlay.TrackMarker
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdate
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.animation.AlphaAnimation
import com.amap.api.maps.model.animation.Animation
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.roundToInt
import map.MapLocation
import mapimage.BitmapUtils
import mapimage.MarkerIcons
import overlay.PointType.Stay
import overlay.PointType.Susb
import overlay.PointType.Track
import resource.MuaResource
import top.brimetor.map.amap.R
import top.brimetor.map.amap.marker.options.GeoPoint
import top.brimetor.map.amap.marker.options.LineOption
import top.brimetor.map.amap.marker.options.TrackOption

class OverlayManager(val map: AMap, val resource: MuaResource) {

    /**
     * Holder from the latest drawLine call only, even when that call was merged into an older
     * registry entry; selectTrack works on its segments.
     */
    private var currentLines: LineHolder? = null

    /**
     * Single callout, created by the first showPointInfo and then moved and refilled for every
     * later point.
     */
    private var pointOverlay: TrackMarker? = null

    /**
     * Stay and track points of the latest drawLine, in route order; each point's index equals its
     * position here, so selectTrack can look stays up by index.
     */
    private var stayPoints: MutableList<GeoPoint>? = null
    private var trackPoints: MutableList<GeoPoint>? = null

    private var accuracyCircle: Circle? = null

    private var pulseMarker: Marker? = null

    /**
     * Maps "line-" plus a LineOption tag to its LineHolder; removeLine and drawLine's merge step
     * both build keys this way.
     */
    private val lineRegistry by lazy { mutableMapOf<String, Any>() }

    private val logTag = "OverlayManager"

    private var hhmm = SimpleDateFormat("HH:mm")
    private var hhmmss = SimpleDateFormat("HH:mm:ss")

    /**
     * Pulse marker icon: a 1×1 ARGB bitmap, built on first use.
     */
    private val dotIcon by lazy {
        BitmapDescriptorFactory.fromBitmap(
            Bitmap.createBitmap(
                1, 1,
                Bitmap.Config.ARGB_8888
            )
        )
    }

    /**
     * Works in two passes over lineOption.points: the first normalises types and numbers the
     * points, and the second builds segments and markers. Scatter points never join a line, and
     * they get markers only when isMoveCamera is true. With isReplaceLine false, the new overlays
     * are appended to the holder already registered under the same tag.
     */
    fun drawLine(
        lineOption: LineOption,
        isMoveCamera: Boolean = true,
        isShowStay: Boolean = true,
        isReplaceLine: Boolean = true
    ) {
        /**
         * when replacing, remove the line drawn before with the same tag
         */
        if (isReplaceLine) {
            removeLine(lineOption.tag)
        }

        // The old callout and circle belong to the previous route; the stay and track lists are
        // rebuilt for this one.
        clearPointInfo()
        clearAccuracyCircle()
        stayPoints = mutableListOf()
        trackPoints = mutableListOf()

        val trackLines: MutableList<PolylineOverlay> = mutableListOf()
        val annotations: MutableList<TypedMarker> = mutableListOf()
        val stayAnnotations: MutableList<StayPointMarker> = mutableListOf()
        val userTackAnnotations: MutableList<MutableList<TypedMarker>> = mutableListOf()
        val beginEndAnnotations: MutableList<ImageMarkerBase> = mutableListOf()

        var tackInc = 0
        var stayInc = 0

        // add relation for stay
        lineOption.points.forEach {
            // Susb points are rewritten to Track inside the caller's GeoPoint objects, so they are
            // numbered and drawn as ordinary track points.
            if (it.type == PointType.Susb.type) {
                it.type = PointType.Track.type
            }
            // Track and stay points use separate counters; for example, T,S,T,S get indexes
            // 0,0,1,1 and stayInc ends at 2.
            if (it.type == PointType.Track.type) {
                it.index = tackInc
                tackInc += 1
                trackPoints!!.add(it)
            } else if (it.type == PointType.Stay.type) {
                it.index = stayInc
                stayPoints!!.add(it)
                stayInc += 1
            }

        }

        var tackAnnotations: MutableList<TypedMarker> = mutableListOf()
        var tracks: MutableList<LatLng> = mutableListOf()
        val lineWidth = BitmapUtils.dpToPx(lineOption.lineWidth.toFloat())

        var minLng = Float.MAX_VALUE
        var maxLng = 0f
        var maxLat = Float.MAX_VALUE
        var minLat = 0f

        // firstLinePoint and lastPoint are the first and last non-scatter points and anchor the
        // begin and end markers; inc counts the points in the open segment.
        var lastPoint: GeoPoint? = null
        var firstLinePoint: GeoPoint? = null
        var inc = 0

        // draw points and lines
        lineOption.points.forEach {
            if (it.type == PointType.Scatter.type) {
                if (isMoveCamera) {
                    annotations.add(
                        TypedMarker(
                            map,
                            resource,
                            MapLocation(it.latitude, it.longitude),
                            R.drawable.ic_scatter_point
                        )
                    )
                }
            } else {
                if (firstLinePoint == null) {
                    firstLinePoint = it
                }

                lastPoint = it
                inc++

                tracks.add(LatLng(it.latitude, it.longitude))

                // A stay point closes the open segment and also starts the next one, so
                // neighbouring segments share it. For T,T,S,T,S: at the first S, inc is 3, so
                // T,T,S is drawn and tracks restarts as [S] with inc 1; the second S then closes
                // S,T,S.
                if (it.type == PointType.Stay.type) {
                    it.total = stayInc

                    if (inc >= 2) {
                        val lastLatLng: LatLng = tracks.last()

                        trackLines.add(
                            PolylineOverlay(
                                map,
                                resource,
                                tracks,
                                lineWidth
                            )
                        )

                        tracks = mutableListOf()

                        // set the last point as the first of next line
                        tracks.add(lastLatLng)
                        inc = 1

                        // Pushing one list per closed segment keeps userTackAnnotations
                        // index-aligned with trackLines; the lists stay empty because this loop
                        // adds no track markers.
                        userTackAnnotations.add(tackAnnotations)
                        tackAnnotations = mutableListOf()
                    }
                    // index + 1 == stayInc marks the last stay. For T,S,T, the single stay is both
                    // first and last, yet it gets a marker because a line already exists.
                    if (((it.index + 1) == stayInc || it.index == 0) && trackLines.size <= 0) {
                        // first or last stay point while no line has been drawn yet: no stay marker
                    } else if (isShowStay) {
                        stayAnnotations.add(
                            StayPointMarker(
                                map,
                                resource,
                                MapLocation(it.latitude, it.longitude),
                                it.index
                            )
                        )
                    }
                } else if (it.type == PointType.Track.type) {
                    // track points get no marker here
                }
            }

            minLng = if (it.longitude < minLng) it.longitude.toFloat() else minLng
            maxLng = if (it.longitude > maxLng) it.longitude.toFloat() else maxLng
            maxLat = if (it.latitude > maxLat) it.latitude.toFloat() else maxLat
            minLat = if (it.latitude < minLat) it.latitude.toFloat() else minLat

        }

        // Closes the trailing segment. A leftover single point, such as a stay that ended the
        // previous segment, draws nothing.
        if (inc >= 2) {
            val lineWidth = BitmapUtils.dpToPx(lineOption.lineWidth.toFloat())

            trackLines.add(
                PolylineOverlay(
                    map,
                    resource,
                    tracks,
                    lineWidth
                )
            )
            userTackAnnotations.add(tackAnnotations)
        }

        // Besides the begin marker, which is tagged with its GeoPoint, a stay marker numbered with
        // the first point's index is added at the same spot.
        if (firstLinePoint != null && lineOption.beginImage != null) {
            // add begin marker
            beginEndAnnotations.add(
                SimpleImageMarker(
                    map,
                    resource,
                    MapLocation(firstLinePoint!!.latitude, firstLinePoint!!.longitude),
                    lineOption.beginImage!!
                ).apply { setTag(firstLinePoint!!) }
            )

            // add stay marker at the beginning
            stayAnnotations.add(
                StayPointMarker(
                    map,
                    resource,
                    MapLocation(firstLinePoint!!.latitude, firstLinePoint!!.longitude),
                    firstLinePoint!!.index
                )
            )
        }

        if (lastPoint != null && lineOption.endImage != null) {
            // add end marker
            beginEndAnnotations.add(
                SimpleImageMarker(
                    map,
                    resource,
                    MapLocation(lastPoint!!.latitude, lastPoint!!.longitude),
                    lineOption.endImage!!
                ).apply { setTag(lastPoint!!) }
            )
        }

        trackLines.forEach {
            it.createOverlay()
        }

        showAllMarkers(stayAnnotations)

        showAllMarkers(annotations)

        showAllMarkers(beginEndAnnotations)

        // Fits the camera to all points, scatter points included. The width and height arguments
        // both come from screen width divided by scaledDensity, with zero padding.
        if (isMoveCamera) {
            val dm = App.getApp().resources.displayMetrics
            val bound = MarkerIcons.Helper.boundsOf(
                lineOption.points.map {
                    LatLng(it.latitude, it.longitude)
                }
            )
            val update: CameraUpdate = CameraUpdateFactory.newLatLngBounds(
                bound,
                (dm.widthPixels / dm.scaledDensity).roundToInt(),
                (dm.widthPixels / dm.scaledDensity).roundToInt(),
                0
            )
            map.moveCamera(update)
        }
        val holder = LineHolder(
            trackLines, annotations, stayAnnotations, userTackAnnotations, beginEndAnnotations
        )
        currentLines = holder
        // Appending into the registered holder lets a later removeLine hide both draws; if no
        // holder is registered yet, the new one is stored.
        if (!isReplaceLine) {
            val line = lineRegistry["line-" + lineOption.tag]
            if (line is LineHolder) {
                line.userTackLines.addAll(holder.userTackLines)
                line.scatterTrackMarkers.addAll(holder.scatterTrackMarkers)
                line.userStayAnnotations.addAll(holder.userStayAnnotations)
                line.userTackAnnotations.addAll(holder.userTackAnnotations)
                line.beginEndMarkers.addAll(holder.beginEndMarkers)
                lineRegistry["line-" + lineOption.tag] = line
            } else {
                lineRegistry["line-" + lineOption.tag] = holder
            }
        } else {
            lineRegistry["line-" + lineOption.tag] = holder
        }
    }

    /**
     * Stay points get a time range, a duration line and a 200 m circle. Track and Susb points get
     * time, address, speed and accuracy, plus a warning line for Susb. Other types only move the
     * callout, and every point sets the callout type to Stay.
     */
    @SuppressLint("InflateParams")
    fun showPointInfo(it: GeoPoint) {
        clearPointInfo();
        val location = MapLocation(it.latitude, it.longitude)
        if (pointOverlay == null) {
            pointOverlay = TrackMarker(
                map, resource, location, null, null, null, null, Susb.type
            )
        }

        val m: TrackMarker? = pointOverlay
        if (m != null) {
            m.location = location
            m.type = Stay.type
            accuracyCircle?.remove()
            if (it.type == Stay.type) {
                m.title = it.address
                var ts = hhmm.format(Date(System.currentTimeMillis()))
                // ts and lvts are epoch seconds. An lvts of 0 means the stay has no end yet, so
                // the range ends at the current time and the duration line says the stay is
                // ongoing.
                if (it.lvts > 0) {
                    ts = hhmm.format(Date(it.lvts.toLong() * 1000))
                }
                m.hint1 = hhmm.format(Date(it.ts.toLong() * 1000)) + " - " + ts

                if (it.lvts == 0) {
                    m.hint2 = "在这附近停留中"
                } else {
                    // For example, ts 1000 and lvts 6400 give 5400 s, which is 90 minutes, shown
                    // as 1 hour and (5400 − 3600) / 60 = 30 minutes.
                    val staySeconds = it.lvts - it.ts;
                    val minutes = staySeconds / 60;
                    if (minutes < 60) {
                        m.hint2 = "在这附近停留" + minutes + "分钟"
                    } else {
                        val hour = minutes / 60
                        m.hint2 = "在这附近停留" + hour + "小时" + (staySeconds - hour * 60 * 60) / 60 + "分钟"
                    }
                }
                showAccuracyCircle(it)
            } else if (it.type == Track.type || it.type == Susb.type) {
                m.hint1 = "时间: " + hhmmss.format(Date(it.ts.toLong() * 1000))
                if (it.address != null && it.address != "") {
                    m.title = it.address
                } else {
                    m.title = null
                }
                // Multiplying by 3.6 turns metres per second into km/h with two decimals, so 2.5
                // shows as 9.00; radius is rounded to whole metres.
                val s = String.format("%.2f", (it.speed * 3.6))
                val a = String.format("%.0f", it.radius)
                m.hint2 = "速度:" + s + "km/h 精度:" + a + "m"
                if (it.type == Susb.type) {
                    m.hint3 = "当前轨迹点可能不准确"
                } else {
                    m.hint3 = null
                }

            }
            m.updateOverlay()
        }
    }

    /**
     * Replaces any earlier pulse marker with one at latitude 0, longitude 0 and plays an alpha
     * animation from 0 to 0.1 over 1000 ms, repeat count 1.
     */
    fun showPulseMarker() {
        pulseMarker?.remove()
        val markerOptions = MarkerOptions().position(LatLng(0.0, 0.0)).icon(dotIcon)
        pulseMarker = map.addMarker(markerOptions)
        pulseMarker?.also {
            val animation: Animation = AlphaAnimation(0f, 0.1f);
            animation.setDuration(1000)
            animation.setRepeatCount(1)
            it.setAnimation(animation)
        }
        pulseMarker?.startAnimation()
    }

    fun clearAccuracyCircle() {
        accuracyCircle?.remove()
    }

    /**
     * An unknown tag hides nothing, but the pulse marker is re-added either way.
     */
    fun removeLine(tag: String) {
        (lineRegistry.remove("line-$tag") as? LineHolder)?.removeFromMap(map)
        showPulseMarker()
    }

    fun clearPointInfo() {
        pointOverlay?.hideOverlay()
    }

    /**
     * Option type 1 opens the callout for the stay at option.index. Any other type hides the
     * callout and all segments, updates each line with highlighted set only for option.index, and
     * shows that segment's markers; an index past the last segment highlights nothing.
     */
    fun selectTrack(option: TrackOption) {
        accuracyCircle?.remove()
        val type = option.type
        Log.i(logTag, "receive track option $option type:${type}")
        if (type == 1) {
            // stay points
            stayPoints?.also {
                if (it.size > option.index) {
                    showPointInfo(it.get(option.index))
                }
            }
        } else {
            // track points
            clearPointInfo()
            currentLines?.also {
                it.userTackAnnotations.forEach { ann ->
                    ann.forEach {
                        it.hideOverlay()
                    }
                }
                it.userTackLines.forEach {
                    it.hideOverlay()
                }
                for (i in 0 until it.userTackLines.size) {
                    it.userTackLines[i].highlighted = i == option.index
                    it.userTackLines[i].updateOverlay()
                }
                // show the selected track's points; an index past the segments shows none, as for stays
                it.userTackAnnotations.getOrNull(option.index)?.let { annotations -> showAllMarkers(annotations) }
            }
        }
    }

    /**
     * Points from the last setSourcePoints call; each marker's tag is its position here, which
     * showTrackPoint takes as its index.
     */
    val sourcePoints = ArrayList<GeoPoint>()
    private val pointMarkers = ArrayList<TypedMarker>()

    fun showTrackPoint(index: Int) {
        Log.i(logTag, "receive show track point ${index}")
        if (index < sourcePoints.size) {
            showPointInfo(sourcePoints.get(index))
        }
    }

    /**
     * Adds a fixed 200 m circle without removing the earlier one; showPointInfo removes that
     * first.
     */
    fun showAccuracyCircle(it: GeoPoint) {
        val center = LatLng(it.latitude, it.longitude)
        accuracyCircle = map.addCircle(
            CircleOptions()
                .center(center)
                .radius(200.0)
                .fillColor(Color.parseColor("#4DCCB1F5"))
                .strokeColor(Color.parseColor("#B3CCB1F5"))
                .strokeWidth(2f)
        )
    }

    /**
     * Old markers are hidden and both lists cleared. Then one marker per point is made, using the
     * suspect icon for Susb, typed "track_point" and tagged with its position, and sus is written
     * into each caller's GeoPoint.
     */
    fun setSourcePoints(data: List<GeoPoint>) {
        pointMarkers.forEach {
            it.hideOverlay()
        }
        sourcePoints.clear()
        pointMarkers.clear()
        repeat(data.size) {
            val item = data[it]
            item.sus = item.type == Susb.type;

            var resId = R.drawable.ic_track_point;
            if (item.sus) {
                resId = R.drawable.ic_track_point_sus;
            }

            val marker = TypedMarker(
                map, resource,
                MapLocation(item.latitude, item.longitude), resId
            ).apply {
                setType("track_point")
                setTag(it)
            }
            pointMarkers.add(marker)
        }

        showAllMarkers(pointMarkers)
        sourcePoints.addAll(data)
    }
}
