/*
 * Base class for channel handlers, each built with a controller and a type key. The layer and map
 * getters read through to the controller on every access, so they always reflect its current
 * delegate and map view.
 */
package app.mapchannel

import amap.mua.UserMarkerManager
import app.map.MapController
import com.amap.api.maps.AMap
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

abstract class MapMethodHandler(
    protected val controller: MapController,
    val type:String
) {
    val layer: UserMarkerManager
        get() {
            return controller.locationDelegate
        }

    val map: AMap
        get() = controller.mapView.map

    abstract fun handleCall(methodId: String, call: MethodCall, result: MethodChannel.Result)
}
