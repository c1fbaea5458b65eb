/*
 * Holds one Gson-serialized track point built from an AMap location fix, with JSON keys set by
 * SerializedName. fromLocation copies position, altitude, speed, accuracy and bearing. It joins
 * country, province, city and district with hyphens and converts the fix time from milliseconds to
 * seconds.
 */
package top.brimetor.mua.track

import android.annotation.SuppressLint
import androidx.annotation.Keep
import com.amap.api.location.AMapLocation
import com.google.gson.annotations.SerializedName

@Keep
data class GpsTrackPoint(
    @SerializedName("Latitude") val lat: Double,
    @SerializedName("Longitude") val lng: Double,
    @SerializedName("Height") val altitude: Double,
    @SerializedName("Speed") val speed: Float,
    @SerializedName("Radius") val radius: Float, //精度
    @SerializedName("Direction") val direction: Float,
    @SerializedName("Address") val address: String,
    @SerializedName("loc_time") val timestamp: Long,
    @Transient var id: Long
) {
    companion object {
        /**
         * Empty parts become null, and calling toString on null yields "null", so a fix with no
         * city or district gives an address like "country-province-null-null".
         */
        private fun nullIfEmpty(str: String): String? {
            if (str == "") {
                return null
            }
            return str
        }

        @SuppressLint("SimpleDateFormat")
        fun fromLocation(location: AMapLocation): GpsTrackPoint {
            // id starts at -1, and because it is @Transient, Gson leaves it out of the JSON.
            return GpsTrackPoint(
                location.latitude, location.longitude, location.altitude, location.speed,
                location.accuracy,
                location.bearing,
                nullIfEmpty(location.country).toString() + "-" +
                        nullIfEmpty(location.province).toString() + "-" +
                        nullIfEmpty(location.city).toString() + "-" +
                        nullIfEmpty(location.district).toString(),
                location.time / 1000L, -1
            )
        }

    }
}
