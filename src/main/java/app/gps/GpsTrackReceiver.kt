package app.gps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import brimetor.top.cf_contin_loca.LocationTracker
import location.LocationRuntime

class GpsTrackReceiver : BroadcastReceiver() {
    val tag = "GpsTrackReceiver"
    override fun onReceive(context: Context, intent: Intent) {
        LocationTracker.log(tag, "[标志]触发:${intent.action}")
        // The action is only logged, never checked. Every broadcast is forwarded.
        LocationRuntime.handleBroadcast(context)
    }
}
