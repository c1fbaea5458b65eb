/*
 * Configures logging at startup and, on request, sends the log zip file at zipPath to a server.
 * init must run first, because it records the context and derives the log directory and zip path
 * that the upload methods read. uploadLog rejects calls made before init and calls made while an
 * upload is running, then enqueueUpload builds a request with a title field and the zip file.
 * upload runs that request on a new thread and posts a success or failure toast to the main
 * thread.
 */
package app.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import e6.d_2
import e6.f_2
import jf.b0_2
import jf.c0_2
import jf.x_2
import jf.y_2
import jf.z_2
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

object AppLog {
    var context: Context? = null

    var logDir: String? = null
    var zipPath: String? = null
    var zipName = "app_log.zip"

    val client by lazy {
        z_2.a_2()
            .e(3L, TimeUnit.SECONDS)
            .c()
    }

    val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Set by uploadLog and cleared in upload once a response arrives or the request fails, so
     * calls made in between are ignored.
     */
    var uploading = false

    fun logError(tag: String, msg: String, throwable: Throwable) = f_2.b("$tag:$msg", throwable)

    fun logDebug(tag: String, message: String) = f_2.d("$tag:$message")

    fun logAny(arguments: Any) = f_2.c(arguments)

    fun init(context: Context) {
        this.context = context
        logDir = context.getDir("xlog", Context.MODE_PRIVATE).path
        zipPath = "${context.filesDir}${File.separator}$zipName"
        android.util.Log.i("App", "init xlog using logdir:$logDir")

        val config = e6.a_2.a_3()
            .t(4)
            .v("AppLog")
            .s(i6.a_2())
            .y(l6.a_2())
            .x(k6.a_2())
            .w(n6.a_2())
            .u(m6.a_2())
            .p(app.log.LogFormatter())
            .q()

        val androidPrinter = s6.a_2(true)

        val filePrinter =
            t6.a_2.b_2(logDir)
                .d(w6.b_2())
                .a(u6.d_2(1024 * 1024 * 2L, 5))
                .c(v6.b_2(1000 * 60 * 60 * 48L))
                .f(f6.a_2())
                .b()

        f_2.e(config, androidPrinter, filePrinter)
    }

    fun uploadLog() {
        // logDir stays null until init has run.
        if (logDir == null) {
            android.util.Log.e("AppLog", "trying to upload App Log to server while logFileDir is null")
            return
        }

        if (uploading) {
            android.util.Log.i("AppLog", "ignore upload log request while file is uploading")
            return
        }
        uploading = true

        enqueueUpload()

        // Toast.makeText needs a Looper on the calling thread, so uploadLog is expected to be
        // called from the main thread.
        Toast.makeText(context, "正在上传日志...", Toast.LENGTH_SHORT).show()
    }

    fun enqueueUpload() {
        val deviceId = AppConfig.deviceId
        android.util.Log.i("AppLog", "AppLogZipFilePath:$zipPath deviceId:$deviceId")

        val url = "https://service.example/clog/upload?deviceid=${deviceId}&biz=mua"

        // zipPath!! throws if init never ran; the logDir check only covers this when enqueueUpload
        // is reached through uploadLog.
        val fileBody = c0_2.a.a(File(zipPath!!), x_2.e.a("application/octet-stream"))

        val requestBody = y_2.a_2()
            .f(y_2.l)
            .a("title", "app_log")
            .b("file", zipName, fileBody)
            .e()

        val postRequest = b0_2.a_2()
            .t(url)
            .l(requestBody)
            .b()

        // The blocking upload runs on its own thread, so uploadLog returns right away.
        Thread { upload(postRequest) }.start()
    }

    fun upload(postRequest: b0_2) {
        // 将日志目录压缩为zip文件
        d_2.a(logDir, zipPath)

        runCatching {
            client.a(postRequest).g0().use {
                // The flag is cleared before anything in this block can throw, so a rejected
                // response still allows a later upload.
                uploading = false

                if (!it.G()) {
                    throw IOException("Unexpected code $it")
                }

                handler.post { showUploadSuccess() }

                val result = it.a()!!
                android.util.Log.i("AppLog", "upload log zip file 2 server result:" + result.string())
            }
        }.onFailure {
            // Reached for any throwable from the request or the block. This runs on the upload
            // thread, so the toast is posted to the main looper.
            uploading = false
            handler.post { showUploadFailure() }

            AppLog.logError("LogUpdate", "upload log zip file to server faield", it)
        }
    }

    fun showUploadSuccess() {
        Toast.makeText(context, "日志上传成功", Toast.LENGTH_SHORT).show()
    }

    fun showUploadFailure() {
        Toast.makeText(context, "日志上传失败，请稍后重试", Toast.LENGTH_SHORT).show()
    }
}
