/*
 * Routes calls on the "basic" Flutter channel to the AMap map, the living-point marker controller
 * and the overlay helper inherited from MapHandler. Each branch decodes its own arguments: JSON
 * strings through Gson or Klaxon, maps through GeoPoint2.fromMap, or named arguments. It then acts
 * on the map and replies on the MethodChannel.Result. Most branches reply synchronously, while
 * capture replies later from ScreenShotCallback. The only state kept between calls is
 * lastLocation, which update_location writes and location_me reads, and animated camera moves go
 * through animateCamera.
 */
package app.map.handler

import android.graphics.Bitmap
import android.util.Log
import app.core.App
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdate
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.beust.klaxon.Klaxon
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import geo.LatLngUtils
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import map.amap.MapController
import model.GeoPoint2
import model.GeoUtil
import top.brimetor.map.amap.marker.options.LineOption
import top.brimetor.map.amap.marker.options.LivingPoint
import top.brimetor.map.amap.marker.options.PopOption

class BasicHandler(controller: MapController):MapHandler(controller,"basic"){
    /**
     * Set only by update_location while state mode is off; while it is null, location_me leaves
     * the camera where it is.
     */
    var lastLocation: GeoPoint2? = null
    override fun handle(methodId: String, call: MethodCall, result: MethodChannel.Result) {
        when(methodId){
            "add_living"->{
                // The anonymous TypeToken subclass keeps the generic element type
                // List<LivingPoint> for Gson, which a plain class literal would lose to erasure.
                val type = object :TypeToken<List<LivingPoint>>(){}.type
                val pts = Gson().fromJson<List<LivingPoint>>(call.arguments<String>(),type)
                // The raw JSON string is passed along with the parsed list, and a null argument
                // makes the !! throw before any reply is sent.
                getLiving().setLivingPoints(pts,call.arguments<String>()!!)
                result.success(true)
            }
            "clean_living"->{
                getLiving().clearLivingPoints()
                result.success(true)
            }
            "update_location"->{
                // The camera follows the location only when the state mode is off
                if (!controller.isUseState()){
                    // The cast throws if the arguments are not a map; if fromMap yields null,
                    // neither the camera nor lastLocation changes, yet the reply is still true.
                    val location = GeoPoint2.fromMap(call.arguments as Map<*, *>)
                    if (location != null){
                        // Because this is the only write, in state mode location_me keeps using
                        // the location recorded before that mode was switched on.
                        lastLocation = location;
                        val logMsg = " move camera to location: ${GeoUtil.toLatLng(location)}"
                        Log.w("BasicHandler", logMsg)
                        val update = CameraUpdateFactory.newLatLng(GeoUtil.toLatLng(location))
                        getMap().moveCamera(update)
                    }
                }
                result.success(true)
            }
            "location_me"->{
               // Copied to a local so the smart cast holds for the mutable property; the camera
               // then animates to zoom 18 over 300 ms.
               val loc = lastLocation
                if (loc != null){
                   val latLng = GeoUtil.toLatLng(loc)
                    val update = CameraUpdateFactory.newLatLngZoom(latLng,18f)
                    animateCamera(update, 300L)
                }
                result.success(true)
            }
            "scrollBy"->{
                // animate defaults to true, and a missing x or y scrolls 0 pixels on that axis;
                // channel numbers arrive as Double and are narrowed, so x = 12.5 becomes 12.5f.
                val shouldAnimate = (call.argument<Boolean>("animate")?:true)
                val dx = call.argument<Double>("x")?.toFloat()?:0f
                val dy = call.argument<Double>("y")?.toFloat()?:0f
                val update = CameraUpdateFactory.scrollBy(dx,dy)
                if (shouldAnimate) {
                    animateCamera(update, 300L)
                }
                else getMap().moveCamera(update)
                result.success(true)
            }
            "show_pop"->{
              // Any parse failure, or a null argument, yields null and a false reply instead of a
              // channel error.
              val option = try {
                  val str = call.arguments<String>()
                  str?.let { Klaxon().parse<PopOption>(it) }
              }catch (ex:Throwable){
                  null
              }
                if (option == null){
                    result.success(false)
                }
                else{
                    helper.showPop(option)
                    result.success(true)
                }
            }
            "hide_pop"->{
              // A missing tag becomes the empty string and is still passed to removePop.
              val tag = call.arguments<String>()?:""
                helper.removePop(tag)
                result.success(true)
            }
            "locate_model"->{
                val modelCode = call.arguments<String>()?:""

                // A null update leaves the camera unchanged, but the reply is still true.
                val update = getLiving().getCameraForMode(modelCode)
                if (update != null){
                    animateCamera(update,300L)
                }
                result.success(true)
            }
            "updateMapType"->{
                val type = call.arguments<Int>()
                // Only 1 selects satellite; null, 0 or any other value such as 2 gives the normal
                // map.
                if ((type?:0) == 1){
                    getMap().mapType = AMap.MAP_TYPE_SATELLITE
                }else{
                    getMap().mapType = AMap.MAP_TYPE_NORMAL
                }
                result.success(true)
            }
            "add_line"->{
              // Parsed the same way as show_pop: on any failure the reply is false rather than an
              // error.
              val line = try {
                  val str = call.arguments<String>()
                  str?.let { Klaxon().parse<LineOption>(it) }
              }catch (ex:Throwable){
                  null
              }
               if (line == null){
                   result.success(false)
               }
               else {
                   helper.addLine(line)
                   result.success(true)
               }
            }
            "del_line"->{
                val tag = call.arguments<String>()?:""
                helper.removeLine(tag)
                result.success(true)

            }
            "mapViewOffset"->{
                // Converts the point to on-screen pixel coordinates; a location that fails to
                // parse and a null projection both end in the same "location is null" error.
                val point = GeoPoint2.fromMap(call.arguments as Map<*, *>)?.let {
                    getMap().projection?.toScreenLocation(GeoUtil.toLatLng(it))
                }
                if (point == null){
                    result.error("location is null","location is null",null)
                }else{
                    val map = mapOf("x" to point.x, "y" to point.y)
                    result.success(map)
                }
            }
            "state_visible"->{
               val visible = call.argument<Boolean>("visible")?:true
                getLiving().setActive(visible)
                result.success(true)
            }
            "center_location"->{
                // Without a zoom argument the current camera zoom is kept, so only the centre
                // moves, over a shorter 100 ms animation.
                val zoom = call.argument<Double>("zoom")?.toFloat() ?: getMap().cameraPosition.zoom
                val location = call.argument<Map<String,Any>>("location")
                if (location != null){
                    val point = GeoPoint2.fromMap(location)
                    if (point != null){
                        val latLng = LatLng(point.latitude,point.longitude)
                        val update = CameraUpdateFactory.newLatLngZoom(latLng,zoom)
                        animateCamera(update,100L)
                    }

                }
                result.success(true)
            }
            "center_location_bounds"->{
                val nMap = call.argument<Map<String,Any>>("n")
                if (nMap != null){
                    val n = GeoPoint2.fromMap(nMap)
                    if (n != null){
                        // The bounds are fitted into 80% of the display in pixels, so a 1080×2400
                        // screen gives 864×1920, with no padding.
                        val w = (App.getApp().resources.displayMetrics.widthPixels*.8).toInt()
                        val h = (App.getApp().resources.displayMetrics.heightPixels*.8).toInt()
                        val sMap = call.argument<Map<String,Any>>("s")
                        if(sMap != null){
                            val s = GeoPoint2.fromMap(sMap)
                            if (s != null){
                                val shouldAnimate = (call.argument<Boolean>("animate")?:true)
                                // If n or s is missing or fails to parse, the camera stays put,
                                // yet the reply below is still true.
                                val bounds = LatLngUtils.bounds(GeoUtil.toLatLng(n),GeoUtil.toLatLng(s))
                                val update = CameraUpdateFactory.newLatLngBounds(bounds,w,h,0)
                                if (shouldAnimate) animateCamera(update,300L)
                                else getMap().moveCamera(update)
                            }
                        }
                    }
                }
                result.success(true)
            }
            "capture"->{
                try {
                   // The reply normally comes later from ScreenShotCallback; only an exception
                   // thrown here replies at once with an error.
                   controller.map.getMapScreenShot(ScreenShotCallback(result))
                }catch (ex:Throwable){
                    result.error("capture failed",ex.message,ex.message)
                }
            }
            else->{
                result.notImplemented()
            }
        }
    }

