/*
 * Stores device event records in a local key-value database and uploads them in batches. Callers
 * use the singleton: init sets up the context, database and device monitors, setListeners supplies
 * the uploader and the on/off switch, and saveRecord feeds events in. Repeated records of one type
 * within three seconds are merged into one write, and each write starts an upload attempt. Only
 * one batch is in flight at a time, guarded by a shared flag. Records are deleted after the server
 * answers 200 or 90001.
 */
package app.db

import android.content.Context
import app.entity.RecordEntry
import app.log.LogManager
import app.upload.RecordUploader
import app.upload.UploadCallback
import device.monitor.BatteryReceiver
import device.monitor.GpsReceiver
import device.monitor.NetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.ArrayList
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

class DeviceRecordManager private constructor() {

    private val TAG = "CFDRManager"

    private var contextHolder: ContextHolder? = null


    private var database: KeyValueDbHelper? = null
    /**
     * Throws NullPointerException if read before init has run.
     */
    val context: Context get() = contextHolder!!.context
    private var uploadListener: RecordUploader? = null

    private var enabledCheck: RecordSwitch? = null

    /**
     * Set when a batch is handed to the uploader and again when its result arrives; it drives the
     * ten-minute reset of the in-flight flag.
     */
    private var lastUploadTime: Long = 0

    companion object {
        private var instance: DeviceRecordManager? = null

        fun getInstance(): DeviceRecordManager {
            // Double-checked: the lock is taken only while no instance exists yet.
            return instance ?: synchronized(DeviceRecordManager::class.java) {
                instance ?: DeviceRecordManager().also { instance = it }
            }
        }
    }

    // 时间阈值3秒
    private val timeoutMillis = 3000L
    /**
     * One merge timer per record type; an entry means a record of that type arrived less than
     * three seconds after the previous one.
     */
    private val pendingTasks = ConcurrentHashMap<Int, Job>()

    // 最大重试次数
    private val maxRetries = 3

    // 忽略记录的类型
    private val ignoredTypes = mutableListOf<Int>()

    // 上传配置
    private var uploading = false

    // 每次上传100条
    private val batchSize = 100

    /**
     * 初始化
     */
    fun init(context: Context) {
        // 初始化上下文持有者
        if (contextHolder == null) {
            // Only the first init's context is kept; later calls reuse it and the existing
            // database.
            contextHolder = ContextHolder(context)
        }
        // 初始化数据库，使用合理的默认值
        if (database == null) {
            database = KeyValueDbHelper(context, "CFDR.db", null, 1, "my_table")
        }
        // 初始化日志
        LogManager.init(context)

        // Monitors are stopped before being started, so each init call restarts them.
        stopModules(context)
        initModules(context)
    }

    fun buildKey(type: Int, timestamp: Long): String {
        // Example: type 3 at 1700000000000 gives "3_1700000000000".
        return "${type}_${timestamp}"
    }

    /**
     *  将Map转换为Json字符串
     */
    fun toJson(data: Map<String, Any>): String {
        return JSONObject(data).toString()
    }

    /**
     * 保存记录
     */
    fun saveRecord(type: Int, description: String) {
        saveRecordWithTime(type, description, Date().time)
    }

    /**
     * 保存记录并指定时间
     */
    @Synchronized
    fun saveRecordWithTime(type: Int, description: String, timestamp: Long) {
        if (ignoredTypes.contains(type)) {
            LogManager.getInstance().logMessage("忽略type:$type")
            return
        }
        // The first record of a type is written at once; later ones arriving within three seconds
        // replace each other, and only the last is written after three quiet seconds. Example:
        // calls at 0 s, 1 s and 2 s write the 0 s record immediately and the 2 s record at about 5
        // s, with its own timestamp; the 1 s record is dropped.
        if (pendingTasks[type] == null) {
            // 如果没有合并中的记录集合
            writeRecord(type, description, timestamp)

            // 创建合并任务
            pendingTasks[type] = CoroutineScope(Dispatchers.Default).launch {
                // Calls for this type during this delay take the else branch and are merged
                // instead of written at once.
                delay(timeoutMillis)
                // 删除合并任务 (only this one: a newer task under the same type stays)
                pendingTasks.remove(type, coroutineContext.job)
            }
        } else {
            // 取消合并计时器任务
            pendingTasks[type]?.cancel()

            // 创建合并任务
            pendingTasks[type] = CoroutineScope(Dispatchers.Default).launch {
                // If a newer call cancels this job during the delay, this record is never written.
                delay(timeoutMillis)
                // 存入数据库
                writeRecord(type, description, timestamp)
                // 删除合并任务 (only this one: a newer task under the same type stays)
                pendingTasks.remove(type, coroutineContext.job)
            }
        }
    }

    /**
     * 写入记录
     */
    private fun writeRecord(type: Int, description: String, timestamp: Long) {
        // 如果功能关闭禁止记录
        if (enabledCheck?.isEnabled() != true) {
            // Nothing is stored while no switch is set or while it reports false; the merge timers
            // still run.
            return
        }

        LogManager.getInstance().logMessageWithTag(TAG, "新增记录:$description")

        val value = mapOf(
            "Des" to description,
            "Type" to type,
            "Timestamp" to timestamp,
            "TZ" to getTimezoneOffset()
        )
        // Every stored record also starts an upload attempt with retries enabled and a retry count
        // of zero.
        val key = buildKey(type, timestamp)

        // 存入数据库
        database?.insert(key, toJson(value))
        // 上传记录
        uploadRecords(true, 0)
    }

