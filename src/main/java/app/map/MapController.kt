/*
 * Binds one TextureMapView's AMap to a Flutter method channel whose name includes the view id.
 * Incoming calls are split on ':' and routed by prefix to registered MapMethodHandler objects. Map
 * events such as marker clicks, camera moves, touches and long presses are sent back over the same
 * channel. The first init block registers the handlers, and the second wires the listeners,
 * applies the initial map type and creates the OverlayManager. Most gestures stop following in
 * AnimateTrackManager, and a touch marks later bounds reports as gesture-driven until a finished
 * camera change resets the mark.
 */
package app.map

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import com.amap.api.maps.AMap
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.AMapGestureListener
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.TileOverlay
import com.amap.api.maps.model.TileOverlayOptions
import com.amap.api.maps.model.TileProvider
import com.amap.api.maps.model.UrlTileProvider
import amap.mua.AnimateTrackManager
import amap.mua.MapClusterBridge
import amap.mua.UserMarkerManager
import amap.mua.ValueUtils
import app.AppLog
import app.mapchannel.AnimateTrackHandler
import app.mapchannel.BasicHandler
import app.mapchannel.MapMethodHandler
import app.mapchannel.MarkerHandler
import app.mapchannel.StateHandler
import resource.MuaResource
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import overlay.OverlayManager
import top.brimetor.map.amap.marker.options.TrackOption
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlin.math.atan
import kotlin.math.pow
import kotlin.math.sinh

/**
 * The options keys read here are openAbroadSetting, mapType and useState; the whole map is also
 * passed to MuaResource.
 */
