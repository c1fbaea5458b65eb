package listener

import java.io.File

/**
 * What a download reports, in order: start, progress (bytes), then complete, cancel or error.
 */
interface DownloadListener {
    fun start()

    fun onDownloadProgress(total: Int, progress: Int)

    fun onDownloadComplete(apk: File)

    fun cancel()

    fun error(e: Throwable)
}
