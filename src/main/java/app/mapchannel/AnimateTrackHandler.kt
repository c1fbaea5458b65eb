/*
 * Routes track-animation channel calls to the controller's map actions. The track arrives as a
 * JSON string, the speed as a string and the follow flag as a boolean. Missing or unparseable
 * arguments lead to a no-op or a default value. Each known method replies true whether or not
 * anything was applied, and unknown ids get notImplemented.
 */
package app.mapchannel

import android.util.Log
import app.map.MapController
import com.google.gson.Gson
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import top.brimetor.map.amap.marker.options.AnimateTrack

class AnimateTrackHandler(controller: MapController) : MapMethodHandler(controller, "animateTrack") {

    val tag = "AnimateTrackHandler"

    override fun handleCall(methodId: String, call: MethodCall, result: MethodChannel.Result) {
        when (methodId) {
            "animate_track" -> {
                Log.i(tag, "animate_track")
                // Any Gson parse error or wrong argument type becomes null through runCatching, so
                // a bad payload is ignored instead of raising a channel error.
                val trackOption: AnimateTrack? = runCatching {
                    call.arguments<String?>()?.let {  json->
                        Log.i(tag, "option value:$json")
                        Gson().fromJson(json, AnimateTrack::class.java)
                    }
                }.getOrNull()
                // 至少需要两个点才能播放轨迹
                if(trackOption != null && trackOption.points.size>1) {
                    controller.mapActions.setAnimateConfig(trackOption)
                }
                result.success(true)
            }

            "clean_animate_track" -> {
                Log.i(tag, "clean_animate_track")
                controller.mapActions.reset()
                result.success(true)
            }


            "animate_track_speed" -> {
                val speed: String? = runCatching {
                    call.arguments<String?>()
                }.getOrNull()
                // A null argument gives a factor of 1.0; for example, "2" gives 2.0.
                controller.mapActions.setSpeedFactor(speed?.toDouble() ?: 1.0)
                Log.i(tag, "animate_track_speed------speed:$speed")
                result.success(true)
            }

            "animate_track_follow" -> {
                Log.i(tag, "animate_track_follow")
                val isFollow: Boolean? = runCatching {
                    call.arguments<Boolean?>()
                }.getOrNull()
                // A missing or non-boolean argument turns following on.
                controller.mapActions.setFollowEnabled(isFollow ?: true)
                result.success(true)
            }

            else -> {
                result.notImplemented()
            }
        }

    }
}