class MapController(
    val context: Context,
    id: Int,
    messenger: BinaryMessenger,
    mapView: TextureMapView,
    private val options: Map<String,Any>?
): MethodChannel.MethodCallHandler, AMap.OnMarkerClickListener,AMap.OnCameraChangeListener,CoroutineScope{

    /**
     * Overlay of remote tiles, present only while openAbroad is true; it is kept so setMapType
     * does not add a second one and can remove it later.
     */
    private var tileOverlay: TileOverlay? = null

    /**
     * MainScope runs coroutines launched through this controller on the main dispatcher.
     */
    private val scope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val tag = "MapController"
    /**
     * setOpenAbroad only compares this with "m"; any other value re-applies type 1.
     */
    private var layerMode = "m" // 当前模式（卫星/标准地图）
    private val streetUrl = "https://server.arcgisonline.com/arcgis/rest/services/World_Street_Map/MapServer/tile/" //  ESRI 标准街道图
    private val geoqUrl = "https://map.geoq.cn/ArcGIS/rest/services/ChinaOnlineCommunityENG/MapServer/tile/"

    /**
     * Keyed by each handler's type, which is the prefix before ':' in incoming method names.
     */
    private val handlers = mutableMapOf<String, MapMethodHandler>()

   private val converter: CoordinateConverter by lazy {
       CoordinateConverter(context)
   }

    /**
     * Created on first use; onMapLoaded, the camera callbacks, notifyCameraBounds and
     * refreshLocation all reach it.
     */
    val locationDelegate: UserMarkerManager by lazy {
        UserMarkerManager(this)
    }

    /**
     * Lazy, so it can take channel, which is declared further down; it is first touched by
     * callbacks after construction.
     */
    val markerHandler: MapClusterBridge by lazy { MapClusterBridge(this,channel) }


    val mapView: TextureMapView = mapView


    /**
     * Every gesture callback except onMapStable calls stopFollow on this.
     */
    val mapActions: AnimateTrackManager by lazy {
        AnimateTrackManager(this)
    }

    /**
     * Set from openAbroadSetting during init and by setOpenAbroad; setMapType reads it to add or
     * remove the tile overlay.
     */
    private var openAbroad = false

    /**
     * References map, channel and trackHelper, which are declared later, but reads them only when
     * a gesture fires, after construction.
     */
    private val gestureListener =   object : AMapGestureListener{
        override fun onDoubleTap(p0: Float, p1: Float) {
            mapActions.stopFollow()
        }

        override fun onDown(p0: Float, p1: Float) {
            mapActions.stopFollow()
        }

        override fun onFling(p0: Float, p1: Float) {
            mapActions.stopFollow()
        }

        override fun onLongPress(x: Float, y: Float) {
            mapActions.stopFollow()
            // 当长按时触发
            // 使用地图的投影把屏幕坐标转换为经纬度
            val latLng = map.projection.fromScreenLocation(Point(x.toInt(),y.toInt()))
            val args = mutableMapOf<String,Any>(
                "latitude" to latLng.latitude,
                "longitude" to latLng.longitude
            )
            // For example, a long press that maps to 31.2, 121.5 sends {latitude: 31.2, longitude:
            // 121.5}.
            channel.invokeMethod("event:onLongPress",args)
        }

        override fun onMapStable() {
        }

        override fun onScroll(p0: Float, p1: Float) {
            mapActions.stopFollow()
        }

        override fun onSingleTap(x: Float, y: Float) {
            mapActions.stopFollow()
            // trackHelper is nullable but is assigned at the end of the second init block.
            trackHelper?.clearAccuracyCircle()
            trackHelper?.clearPointInfo()
        }

        override fun onUp(p0: Float, p1: Float) {
            mapActions.stopFollow()
        }

    }

    val channel: MethodChannel = MethodChannel(messenger,"mua.map/baidu?id=$id")

    /**
     * The same BasicHandler that is registered in handlers; marker clicks call showTrack and
     * setDisplayIndex on it directly.
     */
    private var trackHandler: BasicHandler? = null

    val map: AMap
        get() = mapView.map

    var trackHelper: OverlayManager? = null
        private set

    /**
     * Initializers and init blocks run in declaration order, so the handlers are registered before
     * the second block calls setMethodCallHandler.
     */
    init {
        trackHandler = BasicHandler(this).also {
            registerHandler(it)
        }
        registerHandler(StateHandler(this))
        registerHandler(MarkerHandler(this))
        registerHandler(AnimateTrackHandler(this))
    }

    /**
     * Initialized between the two init blocks, so it exists when the second block passes it to
     * OverlayManager.
     */
    val muaResource = MuaResource(options)

    init {
        map.setOnMarkerClickListener(this)
        map.setOnCameraChangeListener(this)
        map.setOnMapLoadedListener { onMapLoaded() }
        // Must be read before setMapType, which decides from it whether to add the tile overlay.
        openAbroad = options?.get("openAbroadSetting") == true
        // mapType 1 selects satellite; any other or missing value gives the standard map.
        if(options?.get("mapType") == 1){
            setMapType(1)
        }else{
            setMapType(0)
        }
        map.setOnMapTouchListener {
            if(it.action == MotionEvent.ACTION_DOWN){
                channel.invokeMethod("event:onMapTouch", mapOf("paired" to false))
                // Flags the coming camera change as user-driven; notifyCameraBounds reports
                // gesture=true until a type-2 report resets it.
                changeReason = gestureReason
                Log.i(tag,"change reason while touch:$changeReason")
            }
        }
        channel.setMethodCallHandler(this)
        map.setAMapGestureListener(gestureListener)
        trackHelper = OverlayManager(map,muaResource)
    }


    // 把瓦片 XYZ 转经纬度（WebMercator 切片坐标 -> lat, lng）
    private fun tileToLatLng(x: Int, y: Int, z: Int): Pair<Double, Double> {
        // n is the tile count per axis at zoom z. For example, z=1, x=0, y=0 gives n=2,
        // lat=atan(sinh(π))≈85.05 and lng=-180, which is the tile's north-west corner.
        val n = 2.0.pow(z.toDouble())
        val lat = Math.toDegrees(atan(sinh(Math.PI * (1 - 2 * y / n))))
        val lng = x / n * 360.0 - 180.0
        return Pair(lat, lng)
    }

    fun refreshLocation(){
        locationDelegate.hideTogether()
    }

    // 瓦片左上角经纬度落在固定范围内时返回 true
    private fun isOutOfRange(
        x: Int,
        y: Int,
        z: Int
    ): Boolean {
        val (lat, lng) = tileToLatLng(x, y, z)
        // Both bounds are inclusive. For example, x=27, y=13, z=5 gives lng 123.75 and lat ≈31.95,
        // so the result is true. Only the north-west corner is tested, so a tile that straddles
        // the edge is judged by that corner alone.
        val range = Pair(18.0, 54.0) to Pair(73.0, 135.0)
        return lat in range.first.first..range.first.second &&
                lng in range.second.first..range.second.second
    }

    private fun registerHandler(handler: MapMethodHandler) {
        // A second handler with the same type replaces the earlier one.
        handlers[handler.type] = handler
    }

    /**
     * Declared after the init blocks, so it is assigned after they run; the listeners set up there
     * read it only when events fire.
     */
    private val gestureReason = 1
    fun isUseState(): Boolean = ValueUtils.isTrue(options?.get("useState"))
    /**
     * Names in this list go to the "animateTrack" handler even though they have no prefix.
     */
    private fun isAnimateTrackMethod(method: String):Boolean = animateTrackMethods.contains(method)

    private val noReason = -1
    private var changeReason = noReason


    /**
     * Values other than 0 and 1 leave the map type and layerMode unchanged but still run the
     * overlay step.
     */
    fun setMapType(value:Int){
        when(value){
            0 -> {
                layerMode = "m"
                map.mapType = AMap.MAP_TYPE_NORMAL // 标准地图
            }
            1 ->{
                layerMode = "s,m"
                map.mapType = AMap.MAP_TYPE_SATELLITE // 卫星地图
            }
        }
        // 应用或移除海外瓦片
        if (openAbroad && tileOverlay == null) {
            // Added only once; calling again while openAbroad stays true keeps the existing
            // overlay.
            tileOverlay = map.addTileOverlay(
                TileOverlayOptions()
                    .tileProvider(createTileProvider())
            )
        } else if (!openAbroad) {
            // The cache is cleared before removal, and the field is nulled so a later enable adds
            // a fresh overlay.
            tileOverlay?.apply {
                clearTileCache()
                remove()
                tileOverlay = null
            }
        }
    }

    private fun onMapLoaded() {


        // Because markerHandler is lazy, this call also creates it if nothing has touched it yet.
        markerHandler.dispose()
        locationDelegate.onMapLoaded()
    }



    /**
     * Null or empty input gives an empty map; otherwise each key maps to {latitude, longitude}.
     */
    private fun toLatLngMap(latLngMap: Map<String,LatLng>?): Map<String,Map<String,Double>> {
        val results = mutableMapOf<String,Map<String,Double>>()
        if(latLngMap?.isNotEmpty() == true){
            val iterator = latLngMap.iterator()
            while (iterator.hasNext()){
                val entry = iterator.next()
                results[entry.key] = MapUtils.latLngToMap(entry.value)
            }
        }
        return results
    }

    override fun onCameraChange(cameraPosition: CameraPosition) {
        markerHandler.onCameraChange(cameraPosition)
        locationDelegate.onCameraChange(cameraPosition)
        // 地图地图区域发生变化回调
        notifyCameraBounds(cameraPosition,1)
    }

    override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
        markerHandler.onCameraChangeFinish(cameraPosition)
        locationDelegate.onCameraChangeFinish(cameraPosition)
        // 地图地图区域发生变化回调
        notifyCameraBounds(cameraPosition,2)
    }

    /**
     * Returning true consumes the click. MapClusterBridge is asked first; a marker that is
     * non-clickable or has no object returns false. The Bundle's "type" chooses what happens next.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        if(markerHandler.onMarkerClick(marker)) return true
        if(marker == null || marker.isClickable != true) return false
        if(marker.`object` == null) return false
        val bundle = marker.`object` as Bundle
        val bundleType = bundle.getString("type")

        if (bundleType == "livingPoint") {
            channel.invokeMethod("living:onClick", bundle.getInt("id"))
            return true
        }
        // 轨迹停留点
        if(bundleType == "track_stay_point"){
            // The stay point's index goes to showTrack on the registered BasicHandler.
            val index = bundle.getInt("index")
            val trackOption = TrackOption(1, index)
            trackHandler?.showTrack(trackOption)
        }else  if(bundleType == "track_point" && bundle.getString("tag") != null){
            // tag is parsed with toInt, so it must hold a decimal integer; guide_sign tags follow
            // the same rule.
            trackHandler?.setDisplayIndex(bundle.getString("tag")!!.toInt())
        }else  if(bundleType == "guide_sign" && bundle.getString("tag") != null){
            channel.invokeMethod("guide:onClick", bundle.getString("tag")!!.toInt())
        } else {
            // Also reached by track_point and guide_sign markers whose tag is null; every non-null
            // Bundle value is sent as extra.
            channel.invokeMethod("onMarkerClick", mapOf(
                "id" to marker.id,
                "extra" to MapUtils.bundleToMap(bundle)
            ))
        }

        return true
    }

    /**
     * Calls are routed by name. "p:name" goes to handlers["p"] with "name". A bare name listed in
     * animateTrackMethods goes to handlers["animateTrack"]. Any other bare name, a name with two
     * or more colons, or an unknown prefix gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method.split(":")
        var handler: MapMethodHandler? = null
        if(method.size == 1){
            if(isAnimateTrackMethod(method.first())){
                handler = handlers["animateTrack"]
                if(handler == null){
                    result.notImplemented()
                }else{
                    // SingleReplyResult makes sure a handler that replies twice reaches Flutter
                    // only once.
                    handler.handleCall(method.first(),call,SingleReplyResult(result))
                }
                return
            }
        }

        if(method.size != 2){
            result.notImplemented()
            return
        }
        AppLog.logInfo("MuaMap",call.method)
        if(handlers[method.first()] == null){
            result.notImplemented()
            return
        }
        handler = handlers[method.first()]
        handler?.handleCall(method[1],call,SingleReplyResult(result))
    }

    private fun  createTileProvider(): TileProvider =
        object : UrlTileProvider(256,256){
            override fun getTileUrl(x: Int, y: Int, z: Int): URL? {
                try {
                    val url: String = streetUrl +  z + "/" + y + "/" + x + ".png"

                    // Up to zoom 13 every tile is requested. Above zoom 13, tiles whose north-west
                    // corner lies inside isOutOfRange's fixed range get null instead of a URL.
                    if(z > 13){
                        val blocked = isOutOfRange(x, y, z)
                        if(blocked){
                            return null
                        }
                    }
                    AppLog.logInfo(tag, "获取URL：$url")
                    return URL(url)
                }catch (e: Exception){
                    AppLog.logInfo(tag, "海外URL解析失败：${e.message}")
                }
                return null
            }
        }

    /**
     * 当前地图的边界区域发生变化时触发调用。
     *                  1-地图地图区域变化
     *                  2-地图状态区域变化
     */
    private fun notifyCameraBounds(cameraPosition: CameraPosition?,type: Int) {
        // 地图地图区域发生变化回调
        runCatching{
            // A null position sends nothing.
            cameraPosition ?: return@runCatching
            // Positions and visible bounds are read now, so the report reflects the camera as it
            // was when the callback fired.
            val simpleMap = toLatLngMap(locationDelegate.getPositions())
            val visibleRegion = map.projection.visibleRegion
            val bounds = visibleRegion.latLngBounds
            // Posting defers building and sending until the current callback returns; changeReason
            // is read when the post runs.
            Handler(Looper.getMainLooper()).post {
                val res = MapUtils.boundsToMap(bounds)
                res["gesture"] = changeReason == gestureReason
                res["type"] = type
                // Merged last, so a position key named northeast, southwest, center, gesture or
                // type overwrites that entry.
                res.putAll(simpleMap)
                if (type == 2) {
                    // Reset only after a finished change, so every type-1 report during a single
                    // drag stays flagged as a gesture.
                    changeReason = noReason
                }
                channel.invokeMethod("onBoundsChanged", res)
            }
        }
    }

    /**
     * 设置是否开启海外瓦片
     */
    fun setOpenAbroad(openAbroad: Boolean){
        this.openAbroad = openAbroad
        // Re-applies the current type so setMapType adds or removes the overlay.
        setMapType(if(layerMode == "m") 0 else 1)
    }

    /**
     * Initialized after the init blocks; it is read only in onMethodCall.
     */
    private val animateTrackMethods = listOf("animate_track_speed", "clean_animate_track", "animate_track_follow", "animate_track")
}
