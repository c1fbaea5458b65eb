/*
 * Writes log lines through LogWriter into a log directory, by default xlog2/log, and uploads them
 * on request. Before archiving or uploading, renameLogFiles flushes the writer and timestamps the
 * files, turning hidden .APP_DEFAULT*.xlog files into visible ones. doUpload then adds a logcat
 * dump and gathers files from LogFileManager and the visible files of the log directory. It hands
 * them to DefaultUploader on the IO dispatcher.
 */
package app.log

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.brimetor.log.LogWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileLogger(
    context: Context,
    prefix: String,
    cachePath: String?,
    logPath: String?,
    maxFileSize: Long?,
    maxFileRetentionTime: Long?
) : BaseLog() {
    private val appContext = context
    /**
     * An empty prefix becomes "no_nameprefix", and the value names both the hidden writer files
     * and the renamed ones.
     */
    private val name = prefix.ifEmpty { "no_nameprefix" }
    private val logPath =
        logPath
            ?: File(context.getDir("xlog2", Context.MODE_PRIVATE).path, "log").absolutePath
    /**
     * Size falls back to 1,048,576 and retention to 604,800 unless the given value exceeds
     * 1,048,576 or 86,400 respectively.
     */
    private val logger = LogWriter.Builder()
        .setCachePath(
            cachePath ?: File(
                context.getDir("xlog2", Context.MODE_PRIVATE).path,
                "cache"
            ).absolutePath
        )
        .setLogDir(this.logPath)
        .setLevel(0)
        .setPubKey("19bffdc78200bd680b033e47725cbd8074486bb29cfb6505c01fc53fa23a63864c76ce02eb5766ce39d9acbc64f8b0e4e2aef7862ec646dca993d26389b0bed5")
        .setNamePrefix(".APP_DEFAULT_${this.name}")
        .setMaxFileSize(pick(maxFileSize, 1024 * 1024L, 1024 * 1024L))
        .setMaxAliveTime(pick(maxFileRetentionTime, 60 * 60 * 24L, 60 * 60 * 24 * 7L))
        .build()
    private val uploader = DefaultUploader("${this.logPath}/.uploading")
    private val archiver = Archiver(
        context, this.logPath,
        context.getExternalFilesDir(null).toString() + "/logs.zip"
    )
    private val sdf = SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault())
    private val fileStore = LogFileManager(context)

    override fun writeLog(level: LogLevel, msg: String, tag: String?) {
        val mTag = tag ?: "cflog"
        when (level) {
            LogLevel.INFO -> logger.info(mTag, msg)
            LogLevel.WARNING -> logger.warn(mTag, msg)
            LogLevel.ERROR -> logger.error(mTag, msg)
            else -> Unit
        }
    }

    override fun canUpload(toRecipients: List<String>, biz: String, deviceId: String): Boolean {
        // Flushes and stamps the files before Archiver reads the directory.
        renameLogFiles()
        return archiver.archive(toRecipients.toTypedArray(), biz, deviceId)
    }

    override suspend fun doUpload(
        silently: Boolean,
        biz: String,
        deviceId: String,
        uid: String?
    ) {
        withContext(Dispatchers.IO) {
            renameLogFiles()
            // Runs after renaming, so the dump keeps its own name for this upload; waits at most
            // 3000 ms and ignores the result.
            dumpLogcatWithTimeout("$logPath/logcat-${sdf.format(Date(System.currentTimeMillis()))}.txt",3000)
            val list = mutableListOf<File>()
            fileStore.listLogFiles()?.let { list.addAll(it) }
            // Only visible regular files are added, so the hidden .APP_DEFAULT files and the
            // .uploading folder are skipped.
            File(logPath).listFiles { file -> file.isVisibleFile() }?.let { list.addAll(it) }
            if (list.isEmpty()) return@withContext
            if (!silently) withContext(Dispatchers.Main) { Toast.makeText(appContext, "正在上传日志...", Toast.LENGTH_SHORT).show() }
            if (uploader.upload(biz, deviceId, uid, list.toTypedArray()).isSuccess && !silently)
                withContext(Dispatchers.Main) {
                    Toast.makeText(appContext, "日志上传成功", Toast.LENGTH_SHORT).show()
                }
            else
                Log.d("LogImpl", "日志上传失败，重试次数超过最大次数")
        }
    }

    private fun File.isVisibleFile() = !this.name.startsWith(".") && this.isFile
    //非隐藏且不是 .xlog 的文件
    private fun File.isVisibleNonXLogFile() =
        !this.name.startsWith(".") && !this.name.endsWith(".xlog") && this.isFile
    private fun File.isXLogFile() =
        this.name.startsWith(".APP_DEFAULT") && this.name.endsWith(".xlog") && this.isFile

    /**
     * Flushing first pushes buffered lines into the hidden files before they are renamed. Each
     * call stamps the visible non-.xlog files again, so a.txt gains one stamp before .txt and a
     * second call adds another.
     */
    private fun renameLogFiles() {
        this.logger.flush(true)
        // The new names no longer start with ".", so these files become visible to doUpload, and
        // their .xlog ending keeps them out of the second pass.
        File(logPath).listFiles { file -> file.isXLogFile() }?.forEach {
            val newFile = File(
                "$logPath/${appContext.packageName}_${name}_${
                    sdf.format(
                        Date(it.lastModified())
                    )
                }.xlog"
            )
            it.renameTo(newFile)
        }
        File(logPath).listFiles { file -> file.isVisibleNonXLogFile() }?.forEach {
            val oldName = it.absolutePath
            // i < 0 means the path has no dot, and in that case the stamp is appended at the end.
            val i = oldName.lastIndexOf('.')
            val newFile = if (i < 0)
                "${oldName}_${sdf.format(Date(it.lastModified()))}"
            else {
                val namePrefix = oldName.substring(0, i)
                val ext = oldName.substring(i)
                "${namePrefix}_${sdf.format(Date(it.lastModified()))}${ext}"
            }
            it.renameTo(File(newFile))
        }
    }

    /**
     * A value is kept only if strictly above min: pick(2097152, 1048576, 1048576) gives 2097152,
     * while null or 1048576 gives the default.
     */
    companion object {
        //只采用大于下限的值，否则使用默认值
        fun pick(value: Long?, min: Long, default: Long): Long =
            if (value != null && value > min) value else default
    }
}
