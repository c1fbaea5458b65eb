package top.brimetor.map.amap.marker.options

import androidx.annotation.Keep

@Keep
data class TrackOption(val type: Int, val index: Int)
