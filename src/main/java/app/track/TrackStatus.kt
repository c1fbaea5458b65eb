package app.track

import com.amap.api.location.AMapLocation
import top.brimetor.mua.track.GpsTrackUploader

/**
 * The tracker's state: charging, tracking, and the last valid fix, which is recorded as a track
 * point and uploaded.
 */
object TrackStatus {
    private var inCharge = false
    private var isTracking = false
    private var lastLocation: AMapLocation? = null

    fun setCharging(charging: Boolean) {
        inCharge = charging
    }

    fun setTracking(tracking: Boolean) {
        isTracking = tracking
    }

    fun setLastLocation(location: AMapLocation) {
        lastLocation = location
        GpsTrackUploader.recordPoint(location)
    }
}
