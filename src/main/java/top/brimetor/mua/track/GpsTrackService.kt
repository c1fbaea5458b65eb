/*
 * Keeps location tracking running as an Android service. Each start request calls
 * GpsTrackLogic.startLocating, and START_STICKY asks the system to recreate the service if it is
 * killed. startTrackService uses startForegroundService while the process is in the background on
 * Android O and later. On those versions, onCreate calls startForeground with notification id 1,
 * titled according to AuthStore.locationSet.
 */
package top.brimetor.mua.track

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import app.track.GpsTrackLogic
import app.core.AuthStore
import app.core.NotificationHelper

class GpsTrackService : Service() {

    companion object {
        fun startTrackService(context: Context) {
            // A background start on O and later must use startForegroundService, which obliges the
            // service to call startForeground soon after; onCreate does that.
            if (GpsManager.getInstance().getForegroundState() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val trackIntent = Intent(context, GpsTrackService::class.java)
                trackIntent.action = "mua.track.update"
                context.startForegroundService(trackIntent)
            } else {
                val trackIntent = Intent(context, GpsTrackService::class.java)
                trackIntent.action = "mua.track.update"
                context.startService(trackIntent)
            }
        }

        fun start(context: Context) = startTrackService(context)

        fun stop(context: Context) = context.stopService(Intent(context, GpsTrackService::class.java))
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A locationSet of 2 gives the recording title; any other value gives the
            // background-running title.
            val title = when (AuthStore.locationSet) {
                2 -> {
                    "轨迹记录中"
                }
                else -> {
                    "后台运行中"
                }
            }
            startForeground(
                1,
                NotificationHelper.buildNotification("Mua", title).build()
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        GpsTrackLogic.startLocating()
        return START_STICKY
    }

    /**
     * Binding is not offered; returning null refuses every bind.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
