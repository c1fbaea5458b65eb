/*
 * Handles calls on the "state" channel. update passes an attribute map to the living-marker
 * controller, get only replies true without reading any state, and other names get notImplemented.
 */
package app.map.handler

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import map.amap.MapController

class StateHandler(controller: MapController):MapHandler(controller, "state") {
    override fun handle(methodId: String, call: MethodCall, result: MethodChannel.Result) {
        when(methodId){
            "get"->{
                result.success(true)
            }
            "update"->{
               // The map is passed as received, null included.
               getLiving().putAttributes(call.arguments<Map<String,Any>>())
                result.success(true)
            }
            else->{
                result.notImplemented()
            }
        }
    }
}
