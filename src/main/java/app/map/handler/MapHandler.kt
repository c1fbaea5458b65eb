/*
 * Base for channel handlers, giving each a type name, the controller's AMap and living-marker
 * controller, and a lazily built OverlayManager shared by its handle calls.
 */
package app.map.handler

import com.amap.api.maps.AMap
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import map.amap.MapController
import map.marker.LivingMarkerController
import mapoverlay.OverlayManager

abstract class MapHandler(val controller: MapController, val type:String) {
   /**
    * Built on first use, so the map is read only when an overlay call first needs it.
    */
   val helper by lazy {
      OverlayManager(getMap())
   }
   fun getMap(): AMap = controller.mapView.map
    fun getLiving(): LivingMarkerController = controller.getCameraHandler()
    abstract fun handle(methodId: String, call: MethodCall, result: MethodChannel.Result)
}
