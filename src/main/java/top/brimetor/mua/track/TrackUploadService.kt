/*
 * Uploads the locally recorded track points that are still in state 0, then deletes the rows the
 * backend took. startUpload reads the rows in date order and builds one GpsTrackUploadData with
 * battery, location setting and network type. It posts the data as JSON without waiting for the
 * reply. The callback deletes rows only on a successful reply. The uploading flag and
 * lastUploadTime are shared between startUpload and the callback: they keep a second upload from
 * starting while one is running, and space unforced uploads at least a minute apart.
 */
package top.brimetor.mua.track

import app.App
import app.AppLog
import app.config.AppConfig
import app.core.AuthStore
import app.track.GpsTrackLogic
import app.upgrade.TrackDbHelper
import com.google.gson.Gson
import device.monitor.NetworkMonitor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Sends the recorded track points (state 0) to the backend as one GpsTrackUploadData and deletes
 * the rows the backend took. At most one upload a minute unless forced.
 */
object TrackUploadService {
    private const val TAG = "TrackUploadService"
    private const val minIntervalMs = 60 * 1000L
    /**
     * Created on first use, so the database helper is built only once an upload is tried.
     */
    private val dbHelper by lazy { TrackDbHelper(App.getApp()) }
    private val client by lazy { OkHttpClient() }
    private val gson = Gson()
    /**
     * Starts at 0, so the first unforced call always passes the interval check.
     */
    private var lastUploadTime = 0L
    private var uploading = false

    fun startUpload(force: Boolean) {
        val now = System.currentTimeMillis()
        // A forced call still waits for a running upload. For example, an unforced call 30 000 ms
        // after the last upload returns, because 30 000 < 60 000.
        if (uploading || (!force && now - lastUploadTime < minIntervalMs)) return
        val dates = mutableListOf<Long>()
        val points = mutableListOf<GpsTrackPoint>()
        // The rows are sorted by date, so dates.last() is the newest date that was read.
        dbHelper.readableDatabase.query("track", arrayOf("date", "data"), "state = ?", arrayOf("0"), null, null, "date").use {
            while (it.moveToNext()) {
                dates += it.getLong(0)
                points += gson.fromJson(it.getString(1), GpsTrackPoint::class.java)
            }
        }
        // Returns before lastUploadTime is set, so when there is nothing to send the next call is
        // not held back by the interval.
        if (points.isEmpty()) return
        val battery = GpsTrackLogic.getBatteryStatus()
        val data = GpsTrackUploadData(battery?.second, battery?.first, AuthStore.locationSet, points, NetworkMonitor.getNetworkType())
        val request = Request.Builder().url("${AppConfig.get("backend")}/track/upload")
            .post(gson.toJson(data).toRequestBody("application/json".toMediaType())).build()
        uploading = true
        // The time is set before the reply arrives, so after a failed upload, unforced calls still
        // wait a minute before trying again.
        lastUploadTime = now
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                uploading = false
                AppLog.logError(TAG, "upload failed", e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        // Deletes only state-0 rows up to the newest date sent. Points recorded
                        // after the read have later dates and stay for the next upload.
                        dbHelper.writableDatabase.delete("track", "state = 0 AND date <= ?", arrayOf(dates.last().toString()))
                    }
                }
                // Runs after every reply, successful or not; a failed reply deletes nothing.
                uploading = false
            }
        })
    }
}
