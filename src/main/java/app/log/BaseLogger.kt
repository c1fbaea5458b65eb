package app.log

import android.content.Context
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

class BaseLogger(context: Context) : BaseLog() {
    private val appContext = context
    private val logDir = context.getDir("xlog", Context.MODE_PRIVATE).path
    private val uploader = DefaultUploader("${logDir}/.uploading")
    private val archiver = Archiver(
        context, logDir,
        context.getExternalFilesDir(null).toString() + "/logs.zip"
    )
    private val fileStore = LogFileManager(context)

    override fun writeLog(level: LogLevel, msg: String, tag: String?) {
        // Runs the one-time setup before the first write; later calls return at once.
        scheduleUpload()
        // A null tag logs the bare message, otherwise "tag: msg".
        val t = if (tag == null) msg else "$tag: $msg"
        when (level) {
            LogLevel.INFO -> e3.e.c(t)
            LogLevel.WARNING -> e3.e.e(t)
            LogLevel.ERROR -> e3.e.b(t)
            else -> Unit
        }
    }

    override fun canUpload(toRecipients: List<String>, biz: String, deviceId: String): Boolean {
        return archiver.archive(toRecipients.toTypedArray(), biz, deviceId)
    }

    override suspend fun doUpload(
        silently: Boolean,
        to: String?,
        tenantNo: String?,
        storeCode: String?
    ) {
        withContext(Dispatchers.IO) {
            fileStore.listLogFiles()?.apply {
                // A null or empty file list shows no toast and uploads nothing.
                if (isEmpty()) return@apply
                // Toasts switch to Main; listing and upload stay on IO.
                if (!silently) withContext(Dispatchers.Main) { Toast.makeText(appContext, "正在上传日志...", Toast.LENGTH_SHORT).show() }
                if (uploader.upload(to, tenantNo, storeCode, *this).isSuccess && !silently)
                    withContext(Dispatchers.Main) { Toast.makeText(appContext, "日志上传成功", Toast.LENGTH_SHORT).show() }
                else
                    Log.d("LogImpl", "日志上传失败，重试次数超过最大次数")
            }
        }
    }

    private fun scheduleUpload() {
        runOnce.runSafely {
            //初始化日志打印器（只执行一次）
            val printer = e3.a_2.a_3().t("CFBaseLog")
                .p(LogFormatter())
                .s(i3.a_2())
                .v(k3.a_2())
                .u(n3.a_2())
                .q()
            // Seven days, 604,800,000 ms.
            val retentionMillis = TimeUnit.DAYS.toMillis(7)
            val file = t3.a_2.b_2(logDir)
                .d(w3.a_2(".log.tmp"))
                .a(SizeRetentionPolicy(appContext.packageName, 1L * 1024 * 1024))
                .f(f3.a_2())
                .c(v3.b_2(retentionMillis))
                .g(x3.a_2())
                .b()
            e3.e.d(printer, file)
        }
    }

    companion object {
        /**
         * Shared by every instance, so the printer and file setup runs once per process, not once
         * per logger.
         */
        val runOnce = RunOnce()
    }
}
