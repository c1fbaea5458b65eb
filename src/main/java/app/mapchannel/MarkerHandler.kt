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
                controller.markerHandler.remove(id)
                result.success(true)
            }

            "update" ->{
                // Expects a list of maps, one per marker.
                val marker = call.arguments<List<Map<*, *>>?>()
                marker?.let {
                    val markers = ArrayList<MuaMarker>()
                    it.forEach { data ->
                        val m =  MuaMarker.FACTORY.fromMap(data)
                        // Entries the factory can't build are dropped instead of failing the whole
                        // batch.
                        if (null!=m){
                            markers.add(m)
                        }
                    }
                    // A null list skips the update, but the reply is still true.
                    controller.markerHandler.update(markers.toList())
                }
                result.success(true)

            }

            "centerTo" ->{
                val id = call.arguments<String>()
                controller.markerHandler.centerTo(id)
                result.success(true)
            }

            "clear" ->{
                // Clears every marker this handler manages; the reply is always true.
                controller.markerHandler.clear()
                result.success(true)
            }

            else ->{
                result.notImplemented()
            }

        }
    }


}
