/*
 * Handles calls on the "mua" channel by forwarding marker commands to the controller's
 * overlayHandler: centre on one, remove one, clear all, or update from a list. Each known method
 * replies true right after forwarding, without checking the outcome. Unknown method names get
 * notImplemented.
 */
package app.map.handler

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import map.amap.MapController
import map.marker.MuaMarker

class MuaHandler(controller: MapController):MapHandler(controller, "mua") {
    override fun handle(methodId: String, call: MethodCall, result: MethodChannel.Result) {


        when(methodId){
            "centerTo"->{
                // The id string is forwarded as received, null included.
                controller.overlayHandler.centerToMarker(call.arguments<String>())
                result.success(true)
            }
            "clear"->{
                controller.overlayHandler.clearMarkers()
                result.success(true)
            }
            "remove"->{
                controller.overlayHandler.removeMarker(call.arguments<String>())
                result.success(true)
            }
            "update"->{
                // Entries that fromMap turns into null are dropped; a null argument list skips the
                // update, and the reply is still true.
                call.arguments<List<Map<String,Any>>>()?.mapNotNull {
                    MuaMarker.fromMap(it)
                }?.toList()?.run {
                    controller.overlayHandler.updateMarkers(this)
                }

                result.success(true)
            }
            else->{
                result.notImplemented()
            }
        }

    }
}
