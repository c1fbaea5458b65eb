/*
 * Forwards "mua" marker calls to the controller's marker handler. update turns each incoming map
 * into a MuaMarker, remove and centerTo pass a string id, and clear passes nothing. Every known
 * method replies true, and unknown ids get notImplemented.
 */
package app.mapchannel

import amap.mua.MuaMarker
import app.map.MapController
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MarkerHandler(controller: MapController) : MapMethodHandler(controller,"mua") {
    override fun handleCall(methodId: String, call: MethodCall, result: MethodChannel.Result) {
        when(methodId){
            "remove" ->{
                val id = call.arguments<String>()
                controller.markerHandler.removeMarker(id)
                result.success(true)
            }

            "update" ->{
                // A null list skips the update entirely. Maps that fromMap rejects are dropped, so
                // three maps with one rejected add two markers.
                val marker = call.arguments<List<Map<*, *>>?>()
                marker?.let {
                    val markers = ArrayList<MuaMarker>()
                    it.forEach { data ->
                        val m =  MuaMarker.fromMap(data)
                        if (null!=m){
                            markers.add(m)
                        }
                    }
                    controller.markerHandler.addMarkers(markers.toList())
                }
                result.success(true)

            }

            "centerTo" ->{
                val id = call.arguments<String>()
                controller.markerHandler.moveCameraToTag(id)
                result.success(true)
            }

            "clear" ->{
                // clear reloads the clusters instead of removing markers by id.
                controller.markerHandler.reloadClusters()
                result.success(true)
            }

            else ->{
                result.notImplemented()
            }

        }
    }


}
