/*
 * Plays a track as an animation on the AMap map. setAnimateConfig densifies the track's points and
 * moves the camera to the first point, then startTrack drives a MovingPointOverlay along the path
 * for durationPerPoint seconds per point, divided by speedFactor. While it moves, a main-looper
 * Handler runs two loops: one re-centers the camera each second while following is true, and one,
 * every moveDelay ms, moves the AnimateTrackMarker, updates its time-ago label and redraws a short
 * tail line. These loops and setSpeedFactor share pathPoints, track, tailPoints, startTime and
 * totalDuration. reset clears them and runs when the overlay reports completion.
 */
package amap.mua

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.map.MapController
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.utils.SpatialRelationUtil
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import map.MapLocation
import map.asGender
import map.marker.AnimateTrackMarker
import top.brimetor.map.amap.R
import top.brimetor.map.amap.marker.options.AnimateTrack
import top.brimetor.map.amap.marker.options.GeoPoint
import top.brimetor.map.amap.marker.options.LineOption

/**
 * 基于地图控制的简单封装，为轨迹 Marker 创建扩展图层，同步展示拖尾
 */
class AnimateTrackManager(private val controller: MapController) {
    private val TAG = "AnimateTrackManager"

    /**
     * Read by followCamera; stopFollow clears it, and startTrack or setFollowEnabled(true) sets it
     * again.
     */
    private var following = true
    /**
     * Divides the overlay duration, so 2.0 halves the remaining playing time.
     */
    private var speedFactor = 1.0

    private val metersPerFrame = 30      // 插值时两个坐标点之间间距
    private val durationPerPoint = 0.1   // 每个轨迹点分配的动画时间
    /**
     * Held in unscaled seconds; setSpeedFactor replaces it with the part still left.
     */
    private var totalDuration = .0       // 当前轨迹总的时间
    private var startTime = 0L           // 开启轨迹动画的时间

    private val WHAT_FOLLOW = 815        // Handler 消息类型：镜头跟随 / 更新 Marker 与拖尾
    /**
     * Message type that drives updateMarkerAndLine.
     */
    private val WHAT_MOVE = 816

    /**
     * Set by startTrack until reset; startTrack returns early while it is set.
     */
    private var moveOverlay: MovingPointOverlay? = null
    private var trackMarker: AnimateTrackMarker? = null
    /**
     * Densified path, index-aligned with track.points so a nearest-point index picks the same
     * point in both.
     */
    private val pathPoints = ArrayList<LatLng>()
    private val moveDelay = 25L          // Marker 与拖尾刷新的时间间隔

    private var progress = .0
    private var track: AnimateTrack? = null

    /**
     * Up to four latest marker positions, drawn as the tail and reused as a ring.
     */
    private val tailPoints = ArrayList<GeoPoint>()

    /**
     * Bound to the main looper, so both loops run on the main thread like reset.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                WHAT_FOLLOW -> followCamera()
                WHAT_MOVE -> updateMarkerAndLine()
            }
        }
    }

    /**
     * Cancels both loops before destroying the overlay, so no queued tick reaches a destroyed
     * overlay; track and pathPoints are kept.
     */
    fun reset() {
        handler.removeMessages(WHAT_FOLLOW)
        handler.removeMessages(WHAT_MOVE)

        moveOverlay?.stopMove()
        moveOverlay?.removeMarker()
        moveOverlay?.destroy()
        moveOverlay = null

        trackMarker?.let {
            it.hideOverlay()
        }
        trackMarker = null

        progress = .0
        startTime = 0L
        tailPoints.clear()
        controller.trackHelper?.removeLine("animate-track-tag")
    }

    /**
     * Treats ts as epoch seconds. Example: 5400 s gives 90 minutes, between 60 and 1440, so 1小时前;
     * 200000 s gives 3333 minutes, and 3333/60/24 gives 2天前.
     */
    fun formatTimeAgo(point: GeoPoint): String {
        val passed = System.currentTimeMillis() / 1000 - point.ts
        val minute = 60L
        val minutesPerDay = 24 * minute

        val minutes = passed / minute
        if (minutes < minute) return "${minutes}分钟前"
        if (minutes >= minute && minutes < minutesPerDay) return "${minutes / minute}小时前"
        return "${minutes / minute / 24}天前"
    }

