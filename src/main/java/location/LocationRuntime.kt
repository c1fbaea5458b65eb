package location

import android.content.Context
import app.core.AuthStore
import app.track.GpsTrackLogic
import top.brimetor.mua.track.GpsTrackService

/**
 * Entry points that wake or refresh the GPS tracking from outside the tracker: the exact alarm's
 * broadcast (GpsTrackReceiver) and the match info refresh (MatchInfoWorker).
 */
object LocationRuntime {

    /** The alarm fired: start the tracking service again, which starts locating. */
    fun handleBroadcast(context: Context) {
        GpsTrackService.startTrackService(context)
    }

    /** Tracking runs while paired; otherwise it is torn down. */
    fun refresh(context: Context) {
        if (AuthStore.isMatch) {
            GpsTrackService.startTrackService(context)
        } else {
            GpsTrackLogic.stopTracking()
        }
    }
}
