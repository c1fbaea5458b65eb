package app.upload

import app.config.AppConfig
import app.entity.RecordEntry
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/** Sends a batch of device records and reports the result through the callback. */
interface RecordUploader {
    fun upload(callback: UploadCallback, list: List<RecordEntry>)

    /** POSTs the records' JSON as an array to the backend (manifest.json "backend") at /device/records. */
    object Default : RecordUploader {
        private val client = OkHttpClient()

        override fun upload(callback: UploadCallback, list: List<RecordEntry>) {
            val body = JSONArray(list.map { JSONObject(it.data) }).toString()
            val request = Request.Builder()
                .url("${AppConfig.get("backend") ?: ""}/device/records")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback.onResult(-1, e.message ?: e.toString())
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use { callback.onResult(it.code, it.body?.string() ?: "") }
                }
            })
        }
    }
}
