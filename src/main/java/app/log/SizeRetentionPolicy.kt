package app.log

import com.elvishew.xlog.printer.file.backup.BackupStrategy2
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Backs up the log file once it grows past [maxBytes]. The backup is named
 * "<pkg>-yyyy-MM-dd-HH:mm:ss.log", the form LogFileManager gives a leftover log.
 */
class SizeRetentionPolicy(private val pkg: String, private val maxBytes: Long) : BackupStrategy2 {
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault())

    override fun shouldBackup(file: File): Boolean = file.length() > maxBytes

    override fun getMaxBackupIndex(): Int = BackupStrategy2.NO_LIMIT

    override fun getBackupFileName(fileName: String, backupIndex: Int): String =
        "$pkg-${dateFormat.format(Date())}.log"
}
