/*
 * Writes log lines through XLog into an app-private directory and uploads them on request. Each
 * writeLog first passes a process-wide RunOnce block that configures XLog, so the first write from
 * any instance sets up logging for all instances. canUpload zips the files via Archiver. doUpload
 * lists them via LogFileManager on the IO dispatcher and hands them to DefaultUploader, using the
 * main thread only for toasts.
 */
package app.log

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.ClassicFlattener
import com.elvishew.xlog.formatter.message.json.DefaultJsonFormatter
import com.elvishew.xlog.formatter.message.throwable.DefaultThrowableFormatter
import com.elvishew.xlog.formatter.thread.DefaultThreadFormatter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator
import com.elvishew.xlog.printer.file.writer.SimpleWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

class BaseLogger(context: Context) : BaseLog() {
    private val appContext = context
    /**
     * getDir creates this private directory if it is absent, and the uploader stages files under
     * its .uploading subfolder.
     */
    private val logDir = context.getDir("xlog", Context.MODE_PRIVATE).path
    private val uploader = DefaultUploader("${logDir}/.uploading")
    private val archiver = Archiver(
        context, logDir,
        context.getExternalFilesDir(null).toString() + "/logs.zip"
    )
    private val fileStore = LogFileManager(context)

    /**
     * A tag is prefixed as "tag: msg", and any level other than the three below is dropped.
     */
    override fun writeLog(level: LogLevel, msg: String, tag: String?) {
        scheduleUpload()
        val t = if (tag == null) msg else "$tag: $msg"
        when (level) {
            LogLevel.INFO -> XLog.i(t)
            LogLevel.WARNING -> XLog.w(t)
            LogLevel.ERROR -> XLog.e(t)
            else -> Unit
        }
    }

    override fun canUpload(toRecipients: List<String>, biz: String, deviceId: String): Boolean {
        return archiver.archive(toRecipients.toTypedArray(), biz, deviceId)
    }

    override suspend fun doUpload(
        silently: Boolean,
        biz: String,
        deviceId: String,
        uid: String?
    ) {
        withContext(Dispatchers.IO) {
            fileStore.listLogFiles()?.apply {
                // A null or empty listing returns before any toast is shown.
                if (isEmpty()) return@apply
                if (!silently) withContext(Dispatchers.Main) { Toast.makeText(appContext, "正在上传日志...", Toast.LENGTH_SHORT).show() }
                if (uploader.upload(biz, deviceId, uid, this).isSuccess && !silently)
                    withContext(Dispatchers.Main) { Toast.makeText(appContext, "日志上传成功", Toast.LENGTH_SHORT).show() }
                else
                    Log.d("LogImpl", "日志上传失败，重试次数超过最大次数")
            }
        }
    }

    /**
     * Configures XLog at most once; writeLog calls it first so the printers exist before any line
     * is logged.
     */
    private fun scheduleUpload() {
        runOnce.runSafely {
            //初始化日志打印器（只执行一次）
            val printer = LogConfiguration.Builder().tag("CFBaseLog")
                .borderFormatter(LogFormatter())
                .jsonFormatter(DefaultJsonFormatter())
                .throwableFormatter(DefaultThrowableFormatter())
                .threadFormatter(DefaultThreadFormatter())
                .build()
            // The clean strategy removes files last modified more than 7 days ago (604,800,000
            // ms), and the fixed name sends all output to one .log.tmp file.
            val retentionMillis = TimeUnit.DAYS.toMillis(7)
            val file = FilePrinter.Builder(logDir)
                .fileNameGenerator(ChangelessFileNameGenerator(".log.tmp"))
                .backupStrategy(SizeRetentionPolicy(appContext.packageName, 1L * 1024 * 1024))
                .flattener(ClassicFlattener())
                .cleanStrategy(FileLastModifiedCleanStrategy(retentionMillis))
                .writer(SimpleWriter())
                .build()
            XLog.init(printer, file)
        }
    }

    /**
     * Shared by all instances, so only the first one to write supplies the directory and context
     * that XLog is configured with.
     */
    companion object {
        val runOnce = RunOnce()
    }
}
