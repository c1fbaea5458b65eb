/*
 * Bridges one AMap TextureMapView to a Flutter method channel whose name carries the view id.
 * Incoming calls named "type:action" are routed by the part before the colon to a registered
 * MapHandler, and the reply is wrapped so only the first one is forwarded. Map callbacks flow the
 * other way: marker clicks, touches and camera moves are first offered to the cluster and
 * living-marker controllers, then reported to Dart as channel events. A touch-down marks later
 * camera changes as gesture-driven until a camera-change-finish event has been sent.
 */
package map.amap

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import app.core.AppLog
import app.map.handler.BasicHandler
import app.map.handler.MapHandler
import app.map.handler.MuaHandler
import app.map.handler.StateHandler
import com.amap.api.maps.AMap
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import map.marker.LivingMarkerController
import map.marker.MuaClusterController
import map.marker.toBoolean
import resource.MapStyle

/**
 * The class is its own channel handler and marker and camera listener, and its coroutine scope
 * comes from MainScope.
 */
class MapController(
    val context: Context,
    id: Int,
    messenger: BinaryMessenger,
    val mapView: TextureMapView,
    private val creationParams: Map<String, Any>?
) :
    MethodChannel.MethodCallHandler, AMap.OnMarkerClickListener, AMap.OnCameraChangeListener,
    CoroutineScope by MainScope() {

    /**
     * channel for method call handle
     */
    private val channel = MethodChannel(messenger, "mua.map/baidu?id=$id")

    /**
     * settings for the map
     */
    private val mapSettings = MapStyle(creationParams)

    /**
     * method handlers keyed by their type
     */
    val handlers = mutableMapOf<String, MapHandler>()

    val converter: CoordinateConverter by lazy { CoordinateConverter(context) }
    /**
     * Built on first use and given the same channel, so it can send events to Dart on its own.
     */
    private val overlayHandler by lazy { MuaClusterController(this, channel) }

    private val cameraHandler by lazy { LivingMarkerController(this) }

    /**
     * The touch lambda reads changeReason and gestureReason, which are initialized after this
     * block; this works because the lambda only runs on a later touch. The channel handler is set
     * last, so calls can only arrive once the handlers are registered.
     */
    init {
        registerHandler(BasicHandler(this))
        registerHandler(StateHandler(this))
        registerHandler(MuaHandler(this))
        map.setOnMarkerClickListener(this)
        map.setOnCameraChangeListener(this)
        map.setOnMapLoadedListener { onMapLoaded() }
        // mapType 1 selects satellite; any other value, a missing key or null params give the
        // normal map.
        if (creationParams?.get("mapType") == 1) {
            map.setMapType(AMap.MAP_TYPE_SATELLITE)
        } else {
            map.setMapType(AMap.MAP_TYPE_NORMAL)
        }
        map.setOnMapTouchListener {
            // Only the touch-down counts; move and up events leave the reason untouched.
            if (it.action == MotionEvent.ACTION_DOWN) {
                // Dart hears about the touch only while the living-marker controller reports
                // itself unpaired, and paired is always sent as false.
                if (!cameraHandler.isPaired())
                    channel.invokeMethod("event:onMapTouch", mapOf("paired" to false))
                changeReason = gestureReason
                Log.e("MapController", "change reason while touch:${changeReason}")
            }
        }
        channel.setMethodCallHandler(this)
    }

    /**
     * Read through the view on every access rather than cached.
     */
    val map: AMap
        get() = mapView.map

    val settings: MapStyle
        get() = mapSettings

    private fun onMapLoaded() {
        overlayHandler.release()
        cameraHandler.setMapReady()
    }

    /**
     * if we use state saving for the map state
     */
    val isUseState: Boolean
        get() = creationParams?.get("useState").toBoolean()

    /**
     * A later handler with the same type replaces the earlier one.
     */
    fun registerHandler(handler: MapHandler) {
        handlers[handler.type] = handler
    }

    /**
     * convert locations to send to flutter caller
     * @return map: string to location map
     */
    fun convertLocations(locationMap: Map<String, LatLng>?): Map<String, Map<String, Double>> {
        // Null or empty input gives an empty map; for example "me" to LatLng(30.0, 120.0) becomes
        // "me" to {latitude=30.0, longitude=120.0}.
        val resultMap = mutableMapOf<String, Map<String, Double>>()
        if (locationMap != null && locationMap.isNotEmpty()) {
            locationMap.forEach { (key, value) ->
                resultMap[key] = value.latLngToMap()
            }
        }
        return resultMap
    }

    /**
     * Fires repeatedly while the camera moves; both controllers see the position before Dart gets
     * an onBoundsChanged event of type 1.
     */
    override fun onCameraChange(cameraPosition: CameraPosition) {
        overlayHandler.onCameraChange(cameraPosition)
        cameraHandler.onCameraChange(cameraPosition)
        Log.e("MapController", "center target:${cameraPosition.target?.latLngToMap()}")
        sendCameraEvent(cameraPosition, 1)
    }

    /**
     * Type 2 marks the end of a move and makes sendBoundsChanged clear the gesture reason.
     */
    override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
        overlayHandler.onCameraChangeFinish(cameraPosition)
        cameraHandler.onCameraChangeFinish(cameraPosition)
        sendCameraEvent(cameraPosition, 2)
    }

    /**
     * The cluster controller gets first claim, and true consumes the click. Null or unclickable
     * markers, and markers with no attached object, return false.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        if (overlayHandler.onMarkerClick(marker))
            return true
        if (marker != null && marker.isClickable) {
            marker.`object` ?: return false
            val bundle = marker.`object` as Bundle
            // Living points send only their int id on living:onClick; every other marker sends its
            // marker id and the Bundle converted to a map.
            if (bundle.getString("type") == "livingPoint") {
                channel.invokeMethod(
                    "living:onClick",
                    bundle.getInt("id")
                )
                return true
            }
            channel.invokeMethod(
                "onMarkerClick",
                mapOf("id" to marker.id, "extra" to bundle.bundleToMap())
            )
            return true
        }
        return false
    }

    /**
     * A name must split into exactly two parts: "foo:bar" routes action bar to the handler keyed
     * foo, while "foo" or "a:b:c" get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method.split(":")
        if (method.size != 2) {
            result.notImplemented()
            return
        }
        AppLog.instance.logDebug("MuaMap", call.method)
        if (handlers[method[0]] == null) {
            result.notImplemented()
            return
        }
        // The wrapper ignores any reply after the first, so a handler that answers twice sends
        // only one result.
        handlers[method[0]]?.handle(method[1], call, ResultWrapper(result))
    }

    fun onDispose() {
        // Frees the controller: its scope, the channel handler and the map listeners.
        cancel()
        channel.setMethodCallHandler(null)
        map.setOnMarkerClickListener(null)
        map.setOnCameraChangeListener(null)
        map.setOnMapLoadedListener(null)
        map.setOnMapTouchListener(null)
    }

    /**
     * Values for changeReason: gestureReason after a touch-down, noReason otherwise.
     */
    private val gestureReason = 1
    private val noReason = -1
    private var changeReason = noReason

    /**
     * A null position sends nothing, and any exception while reading positions or the projection
     * is swallowed, so that event is dropped.
     */
    private fun sendCameraEvent(cameraPosition: CameraPosition?, eventType: Int) {
        runCatching {
            cameraPosition ?: return@runCatching
            val locations = convertLocations(cameraHandler.getPositions())
            val bounds = mapView.map.projection.visibleRegion.latLngBounds
            // Bounds and locations are captured now and sent on a later main-looper pass.
            Handler(Looper.getMainLooper()).post {
                sendBoundsChanged(bounds, eventType, locations)
            }
        }
    }


    // only called on main thread
    private fun sendBoundsChanged(
        bounds: LatLngBounds,
        eventType: Int,
        locations: Map<String, Map<String, Double>>
    ) {
        // The payload holds northeast, southwest and center plus gesture and type. Location keys
        // are added last, so they overwrite any of those with the same name.
        channel.invokeMethod(
            "onBoundsChanged",
            bounds.latLngBoundsToMap().also {
                it["gesture"] = changeReason == gestureReason
                it["type"] = eventType
                it.putAll(locations)
                Log.e(
                    "MapController",
                    "on boundschanged gesture:${it["gesture"]} " +
                            "type:$eventType center:${it["center"]}"
                )
                // The reason is reset only after a finish event, so every type 1 event during a
                // drag and the closing type 2 event report gesture true.
                if (eventType == 2) {
                    changeReason = noReason
                }
            }
        )
    }
}
