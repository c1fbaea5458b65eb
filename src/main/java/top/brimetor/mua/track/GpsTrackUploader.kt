/*
 * Filters incoming map locations, saves each kept point as a pending row in a local "track" table
 * and then asks the upload service to send queued points. Nothing is recorded unless
 * AuthStore.isMatch is true. A point is dropped as a duplicate by comparing it with lastLocation
 * and cachedWifi. Both fields are updated only after a point passes the filter. Uploads are
 * flagged as triggerable only when the device has just moved onto a different Wi-Fi.
 */
package top.brimetor.mua.track

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import com.amap.api.location.AMapLocation
import app.App
import app.AppLog
import app.core.AuthStore
import com.google.gson.Gson
import app.upgrade.TrackDbHelper
import device.monitor.NetworkMonitor
import java.text.SimpleDateFormat

object GpsTrackUploader {

    private val dbHelper by lazy { TrackDbHelper(App.getApp()) }
    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private var lastLocation: Location? = null

    /**
     * Holds the quote-stripped network type of the last stored point when it starts with 'w',
     * otherwise an empty string.
     */
    private var cachedWifi = ""

    private const val uploadIntervalMs = 60 * 1000

    private fun isAccurateEnough(point: Location): Boolean {
        // Needs strictly better accuracy than the previous point: 20 against a previous 30 passes,
        // but 30 against 30 fails.
        return point.accuracy < (lastLocation?.accuracy ?: 500F)
    }

    private fun isOnCachedWifi(): Boolean {
        // Quotes are stripped here too, because cachedWifi is stored without them and the two
        // would otherwise never match.
        return cachedWifi.isNotEmpty() &&
                cachedWifi == NetworkMonitor.getNetworkType().replace(Regex("\""), "")
    }

     /**
      * Points are dropped only when all of these hold: not forced, a previous point exists, it is
      * 0 to 10 minutes older, the coordinates match exactly, the device is not on the cached
      * Wi-Fi or accuracy is not better, and speed is below 0.1.
      */
     fun recordPoint(point: AMapLocation, isForce: Boolean = false) {
         if (!AuthStore.isMatch){
             AppLog.logInfo("GpsTrackUploader","没匹配不上传点")
             return
         }
        //10分钟内且非强制时,检查是否为重复点
        if ((point.time - (lastLocation?.time ?: 0L)) in 0L until 10 * 60 * 1000L && !isForce && lastLocation != null) {
            //如果坐标完全等于上一个点
            if (point.latitude == lastLocation?.latitude && point.longitude == lastLocation?.longitude) {
                //没有缓存的账号或者精度不高于上一个点

                if (!isOnCachedWifi() || !isAccurateEnough(point)) {
                    //速度大于0.1直接放行
                    if (point.speed >= 0.1f) {
                    } else {

                        // This is reached, for example, when the previous point is 300000 ms older
                        // (inside 0 until 600000), has the same coordinates and the new speed is
                        // 0.05.
                        AppLog.logInfo("GpsTrackUploader","重复点,直接丢弃")
                        return
                    }


                }

            }
        }
        val networkType = NetworkMonitor.getNetworkType()
        val cleanedStr = networkType.replace(Regex("\""), "")
        val onWifi = cleanedStr.startsWith('w')
        // For example, moving from a cached "wifiA" to "wifiB" gives true, staying on "wifiA"
        // gives false, and being off Wi-Fi gives false.
        val canTriggerUpload = onWifi && cleanedStr!=cachedWifi
        // This is updated only after canTriggerUpload has been computed, so that the comparison
        // uses the Wi-Fi seen at the previous stored point.
        cachedWifi = if(cleanedStr.startsWith('w')){
            cleanedStr
        }else{
            ""
        }
        // lastLocation is set only for stored points, so dropped duplicates never move the
        // 10-minute window forward.
        lastLocation = point
        // use closes the database after the single insert, and CONFLICT_REPLACE overwrites any row
        // that clashes on a unique key.
        dbHelper.writableDatabase.use { db ->
            db.insertWithOnConflict(
                "track", "", ContentValues().also {
                    it.put("date", point.time)
                    it.put(
                        "data",
                        Gson().toJson(GpsTrackPoint.fromLocation(point))
                    )
                    // state 0 marks the row as not yet uploaded.
                    it.put("state", 0)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }

        triggerUpload(canTriggerUpload)
    }



    private fun triggerUpload(canTriggerUpload:Boolean){
            TrackUploadService.startUpload(canTriggerUpload)
    }
}