    /**
     * 获取时区
     */
    fun getTimezoneOffset(): String {
        val tz = TimeZone.getDefault()
        val offsetMillis = tz.rawOffset
        // rawOffset ignores daylight saving. Example: +5:30 is 19800000 ms, giving hours 5 and
        // minutes 30, so "GMT+5:30"; minutes are not padded, so +8:00 yields "GMT+8:0".
        val hours = offsetMillis / (1000 * 60 * 60)
        val minutes = (offsetMillis % (1000 * 60 * 60)) / (1000 * 60)

        // For negative offsets both parts are negative; -3:30 gives -3 and -30, and abs turns that
        // into "GMT-3:30".
        val sign = if (hours >= 0) "+" else "-"
        return "GMT${sign}${Math.abs(hours)}:${Math.abs(minutes)}"
    }

    /**
     * 设置监听器
     */
    fun setListeners(listener: RecordUploader, recordSwitch: RecordSwitch) {
        // Until this is called, writeRecord drops every record and uploadRecords returns before
        // loading anything.
        this.uploadListener = listener
        this.enabledCheck = recordSwitch
    }

    public fun stopModules(context: Context) {
        // 先停止模块
        NetworkMonitor.stop(context)
        NetworkMonitor.stop(context)
        BatteryReceiver.unregister(context)
        GpsReceiver.unregister(context)
    }

    /**
     * 初始化监听器
     */
    public fun initModules(context: Context) {
        NetworkMonitor.start(context)
        NetworkMonitor.start(context)
        BatteryReceiver.register(context)
        GpsReceiver.register(context)
    }

    /**
     * 从数据库中读取number条数据
     */
    fun loadRecords(number: Int): List<RecordEntry> {
        val list = mutableListOf<RecordEntry>()
        // Returns an empty list when the database has not been created.
        database?.queryWithLimit(number)?.forEach { entry ->
            list.add(entry)
        }
        return list
    }

    /**
     * 删除数据
     */
    fun deleteRecords(list: List<RecordEntry>) {
        // Entries are removed one at a time by their stored keys.
        if (list.isNotEmpty()) {
            list.forEach { record ->
                database?.remove(record.key)
            }
        }
    }

    /**
     * 上传记录
     */
    @Synchronized
    private fun uploadRecords(isRetry: Boolean, retryCount: Int) {
        // If an upload started ten minutes ago has had no result, the in-flight flag is cleared so
        // uploads can start again. Since lastUploadTime starts at 0, the first call always clears it.
        if (System.currentTimeMillis() - lastUploadTime > 10 * 60 * 1000) {
            // 如果上次上传时间距离现在已经超过10分钟，则重置上传状态
            uploading = false;
        }

        // Records written while a batch is out stay in the database for a later attempt.
        if (uploading) {
            LogManager.getInstance().logMessageWithTag(TAG, "正在上传过程中")
            return
        }

        if (uploadListener == null) {
            LogManager.getInstance().logMessageWithTag(TAG, "recordUploadListener为空")
            return
        }

        // Loads up to 100 entries; which ones depends on the helper's query order.
        val list = loadRecords(batchSize)

        if (list.isEmpty()) {
            return
        }

        // Flag and time are set before the handoff, so calls made while the uploader works are
        // turned away.
        uploading = true
        lastUploadTime = System.currentTimeMillis()

        uploadListener!!.upload(object : UploadCallback {
            override fun onResult(code: Int, msg: String) {
                // Cleared first so the follow-up uploadRecords calls below are not rejected as in
                // flight.
                uploading = false
                lastUploadTime = System.currentTimeMillis()

                if (code == 200) {
                    // 上传成功
                    LogManager.getInstance().logMessageWithTag(TAG, "上传记录成功，数据库清除数据")
                    // 删除数据
                    deleteRecords(list)
                    // If more records remain, another batch is sent two seconds later on an IO
                    // thread, keeping the same retry settings.
                    if (loadRecords(batchSize).isNotEmpty()) {
                        // 在IO协程中延时两秒继续上传
                        MainScope().launch(Dispatchers.IO) {
                            delay(2000)
                            uploadRecords(isRetry, retryCount)
                        }
                    }
                } else {
                    // For other codes with isRetry set, a freshly loaded batch is sent again at
                    // once; the count runs from 0 to 3, so a batch gets up to four attempts.
                    LogManager.getInstance().logMessageWithTag(TAG, "上传记录失败，返回码:$code 错误:$msg")
                    // 90001: the batch is discarded, and the next batch is tried at once with the
                    // retry count reset.
                    if (code == 90001) {
                        LogManager.getInstance().logMessageWithTag(TAG, "返回码${code}，数据库清除数据")
                        deleteRecords(list)
                        uploadRecords(isRetry, 0)
                    } else if (retryCount < maxRetries && isRetry) {
                        // 重试
                        uploadRecords(true, retryCount + 1)
                    } else {
                        // 达到最大重试次数
                        val toDelete = ArrayList<RecordEntry>()
                        list.forEach { record ->
                            val parts = record.key.split("_")
                            if (parts.size >= 2) {
                                try {
                                    parts[1].toInt()
                                } catch (e: NumberFormatException) {
                                    System.currentTimeMillis()
                                }
                                System.currentTimeMillis()
                            }
                        }
                        deleteRecords(toDelete)
                    }
                }
            }
        }, list)
    }
}