    /**
     * 对轨迹做插点，让路径更平滑
     */
    fun interpolatePoints(pathPoints: MutableList<LatLng>) {
        // Walks track.points by index but reads the next coordinate from the given pathPoints, so
        // both must hold the same points in order; both lists are replaced in place.
        val newPoints = ArrayList<GeoPoint>()
        val newPathPoints = ArrayList<LatLng>()
        for ((index, first) in track?.points?.withIndex() ?: emptyList<IndexedValue<GeoPoint>>()) {
            val latLng = LatLng(first.latitude, first.longitude)
            newPoints.add(first)
            newPathPoints.add(latLng)
            // The last point has no successor, so nothing follows it.
            if (index + 1 < pathPoints.size) {
                val nextPoint = pathPoints[index + 1]
                val gapDistance = AMapUtils.calculateLineDistance(latLng, nextPoint)
                // Count of metersPerFrame gaps: 95 m gives 3.17, each delta is divided by 4.17 and
                // steps 0 to 2 run.
                val dis = gapDistance / metersPerFrame
                if (dis > .0f) {
                    val lat = (nextPoint.latitude - first.latitude) / (1 + dis)
                    val lng = (nextPoint.longitude - first.longitude) / (1 + dis)
                    for (step in 0 until dis.toInt()) {
                        val interLatitude = first.latitude + (step * lat)
                        val interLongitude = first.longitude + (step * lng)
                        // Copies every field but position from the segment start, so labels along
                        // a segment show its start time.
                        val interPoint = GeoPoint(
                            interLatitude,
                            interLongitude,
                            first.radius,
                            first.speed,
                            first.ts,
                            first.type,
                            first.lvts,
                            first.address
                        )

                        newPoints.add(interPoint)
                        newPathPoints.add(LatLng(interLatitude, interLongitude))
                    }
                }
            }
        }
        // Rewrites the caller's list so setAnimateConfig sees the densified path.
        pathPoints.clear()
        pathPoints.addAll(newPathPoints)

        // Keeps track.points aligned with pathPoints for updateMarkerAndLine.
        this.track?.points?.clear()
        this.track?.points?.addAll(newPoints)
    }

