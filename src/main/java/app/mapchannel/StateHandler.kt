/*
 * Handles "state" channel calls. update hands the arguments, untyped, to the layer's updateStates,
 * get replies true and nothing more, and other ids get notImplemented.
 */
package app.mapchannel

import app.map.MapController
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class StateHandler(controller: MapController) : MapMethodHandler(controller, "state") {
    override fun handleCall(methodId: String, call: MethodCall, result: MethodChannel.Result) {
        when (methodId) {
            "update" -> {
                layer.updateStates(call.arguments())
                result.success(true)
            }
            "get" -> {
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }
}
