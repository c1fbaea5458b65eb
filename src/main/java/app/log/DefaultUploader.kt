/*
 * Uploads log files to the configured backend as multipart POSTs, one file per request, while
 * holding a lock file at atomicFilePath. upload takes the lock, builds the endpoint from deviceId,
 * biz and optional uid, sends each file via uploadSingleFile, deletes it once sent, and releases
 * the lock in finally.
 */
package app.log

import android.net.Uri
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import app.config.AppConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

class DefaultUploader(
    private val atomicFilePath: String,
    private val fileNameProvider: FileNameProvider? = null
) {
    /**
     * Empty input fails before the lock is touched; a lock that cannot be taken also yields
     * failure.
     */
    internal suspend fun upload(biz: String, deviceId: String, uid: String?, files: Array<File>): Result<Unit> {
        if (files.isEmpty()) return Result.failure(IOException("files is empty"))
        if (!acquire()) {
            Log.d(TAG, "标记文件已存在，停止上传")
            return Result.failure(IOException("$atomicFilePath already exist"))
        }
        try {
            // The backend's base URL comes from the manifest.json setting "backend".
            val builder: Uri.Builder = Uri.parse(AppConfig.get("backend") as? String ?: "").buildUpon()
                .path("/clog/upload")
                .appendQueryParameter("deviceid", deviceId)
                .appendQueryParameter("biz", biz)
            if (uid != null) {
                builder.appendQueryParameter("uid", uid)
            }
            val uri: Uri = builder.build()
            var error: Throwable? = null
            // Failures are counted across all files; after five the upload stops.
            var retryCount = 0
            // A file is retried until it succeeds, then deleted and skipped past. Example: three
            // files, the second failing twice, end with retryCount 2 and success.
            loop@ for (f in files) {
                while (retryCount < 5) {
                    val result: Result<Unit> = uploadSingleFile(uri.toString(), f)
                    if (result.isFailure) {
                        retryCount++
                        error = result.exceptionOrNull()
                        delay(1000)
                    } else {
                        f.delete()
                        continue@loop
                    }
                }
                // Reached only once five failures are spent; unsent files stay on disk.
                break
            }
            if (retryCount >= 5) {
                // error is set with every increment, so it holds the last failure here.
                return Result.failure(error!!)
            } else {
                return Result.success(Unit)
            }
        } finally {
            release()
        }
    }

    /**
     * Each connect, read and write phase times out after 10 seconds, so a stalled attempt ends as
     * a failure.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * The file part's name comes from fileNameProvider, or the file's own name when that yields
     * null.
     */
    private suspend fun uploadSingleFile(url: String, file: File): Result<Unit> {
        val fileName = fileNameProvider?.resolveName(file) ?: file.name
        val body: MultipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(NAME, TYPE)
            .addFormDataPart("file", fileName, file.asRequestBody("application/octet-stream".toMediaType()))
            .build()
        val request: Request = Request.Builder().url(url).post(body).build()
        // Bridges OkHttp's async callback to a suspension; the isActive checks skip resuming after
        // cancellation.
        return suspendCancellableCoroutine<Result<Unit>> { cont ->
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (!cont.isActive) return
                    cont.resume(Result.failure(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    if (!cont.isActive) return
                    if (response.isSuccessful) {
                        cont.resume(Result.success(Unit))
                    } else {
                        // Non-2xx statuses count as failed attempts in upload.
                        cont.resume(Result.failure(IOException("response status code: " + response.code + " " + response.message)))
                    }
                }
            })
        }
    }

    private fun release(): Boolean {
        return File(atomicFilePath).delete()
    }

    private fun acquire(): Boolean {
        // createNewFile fails when the file exists, so a fresh lock makes this false.
        return removeStaleLock() && File(atomicFilePath).createNewFile()
    }

    // A lock file older than 15 minutes is treated as stale and removed.
    private fun removeStaleLock(): Boolean {
        val f = File(atomicFilePath)
        if (f.exists()) {
            // Example: a lock modified 600000 ms ago is under 900000, so it stays and acquire
            // fails.
            return if (System.currentTimeMillis() - f.lastModified() > 900000) {
                f.delete()
            } else {
                false
            }
        }
        return true
    }

    companion object {
        /**
         * NAME is the form field name and TYPE its value, added to every request.
         */
        const val NAME: String = "title"
        const val TYPE: String = "app_log"
        private const val TAG: String = "DefaultUploader"
    }
}