    /**
     * Every animated move in this handler uses this, so a cancelled animation is logged.
     */
    fun animateCamera(update: CameraUpdate,duration:Long) {
        getMap().animateCamera(update,duration,CameraCancelCallback())
    }
    class CameraCancelCallback: AMap.CancelableCallback{
        override fun onFinish() {
        }

        override fun onCancel() {
            Log.w("BasicHandler", "animate camera canceled")
        }

    }
    /**
     * Keeps the channel result until AMap delivers the screenshot; both listener overloads go
     * through sendBitmap, which replies with either an error or the PNG bytes.
     */
    class ScreenShotCallback(val result: MethodChannel.Result):AMap.OnMapScreenShotListener{
        fun sendBitmap (bitmap:Bitmap?){
            if (bitmap == null){
                Log.e("BasicHandler", "地图组件截屏失败。。。")
                result.error("capture failed","截图失败","")
            }else{
                // The use block closes the stream after the byte array has been handed to success.
                ByteArrayOutputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, it)
                    result.success(it.toByteArray())
                }
            }
        }
        override fun onMapScreenShot(bitmap: Bitmap?) {
            sendBitmap(bitmap)

        }

        override fun onMapScreenShot(bitmap: Bitmap?, code: Int) {
            sendBitmap(bitmap)
        }
    }
}
