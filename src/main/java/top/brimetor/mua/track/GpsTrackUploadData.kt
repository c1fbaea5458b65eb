/*
 * Gson upload body that sends a batch of track points with battery level, charging state, locate
 * mode and the NT value.
 */
package top.brimetor.mua.track

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class GpsTrackUploadData(
    @SerializedName("Battery") val battery: Int?,
    @SerializedName("InCharge") val inCharge: Boolean?,
    @SerializedName("LocateMode") val locateMode: Int,
    @SerializedName("Datas") val datas: List<GpsTrackPoint>,
    @SerializedName("NT") val NT: String,
)
