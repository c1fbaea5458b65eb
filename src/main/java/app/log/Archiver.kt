package app.log

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Zips the log files of [dir] into [zipPath] and hands the archive to a mail app.
 */
class Archiver(private val context: Context, private val dir: String, private val zipPath: String) {

    fun archive(to: Array<String>, biz: String, deviceId: String): Boolean {
        // The lock file of a running upload is no log.
        val files = File(dir).listFiles { f -> f.isFile && f.name != ".uploading" } ?: return false
        if (files.isEmpty()) return false
        val zip = File(zipPath)
        zip.parentFile?.mkdirs()
        ZipOutputStream(zip.outputStream()).use { out ->
            files.forEach { f ->
                out.putNextEntry(ZipEntry(f.name))
                f.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_EMAIL, to)
            putExtra(Intent.EXTRA_SUBJECT, "logs $biz $deviceId")
            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.packageName + ".fileprovider", zip))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return runCatching {
            context.startActivity(Intent.createChooser(intent, "Send logs").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
    }
}
