/*
 * A process-wide singleton picks the first supported StepSource from a fixed list and polls it
 * every minute through a main-looper Handler. It passes changed readings to a single listener.
 * onPrivacyAgreed must come first, because startStepService otherwise only logs and returns.
 * onPrivacyAgreed only chooses a source, while startStepService also initializes it when permitted
 * and starts polling. stopService cancels every pending task on the Handler.
 */
package app.stepcounter

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.App
import app.AppLog
import top.brimetor.third.stepcounter.StepDetectorService
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs

object StepCounterManager {

    private const val TAG = "StepCounterManager"
    /**
     * Int.MIN_VALUE means nothing has been read yet. Any first reading, even -1, differs from it,
     * so the first refresh always stores the reading and dispatches it.
     */
    private var lastData = StepCountData(Int.MIN_VALUE, 0)
    private var listener: StepListener? = null
    private var currentSource: StepSource? = null
    private val handler = Handler(Looper.getMainLooper())
    private val midnightGuardMillis = 3 * 60 * 1000L // 3 分钟

    private var privacyAgreed = false
    private var serviceRunning = false

    /**
     * List order sets priority: StepDetectorService is used only when MiuiStepSource reports that
     * it is unsupported.
     */
    private val sources = listOf<StepSource>(
        MiuiStepSource(),
        StepDetectorService(),
    )

    fun hasActivityPermission(): Boolean? {
        return currentSource?.hasPermission(App.getApp())
    }

    fun onPrivacyAgreed() {
        privacyAgreed = true
        selectAvailableSource()
    }

    fun startStepService() {
        if (!privacyAgreed) {
            AppLog.logInfo(
                TAG,
                "启动StepCounter服务失败，agreePrivacy:${privacyAgreed}"
            )
            return
        }
        if (serviceRunning) {
            AppLog.logInfo(TAG, "已经启动了service, 忽略启动步数service请求")
            return
        }
        // Takes the first supported source and stops looking even when that source lacks
        // permission. The source then becomes current but is not initialized, and serviceRunning
        // stays false, so a later call runs this loop again.
        for (source in sources) {
            if (source.isSupported(App.getApp())) {
                AppLog.logInfo(TAG, "启动${source.getName()}来记录步数")
                currentSource = source
                if (source.hasPermission(App.getApp())) {
                    source.init()
                    serviceRunning = true
                }
                break
            }
        }
        // With any other source, the detector service is told to stop after 3 s. Every source is
        // polled minute by minute (the detector's reading is what its sensor last reported).
        if (currentSource !is StepDetectorService) {
            handler.postDelayed({
                stopStepDetectorService()
            }, 3 * 1000L)
        }
        refreshSteps()
    }

    /**
     * Passing null removes every pending callback on this Handler, which ends the minute refresh
     * loop and any pending detector stop.
     */
    fun stopService() {
        serviceRunning = false
        currentSource?.stopService()
        handler.removeCallbacksAndMessages(null)
    }

    private fun selectAvailableSource() {
        for (source in sources) {
            if (source.isSupported(App.getApp())) {
                currentSource = source
                return
            }
        }
    }

    private fun refreshSteps() {
        val currentData = readCurrentData()
        AppLog.logInfo(TAG, "当前步数：$currentData")

        // Only the step count is compared. For example, reads of 1200 and then 1200 dispatch once,
        // and a later 1250 replaces lastData and dispatches again. A new timestamp alone does not
        // dispatch.
        if (lastData.step != currentData.step) {
            lastData = currentData
            dispatchStepChange()
        }

        // schedule next refresh
        handler.postDelayed({ refreshSteps() }, 60 * 1000L)
    }

    private fun readCurrentData(): StepCountData {
        return currentSource?.readSteps() ?: StepCountData(-1, System.currentTimeMillis())
    }

    private fun dispatchStepChange() {
        //每天0点前后3分钟内获取到的步数不上传
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        val dayEndTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("$today 23:59:59")!!.time
        val dayStartTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("$today 00:00:01")!!.time
        val date = Date(lastData.timeStamp)
        // With the 180000 ms guard, a reading at 00:01:00 is 59000 ms from 00:00:01 and one at
        // 23:58:00 is 119000 ms from 23:59:59, so both are only logged. A reading at 00:05:00 is
        // 299000 ms away and reaches the listener. Both bounds use the current date, not the date
        // of the reading.
        if (abs(lastData.timeStamp - dayStartTime) < midnightGuardMillis || abs(lastData.timeStamp - dayEndTime) < midnightGuardMillis) { //异常时间
            Log.i(
                TAG,
                "获取到的步数时间：$date" + "，离每天的0点太近， 跳过上传步数，"
            )
        } else {
            // do upload step data
            AppLog.logInfo(TAG, "步数改变，当前步数${lastData.step}, 时间戳:$date")
            listener?.onStepChanged(lastData)
        }
    }

    private fun stopStepDetectorService(): kotlin.Result<Unit> {
        // Any exception from sending the broadcast is captured in the returned Result rather than
        // thrown, and the Handler lambda discards that Result.
        return kotlin.runCatching {
            // Ask the step detector service to stop via broadcast
            AppLog.logInfo(TAG, "发送广播来结束步数服务")
            val broadcast = Intent()
            broadcast.action = "top.brimetor.todaystepservice.stop"
            App.getApp().sendBroadcast(broadcast)
        }
    }

    /**
     * Sets the listener and dispatches the last known steps if any.
     */
    fun setListener(listener: StepListener) {
        this.listener = listener

        // Nothing is sent before the first reading. After it, a new listener gets lastData at
        // once, subject to the same midnight check.
        if (lastData.step != Int.MIN_VALUE) {
            dispatchStepChange()
        }
    }
}
