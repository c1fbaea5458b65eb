/*
 * Watches the whole process lifecycle and restarts the tracking service each time the app moves
 * between foreground and background, recording which side it is on. One lazily built instance is
 * shared through getInstance. initialize registers it as an observer, so no events are seen before
 * it is called. GpsTrackService.startTrackService reads the stored flag to choose between a
 * foreground start and a plain start.
 */
package top.brimetor.mua.track

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.App
import app.AppLog

class GpsManager : LifecycleEventObserver {

    companion object {
        private val holder by lazy { GpsManager() }
        fun getInstance(): GpsManager {
            return holder
        }
    }

    private var context: Context? = null
    private val lifecycle by lazy { ProcessLifecycleOwner.get().lifecycle }
    /**
     * 1 after ON_START, 0 after ON_STOP, and 0 before any event arrives.
     */
    private var inForeground = 0
    private var initialized = false


    fun initialize(context: Context) {
        AppLog.logInfo("GpsService", "进程初始化...." + App.getCurrentProcessName())
        this.context = context
        initialized = true
        // Removing and then re-adding makes the registry bring the observer up to the current
        // state again, so a repeated call replays ON_START if the process is already started.
        lifecycle.removeObserver(this)
        lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            AppLog.logInfo("GpsService", "进程进入前台...." + App.getCurrentProcessName())
            inForeground = 1
            GpsTrackService.startTrackService(App.getApp())
        } else if (event == Lifecycle.Event.ON_STOP) {
            AppLog.logInfo("GpsService", "进程进入后台...." + App.getCurrentProcessName())
            inForeground = 0
            // The service is restarted on stop as well, and with the flag now 0 it goes through
            // startForegroundService on Android O and later.
            GpsTrackService.startTrackService(App.getApp())
        } else {
            AppLog.logInfo("GpsService", "进程生命周期..." + App.getCurrentProcessName() + " " + event.name)
        }
    }

    fun getForegroundState(): Int {
        return inForeground
    }
}
