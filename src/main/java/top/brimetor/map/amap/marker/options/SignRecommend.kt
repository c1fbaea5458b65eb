package top.brimetor.map.amap.marker.options

import androidx.annotation.Keep

@Keep
data class SignRecommend(val id: Int, val lat: Double, val lng: Double, val address: String?)
