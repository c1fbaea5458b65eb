/*
 * Logs each received broadcast's action under a fixed tag, then hands the context to
 * LocationRuntime.handleBroadcast for all further handling.
 */
package app.gps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.log.LogManager
import location.LocationRuntime

class GpsTrackReceiver : BroadcastReceiver() {
    val tag = "GpsTrackReceiver"
    override fun onReceive(context: Context, intent: Intent) {
        LogManager.getInstance().logMessageWithTag(tag, "[标志]触发:${intent.action}")
        LocationRuntime.handleBroadcast(context)
    }
}