    fun startTrack(track: AnimateTrack, pathPoints: MutableList<LatLng>, startPoint: LatLng) {
        // Sent even when an animation is already running and the call returns next.
        controller.channel.invokeMethod("event:onAnimateTrackStart", "")
        if (moveOverlay != null) {
            return
        }
        tailPoints.clear()
        controller.trackHelper?.removeLine("animate-track-tag")
        val address = formatTimeAgo(track.points.first())
        // For example, 200 points give 20 seconds at speedFactor 1.0.
        totalDuration = durationPerPoint * pathPoints.size
        trackMarker = AnimateTrackMarker(
            controller.map,
            controller.muaResource,
            MapLocation(startPoint.latitude, startPoint.longitude, .0f, .0f, .0f, 0),
            controller.muaResource.asGender(),
            address,
            track.image
        )
        trackMarker!!.updateOverlay()

        val marker = controller.map.addMarker(MarkerOptions()
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.P))
        // 锚点设在图标正中间
            .anchor(0.5f, 0.5f))

        moveOverlay = MovingPointOverlay(controller.map, marker)
        // 找到离起点最近的路径点，只保留从该点开始的部分
        val start = SpatialRelationUtil.calShortestDistancePoint(pathPoints, startPoint)
        // Replacing the nearest point with startPoint makes the overlay begin exactly there.
        pathPoints[start.first] = startPoint
        val subList = pathPoints.subList(start.first, pathPoints.size)

        moveOverlay?.setPoints(subList)
        // The scaled seconds are truncated: 20 at factor 3.0 gives 6.
        moveOverlay?.setTotalDuration((totalDuration / speedFactor).toInt())
        moveOverlay?.startSmoothMove()
        // 记录点开始动画前的时间戳，是为了在切换速度的时候，
        // 可以方便重新计算动画剩余时间
        startTime = System.currentTimeMillis()
        moveOverlay?.setMoveListener {
            if (it == .0) {   // 值为 0 时视为动画结束
                // The listener runs on the overlay's thread: reset runs on the main thread with the
                // handler that uses the same state.
                GlobalScope.launch(Dispatchers.Main) {
                    controller.channel.invokeMethod("event:onAnimateTrackDone", "")
                    reset()
                }
            }
        }

        // Both loops restart from an empty queue; camera following first runs after 1 s, while the
        // marker loop starts after moveDelay.
        following = true
        handler.removeMessages(WHAT_FOLLOW)
        handler.removeMessages(WHAT_MOVE)
        handler.sendEmptyMessageDelayed(WHAT_FOLLOW, 1000L)
        handler.sendEmptyMessageDelayed(WHAT_MOVE, moveDelay)
    }

    /**
     * Sending WHAT_FOLLOW at once re-centers now instead of at the next one-second tick.
     */
    fun setFollowEnabled(enabled: Boolean) {
        following = enabled
        handler.removeMessages(WHAT_FOLLOW)
        if (following) {
            handler.sendEmptyMessage(WHAT_FOLLOW)
        }
    }

    /**
     * Restarts the overlay from its current position with the remaining path and a rescaled
     * duration; with no animation the factor is only stored for the next startTrack.
     */
    fun setSpeedFactor(factor: Double) {
        val previousFactor = speedFactor
        speedFactor = factor
        moveOverlay?.let {
            val curPoint = it.position
            val pathPoints = ArrayList<LatLng>()

            // Copied so replacing a point below leaves this.pathPoints unchanged.
            pathPoints.addAll(this.pathPoints)
            val start = SpatialRelationUtil.calShortestDistancePoint(pathPoints, curPoint)
            pathPoints[start.first] = curPoint

            val subList = pathPoints.subList(start.first, pathPoints.size)
            it.setPoints(subList)

            // 记录从开始到修改速度前的时间，这个时间里面已经完成的进度不变,剩下的时间根据新的比例重新计算
            // The elapsed seconds ran at the previous speed; the rest becomes the new whole.
            val elapsedSeconds = (System.currentTimeMillis() - startTime).toFloat() / 1000
            val leftDuration = totalDuration - elapsedSeconds * previousFactor
            // Example: total 20, 5 s at factor 1.0, new factor 2.0: 15 unscaled seconds remain,
            // the overlay gets 7, and totalDuration becomes 15.
            it.setTotalDuration((leftDuration / factor).toInt())
            totalDuration = leftDuration
            // Later speed changes measure elapsed time from here.
            startTime = System.currentTimeMillis()

            it.startSmoothMove()
        }
    }

    /**
     * Stores the track, densifies the path and moves the camera to its start over 1000 ms;
     * startTrack runs on finish or cancel, so an interrupted camera move still starts playback.
     */
    fun setAnimateConfig(option: AnimateTrack) {
        track = option
        val points = option.points
        val pathPoints = points.map { LatLng(it.latitude, it.longitude) }.toMutableList()
        this.pathPoints.clear()
        interpolatePoints(pathPoints)           // 进行 Marker 坐标点插值，使轨迹绘制更平滑
        this.pathPoints.addAll(pathPoints)
        // An empty points list makes this index throw.
        val startPoint = pathPoints[0]

        // New tilt is 90 minus the current one: 30 becomes 60.
        val tilt = 90f - controller.map.cameraPosition.tilt
        val update =
            CameraUpdateFactory.newCameraPosition(CameraPosition(startPoint, 14f, tilt, .0f))
        controller.map.animateCamera(update, 1000, object : AMap.CancelableCallback {
            override fun onCancel() {
                startTrack(option, pathPoints, startPoint)
            }

            override fun onFinish() {
                startTrack(option, pathPoints, startPoint)
            }
        })
    }

    /**
     * 停止镜头跟随轨迹移动
     */
    fun stopFollow() {
        // Acts only while following with a marker present, so repeated calls post one onMapMove
        // event.
        if (following && trackMarker != null) {
            following = false
            GlobalScope.launch(Dispatchers.Main) {
                controller.channel.invokeMethod("event:onMapMove", null)
            }
            handler.removeMessages(WHAT_FOLLOW)
        }
    }

    /**
     * Removing any queued tick first keeps at most one pending; when following is false the loop
     * ends here.
     */
    fun followCamera() {
        handler.removeMessages(WHAT_FOLLOW)
        if (following) {
            moveOverlay?.let {
                val position = it.position
                controller.map.animateCamera(CameraUpdateFactory.newLatLng(position))
            }
            handler.sendEmptyMessageDelayed(WHAT_FOLLOW, 1000L)
        }
    }

    /**
     * Labels the marker with the age of the nearest densified point, moves it, sets its phase and
     * redraws the tail; it reschedules only while track and moveOverlay are set, so reset ends the
     * loop.
     */
    fun updateMarkerAndLine() {
        handler.removeMessages(WHAT_MOVE)
        track?.let { track ->
            moveOverlay?.let { overlay ->
                val curPoint = overlay.position
                val pathPoints = ArrayList<LatLng>()
                pathPoints.addAll(this.pathPoints)
                // 结果里 first 为最近点的下标
                val start = SpatialRelationUtil.calShortestDistancePoint(pathPoints, curPoint)
                val address = formatTimeAgo(track.points[start.first])
                trackMarker?.label = address

                // Longitude change since the newest tail point: negative gives phase 2, positive
                // 1, none 0.
                val distance = if (tailPoints.size > 0) {
                    curPoint.longitude - tailPoints[tailPoints.size - 1].longitude
                } else .0
                val phase = when {
                    distance < 0 -> 2
                    distance > 0 -> 1
                    else -> 0
                }
                trackMarker?.marker?.position = LatLng(curPoint.latitude, curPoint.longitude)
                trackMarker?.location =
                    MapLocation(curPoint.latitude, curPoint.longitude, .0f, .0f, .0f, 0)
                trackMarker?.phase = phase
                pathPoints[start.first + 1] = curPoint

                // At four points the oldest is overwritten with the current position and moved to
                // the end, keeping the four latest without allocating; before that, points are
                // appended.
                val tailPoints = if (tailPoints.size >= 4) {
                    tailPoints[0].latitude = curPoint.latitude
                    tailPoints[0].longitude = curPoint.longitude
                    val first = tailPoints.removeAt(0)
                    tailPoints.add(first)
                    tailPoints
                } else {
                    tailPoints.add(GeoPoint(curPoint.latitude, curPoint.longitude, .0, .0, 0, -1, 0, ""))
                    tailPoints
                }

                // Uses the tag that reset and startTrack remove.
                val lineOption = LineOption(
                    "animate-track-tag",
                    tailPoints,
                    listOf(0L),
                    null,
                    null,
                    5.0,
                )
                controller.trackHelper?.drawLine(lineOption, false, false, false)
                handler.sendEmptyMessageDelayed(WHAT_MOVE, moveDelay)
            }
        }
    }
}
