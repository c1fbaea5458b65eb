/*
 * Models one match entry as Gson reads it from JSON with capitalised keys. Each property is bound
 * by its @SerializedName, so a Kotlin name can change without touching the JSON. Flag-like values
 * are held as Int, and coordinates as nullable Double.
 */
package top.brimetor.mua.gateway.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class MatchInfo(
    @SerializedName("Avatar")
    val avatar: String,
    @SerializedName("Birthday")
    val birthday: String,
    @SerializedName("FullSwitch")
    val fullSwitch: Int,
    @SerializedName("Intimacy")
    val intimacy: Int,
    @SerializedName("IsWidget")
    val isWidget: Int,
    @SerializedName("Lat")
    val lat: Double?,
    @SerializedName("Lng")
    val lng: Double?,
    @SerializedName("LocationSet")
    val locationSet: Int,
    @SerializedName("NickName")
    val nickName: String,
    @SerializedName("PowerSaveSwitch")
    val powerSaveSwitch: Int,
    @SerializedName("PushSwitch")
    val pushSwitch: Int,
    @SerializedName("Sex")
    val sex: Int,
    @SerializedName("StartSwitch")
    val startSwitch: Int,
    @SerializedName("StartTime")
    val startTime: String,
    @SerializedName("Time")
    val time: Int,
    @SerializedName("UpdatedAt")
    val updatedAt: String
) {
    companion object {
        /**
         * An all-empty instance with blank strings, zero for every Int and null coordinates. Being
         * private, it is reachable only from inside MatchInfo.
         */
        private val PLACE_HOLDER = MatchInfo(
            avatar = "",
            birthday = "",
            fullSwitch = 0,
            intimacy = 0,
            isWidget = 0,
            lat = null,
            lng = null,
            locationSet = 0,
            nickName = "",
            powerSaveSwitch = 0,
            pushSwitch = 0,
            sex = 0,
            startSwitch = 0,
            startTime = "",
            time = 0,
            updatedAt = ""
        )
    }
}
