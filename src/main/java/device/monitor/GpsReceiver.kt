/*
 * Records switches of the system location setting. On a providers-changed broadcast it treats
 * location as enabled when either the GPS or the network provider is enabled. It saves a GPS_ON or
 * GPS_OFF record and notifies the optional listener only when that value differs from the last
 * one. lastState starts null, so the first broadcast after registering always records. register
 * and unregister are guarded by the registered flag.
 */
package device.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build
import app.db.DeviceRecordManager
import app.event.EventType
import app.listener.GpsStateListener
import app.log.LogManager

object GpsReceiver : BroadcastReceiver() {

    private var registered = false
    private var lastState: Boolean? = null
    private var listener: GpsStateListener? = null

    fun isGpsEnabled(context: Context): Boolean {
        val gm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isGpsProvider = gm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetworkProvider = gm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // Either provider is enough: GPS off with network on still reports true.
        val res = (isGpsProvider || isNetworkProvider)
        if (res) {
            LogManager.getInstance().logMessageWithTag(
                "GPSOnOffReceiver", "GPS开关打开，通过GPS" + isGpsProvider + ", 通过网络" + isNetworkProvider,
            )
        } else {
            LogManager.getInstance().logMessageWithTag("GPSOnOffReceiver", "GPS开关关闭")
        }
        return res
    }

    fun register(context: Context) {
        if (registered) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                GpsReceiver,
                IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
                Context.RECEIVER_EXPORTED,
            )
        } else {
            context.registerReceiver(
                GpsReceiver,
                IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
            )
        }
        registered = true
    }

    /**
     * Only one listener is kept; a later call replaces it.
     */
    fun setListener(listener: GpsStateListener) {
        this.listener = listener
    }

    fun unregister(context: Context) {
        if (!registered) return
        runCatching { context.unregisterReceiver(GpsReceiver) }
        registered = false
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (LocationManager.PROVIDERS_CHANGED_ACTION == intent.action) {
            val newState = isGpsEnabled(context)
            if (this.lastState == newState) {
                LogManager.getInstance().logMessageWithTag("GPSOnOffReceiver", "GPS状态并未改变，不上传到flutter")
                return
            }
            val type: Int
            val desc: String
            if (newState.not()) {
                type = EventType.GPS_OFF.type
                desc = "关闭了系统定位"
            } else {
                type = EventType.GPS_ON.type
                desc = "打开了系统定位"
            }
            // The record is saved and lastState updated before the listener runs, so an exception
            // in the listener still leaves the new state stored.
            DeviceRecordManager.getInstance().saveRecord(type, desc)
            this.lastState = newState
            this.listener?.onStateChanged(newState)
        }
    }
}
