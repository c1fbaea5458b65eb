/*
 * Lists log files in the app-private xlog directory, first renaming any .log.tmp to a
 * package-and-timestamp .log name so it is listed too.
 */
package app.log

import android.content.Context
import java.io.File
import java.io.FileFilter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogFileManager(private val context: Context) {
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault())

    var logDir: String = context.getDir("xlog", Context.MODE_PRIVATE).path

    fun listLogFiles(): Array<File>? {
        val logTmp: File = File("$logDir/.log.tmp")
        if (logTmp.exists()) {
            // The timestamp is the temp file's last-modified time formatted as
            // yyyy-MM-dd-HH:mm:ss.
            logTmp.renameTo(
                File(
                    logDir + "/" + context.packageName + "-" + dateFormat.format(Date(logTmp.lastModified())) + ".log"
                )
            )
        }
        return File(logDir).listFiles(FileFilter { it: File -> isLogFile(it) })
    }

    companion object {
        /**
         * Dot-prefixed names such as .log.tmp and directories are skipped.
         */
        private fun isLogFile(child: File): Boolean {
            return child.isFile && !child.name.startsWith(".")
        }
    }
}
