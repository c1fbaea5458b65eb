package tracking

import app.db.DeviceRecordManager
import app.stepcounter.StepCountData
import app.stepcounter.StepListener
import com.google.gson.Gson
import app.event.EventType
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 步数变化上报
 */
object StepCountReporter : StepListener {

    private var lastStepCount: StepCountData? = null

    // 记录最后一次上报时间
    private var lastReportTime: Long = 0

    // 默认最小上报时间间隔 20分钟
    private const val minIntervalMs = 1000 * 60 * 20
    // 默认最小上报步数阈值
    private const val minStepDelta = 30

    /**
     * Day keys and day comparisons use the default time zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")

    /**
     * Saves JSON mapping the yyyy-MM-dd day key to that day's step count.
     */
    override fun onStepChanged(stepCount: StepCountData) {
        // 判断是否上报

        if (shouldReport(stepCount)) {
            // 更新上报信息
            lastStepCount = stepCount
            lastReportTime = System.currentTimeMillis()
            // 上报信息
            val stepCountRecords = mutableMapOf<String, Int>()
            val dateKey = dateFormat.format(stepCount.timeStamp)
            stepCountRecords[dateKey] = stepCount.step

            DeviceRecordManager.getInstance().saveRecord(EventType.STEP_COUNT.type, Gson().toJson(stepCountRecords))
        }
    }

    private fun shouldReport(stepCount: StepCountData): Boolean {
        // A step of -1 with timestamp 0 is the initial placeholder and is never reported.
        if  (stepCount.step == -1 && stepCount.timeStamp == 0L) {
            // 第一次初始化
            return false
        }

        // A day change, or a gain of more than 30 steps, reports at once. Going from 100 to 131
        // reports; 100 to 130 does not.
        lastStepCount?.let {
            val currentDate = Date(stepCount.timeStamp)
            val lastDate = Date(it.timeStamp)
            // 判断日期是否变化 , 如果日期变化了通知上报
            if (dateFormat.format(currentDate) != dateFormat.format(lastDate)) {
                return true
            }

            // 判断步数是否变化 , 如果变化值大于阈值则通知上报
            if (stepCount.step - it.step > minStepDelta) {
                return true
            }
        }


        // 通知步数变化时间为0 , 说明当日没有相关统计数据
        if (stepCount.timeStamp == 0L) {
            return false;
        }

        // Otherwise it reports once 20 minutes have passed. Because lastReportTime starts at 0,
        // the first real reading reports at once.
        return System.currentTimeMillis() - lastReportTime >= minIntervalMs
    }
}
