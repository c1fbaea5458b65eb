/*
 * Dispatches "basic" channel method ids to camera moves, marker-layer updates, track and line
 * drawing, map mode switches, screen-coordinate lookups and screenshots. JSON payloads are decoded
 * with Gson into option types, and map payloads go through MapLocation.fromArguments. The results
 * are handed to the controller's track helper, to the layer from MapMethodHandler or to the AMap
 * camera. update_location stores the latest location in lastLocation so that location_me can later
 * animate back to it. Most branches reply synchronously, but capture replies from the screenshot
 * callback.
 */
package app.mapchannel

import android.graphics.Bitmap
import android.util.Log
import app.App
import app.map.MapController
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdate
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import map.MapLocation
import map.toLatLng
import mapimage.MarkerIcons
import top.brimetor.map.amap.marker.options.GeoPoint
import top.brimetor.map.amap.marker.options.LineOption
import top.brimetor.map.amap.marker.options.LivingPoint
import top.brimetor.map.amap.marker.options.SignRecommend
import top.brimetor.map.amap.marker.options.TrackOption

class BasicHandler(controller: MapController) :
    MapMethodHandler(controller, "basic") {

    /**
     * Written only by update_location while controller.isUseState() is false; until then
     * location_me does nothing.
     */
    private var lastLocation: MapLocation? = null

    override fun handleCall(methodId: String, call: MethodCall, result: MethodChannel.Result) {
        when (methodId) {

            "update_points" -> {
                // 更新源点
                val sourcePointType = object : TypeToken<List<GeoPoint>>() {}.type
                // A null or empty payload makes Gson return null, and that is answered with false.
                val sourcePoints: List<GeoPoint>? =
                    Gson().fromJson(call.arguments<String?>(),sourcePointType)
                if (sourcePoints == null) {
                    result.success(false)
                    return
                }
                // If the controller has no track helper, the points are dropped but the call still
                // answers true.
                controller.trackHelper?.setSourcePoints(sourcePoints)
                result.success(true)
            }

            "add_gd" -> {
                val signRecommendJson: String = call.arguments<String>()!!
                val signRecommendType = object : TypeToken<List<SignRecommend>>() {}.type
                val signRecommends: List<SignRecommend> =
                    Gson().fromJson(signRecommendJson, signRecommendType)
                // The layer receives both the parsed list and the raw JSON string it came from.
                layer.setSignRecommends(signRecommends, signRecommendJson)
                result.success(true)
            }

            "clean_gd" -> {
                layer.clearSignMarkers()
                result.success(true)
            }

            "show_gd" -> {
                // The index is passed on exactly as sent; no range check happens here.
                val index: Int = call.arguments<Int>()!!
                layer.selectMarker(index)
                result.success(true)
            }

            // 活体点
            "clean_living" -> {
                layer.clearLivingPoints()
                result.success(true)
            }

            "add_living" -> {
                val livingPointJson: String = call.arguments<String>()!!
                val livingPointType =
                    object : TypeToken<List<LivingPoint>>() {}.type
                val livingPoints: List<LivingPoint> =
                    Gson().fromJson(livingPointJson, livingPointType)
                layer.setLivingPoints(livingPoints, livingPointJson)
                result.success(true)
            }

            "update_location" -> {

                // The camera follows incoming locations only when isUseState() is false; otherwise
                // lastLocation stays unchanged, and the reply is true either way.
                if (!controller.isUseState()) {
                    val location = MapLocation.fromArguments(call.arguments as Map<*, *>)
                    if (location != null) {
                        lastLocation = location
                        Log.w("BasicHandler", " move camera to location: ${location.toLatLng()}")
                        map.moveCamera(CameraUpdateFactory.newLatLng(location.toLatLng()))
                    }
                }
                result.success(true)
            }

            "del_line" -> {
                // A null id is turned into an empty string before the removal is requested.
                val lineId = call.arguments<String?>() ?: ""
                controller.trackHelper?.removeLine(lineId)
                result.success(true)
            }

            "add_line" -> {
                // 画线
                val lineOption: LineOption? = runCatching {
                    call.arguments<String?>()?.let {
                        Gson().fromJson(it, LineOption::class.java)
                    }
                }.getOrNull()
                if (lineOption == null) {
                    result.success(false)
                    return
                }
                controller.trackHelper?.drawLine(lineOption)
                result.success(true)
            }

            "enableAbroadMap" -> {
                //海外地图为true
                val openAbroad = call.arguments<Boolean?>() ?: false
                // A missing argument counts as false, so it switches the abroad map off.
                if (openAbroad) {
                    controller.setOpenAbroad(true)
                } else {
                    controller.setOpenAbroad(false)
                }
                result.success(true)
            }

            // 展示活动轨迹
            "show_track" -> {
                val option: TrackOption? = runCatching {
                    call.arguments<String?>()?.let {
                        Gson().fromJson(it, TrackOption::class.java)
                    }
                }.getOrNull()
                if (option == null) {
                    result.success(false)
                    return
                }
                this.showTrack(option)
                result.success(true)
            }
            // 定位到我的位置
            "location_me" -> {
                // Zooms to 18 over 300 ms; with no stored location nothing moves, but the reply is
                // still true.
                lastLocation?.let {
                    val zoom = 18f
                    val update = CameraUpdateFactory.newLatLngZoom(it.toLatLng(), zoom)
                    animateCamera(update, 300L)
                }
                result.success(true)
            }

            "locate_model" -> {
                // A null argument becomes an empty string, and a null update from
                // buildLocateUpdate means the camera stays put.
                val update = layer.buildLocateUpdate(call.arguments() ?: "")
                update?.let { animateCamera(it, 300L) }
                result.success(true)
            }

            "scrollBy" -> {
                // Offsets arrive as doubles and are narrowed to float, and a missing axis counts
                // as 0. For example, {x: 100.0} scrolls only horizontally.
                val animate = call.argument<Boolean>("animate") ?: true
                val dx = call.argument<Double>("x")?.toFloat() ?: 0f
                val dy = call.argument<Double>("y")?.toFloat() ?: 0f
                val update = CameraUpdateFactory.scrollBy(dx, dy)
                if (animate) {
                    animateCamera(update, 300L)
                } else {
                    map.moveCamera(update)
                }
                result.success(true)
            }

            "state_visible" -> {
                val visible = call.argument<Boolean>("visible") ?: true
                layer.setEnabled(visible)
                result.success(true)
            }

            "updateMapType" -> {
                // Any value other than 1, including null, selects map type 0.
                val mapType = call.arguments<Int?>() ?: 0
                if(mapType == 1){
                    controller.setMapType(1)
                }else{
                    controller.setMapType(0)
                }
                result.success(true)
            }

            "center_location" -> {
                // Without a zoom argument the current camera zoom is kept, so only the centre
                // moves.
                val zoom = call.argument<Double>("zoom") ?: map.cameraPosition.zoom.toDouble()
                val locationMap = call.argument<Map<*, *>>("location")
                locationMap?.let {
                    val location = MapLocation.fromArguments(it)
                    if (location != null) {
                        val update =
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(location.latitude, location.longitude),
                                zoom.toFloat()
                            )
                        animateCamera(update, 100L)
                    }
                }
                result.success(true)
            }

            "center_location_bounds" -> {
                // Both corners must be present and must parse; if either fails, nothing moves but
                // the reply is still true.
                call.argument<Map<*, *>>("n")?.let { nMap ->
                    val n = MapLocation.fromArguments(nMap) ?: return@let null
                    // The bounds are fitted into 80% of the display with zero padding. For
                    // example, a 1080x2340 screen gives 864x1872.
                    val width = (App.getApp().resources.displayMetrics.widthPixels * 0.8).toInt()
                    val height = (App.getApp().resources.displayMetrics.heightPixels * 0.8).toInt()
                    call.argument<Map<*, *>>("s")?.let { sMap ->
                        val s = MapLocation.fromArguments(sMap) ?: return@let
                        val animate = call.argument<Boolean?>("animate") ?: true
                        val update = CameraUpdateFactory.newLatLngBounds(
                            MarkerIcons.boundsOfCorners(n.toLatLng(), s.toLatLng()),
                            width,
                            height,
                            0
                        )
                        if (animate) {
                            animateCamera(update, 300L)
                        } else {
                            map.moveCamera(update)
                        }
                    }
                }
                result.success(true)
            }

            "mapViewOffset" -> {
                // 需要经纬度
                val args = call.arguments as Map<*, *>
                val location = MapLocation.fromArguments(args)
                // 将经纬度转为屏幕坐标,通过 Projection.toScreenLocation() 获取屏幕坐标
                val screenLocation = if (location != null) {
                    map.projection?.toScreenLocation(location.toLatLng())
                } else {
                    null
                }
                if (screenLocation == null) {
                    result.error("location is null", "location is null", null)
                    return
                }
                // The point's x and y come back as a map, for example {x: 540, y: 960}.
                val screenLocationMap = mapOf("x" to screenLocation.x, "y" to screenLocation.y)
                result.success(screenLocationMap)
            }

            "capture" -> {
                try {
                    // The reply is sent later by ScreenshotCallback; this catch only covers
                    // exceptions thrown while making the request.
                    controller.map.getMapScreenShot(ScreenshotCallback(result))

                } catch (throwable: Throwable) {
                    result.error("capture failed", throwable.message, throwable.message)
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Forwards the index to the track helper and does nothing when there is no helper.
     */
    fun setDisplayIndex(index: Int) {
        controller.trackHelper?.showTrackPoint(index)
    }

    fun showTrack(option: TrackOption) {
        controller.trackHelper?.selectTrack(option)
    }

    /**
     * Every camera animation in this handler goes through here with a fresh AnimateCancelCallback.
     */
    private fun animateCamera(update: CameraUpdate, time: Long) {
        map.animateCamera(
            update,
            time,
            AnimateCancelCallback()
        )
    }

    /**
     * Both listener overloads feed into deliverBitmap, and the status value is ignored.
     */
    class ScreenshotCallback(
        private val result: MethodChannel.Result
    ) : AMap.OnMapScreenShotListener {

        override fun onMapScreenShot(bitmap: Bitmap?) {
            deliverBitmap(bitmap)
        }

        override fun onMapScreenShot(bitmap: Bitmap?, status: Int) {
            deliverBitmap(bitmap)
        }

        /**
         * Answers once per callback: an error for a null bitmap, otherwise the PNG bytes.
         */
        private fun deliverBitmap(bitmap: Bitmap?) {
            if (bitmap == null) {
                Log.e("BasicHandler", "地图组件截屏失败。。。")
                result.error("capture failed", "截图失败", "")
                return
            }
            val stream = ByteArrayOutputStream()
            stream.use {
                // PNG is lossless, so the quality argument 80 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, it)
                // The bytes are read inside use, before the stream is closed.
                result.success(it.toByteArray())
            }
        }
    }

}

/**
 * Logs a warning when a camera animation is cancelled and ignores completion.
 */
class AnimateCancelCallback : AMap.CancelableCallback {
    override fun onCancel() {
        Log.w("BasicHandler", "animate camera canceled")
    }

    override fun onFinish() {}
}
