package download

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.io.File
import java.io.IOException
import listener.DownloadListener
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads one file over HTTP into the cache folder "upgrade", showing the progress in a
 * notification. The listener hears every step on the main thread.
 */
class DownloadTask private constructor(private val builder: Builder) {

    private val context = builder.context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val notifications = NotificationManagerCompat.from(context)
    private val notificationId = builder.fileName.hashCode()

    @Volatile
    private var call: Call? = null

    @Volatile
    private var state = 0 // 0 idle, 1 running, 2 finished, 3 cancelled

    fun start() {
        if (state != 0) return
        state = 1
        notifications.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("App upgrade").build()
        )
        post { it.start() }
        Thread({ download() }, "download-${builder.fileName}").start()
    }

    fun cancel() {
        if (state != 1) return
        state = 3
        call?.cancel()
        notifications.cancel(notificationId)
        post { it.cancel() }
    }

    private fun download() {
        val dir = File(context.cacheDir, "upgrade").apply { mkdirs() }
        val target = File(dir, builder.fileName)
        val temp = File(dir, builder.fileName + ".tmp")
        try {
            val request = Request.Builder().url(builder.url).build()
            val newCall = client.newCall(request).also { call = it }
            if (state != 1) return
            newCall.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body ?: throw IOException("empty body")
                val total = body.contentLength().toInt()
                var done = 0
                var shown = -1
                body.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            val percent = if (total > 0) done * 100L / total else -1L
                            if (percent.toInt() != shown || total <= 0) {
                                shown = percent.toInt()
                                notify(total, done)
                                val progress = done
                                post { it.onDownloadProgress(total, progress) }
                            }
                        }
                    }
                }
            }
            if (state != 1) return
            if (!temp.renameTo(target)) throw IOException("cannot write ${target.name}")
            state = 2
            notifications.cancel(notificationId)
            post { it.onDownloadComplete(target) }
        } catch (e: Throwable) {
            temp.delete()
            if (state != 1) return
            state = 2
            notifications.cancel(notificationId)
            post { it.error(e) }
        }
    }

    private fun notify(total: Int, done: Int) {
        runCatching {
            notifications.notify(
                notificationId,
                NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(builder.notificationIcon)
                    .setContentTitle(builder.fileName)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setProgress(total.coerceAtLeast(0), done, total <= 0)
                    .build()
            )
        }
    }

    private fun post(block: (DownloadListener) -> Unit) {
        val listener = builder.listener ?: return
        main.post { block(listener) }
    }

    class Builder(val context: Context) {
        var url: String = ""
            private set
        var fileName: String = "download.apk"
            private set
        var notificationIcon: Int = android.R.drawable.stat_sys_download
            private set
        var listener: DownloadListener? = null
            private set

        fun url(url: String) = apply { this.url = url }

        fun fileName(fileName: String) = apply { this.fileName = fileName }

        fun notificationIcon(icon: Int) = apply { this.notificationIcon = icon }

        fun listener(listener: DownloadListener) = apply { this.listener = listener }

        fun build() = DownloadTask(this)
    }

    companion object {
        private const val CHANNEL = "app_upgrade"
        private val client by lazy { OkHttpClient() }
    }
}
