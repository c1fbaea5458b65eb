/*
 * Watches lifecycle events and makes sure the location service gets started through
 * LocationRuntime, using a shared singleton. ON_START marks the process as foreground and starts
 * the service. ON_STOP starts it again and only resets foregroundState. Any other event posts a
 * check that runs after eight seconds. That check starts the service only if no ON_START has been
 * seen by then.
 */
package brimetor.top.cf_contin_loca

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import service.LocationRuntime

class CFGpsManager : LifecycleEventObserver{

    /**
     * Set to 1 on ON_START and 0 on ON_STOP.
     */
    var foregroundState: Int = 0

    private val processLifecycle by lazy { ProcessLifecycleOwner.get().lifecycle }

    var inForeground = false
    private val delayMillis = 8000L

    companion object{
        val instance: CFGpsManager by lazy {
            CFGpsManager()
        }

        private fun checkForeground(manager: CFGpsManager) {
            // The service starts only when no context is missing and no ON_START has arrived yet.
            if (!manager.inForeground) {
                LocationTracker.logInfo("进程在${manager.delayMillis}毫秒之后还未进入前台，尝试直接拉起CFLocationService")
                LocationTracker.instance.getContext()?.also { context->
                    LocationRuntime.startService(context)
                }
            }
        }
    }

    // 在需要的地方调用
    fun scheduleForegroundCheck() {
        // The check runs on the main thread after delayMillis, which is 8000 ms.
        Handler(Looper.getMainLooper()).postDelayed({
            checkForeground(this@CFGpsManager)
        }, delayMillis)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {

            LocationTracker.logInfo("进程进入前台....")
            inForeground = true

            foregroundState = 1
            LocationTracker.instance.getContext()?.also { context->
                LocationRuntime.startService(context)
            }
        } else if(event === Lifecycle.Event.ON_STOP) {

            LocationTracker.logInfo("进程进入后台....")
            // inForeground stays true here, so later delayed checks will not start the service.
            foregroundState = 0
            LocationTracker.instance.getContext()?.also { context->
                LocationRuntime.startService(context)
            }
        }else {
            // Each such event posts its own delayed check, so several can be pending at once.
            scheduleForegroundCheck()
        }
    }
}
