/*
 * Converts between longitude/latitude and Web Mercator pixel coordinates with 256-pixel tiles, and
 * derives a centre tile and zoom level for a shared list of points. setPoints must fill that list
 * before getBoundsCenter, getCurrentTile or getZoomLevel run. With no points, these fall back to
 * (0, 0) and zoom 12. Every pixel helper scales by 256 shl zoom, which fits in an Int only up to
 * zoom 22.
 */
package tiles

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import model.LatLng2

object TileMath {
    private val points = mutableListOf<LatLng2>()

    fun getBoundsCenter(): Pair<Double, Double> {
        val minLng = points.minByOrNull { it.lng }?.lng
        val maxLng = points.maxByOrNull { it.lng }?.lng
        val minLat = points.minByOrNull { it.lat }?.lat
        val maxLat = points.maxByOrNull { it.lat }?.lat

        return if (minLng != null && maxLng != null &&
            minLat != null && maxLat != null) {
            // 计算中点
            val centerLng = (minLng + maxLng) / 2
            val centerLat = (minLat + maxLat) / 2
            Pair(centerLng, centerLat)
        } else {
            // 如果列表为空，返回默认坐标
            Pair(0.0, 0.0)
        }
    }
    fun latToTileY(lat: Double, zoom: Int): Double {
        val sinLat = sin(lat * PI / 180)
        // Returns a pixel row, not a tile index: latitude 0 at zoom 0 gives 0.5 × 256 = 128.
        return (0.5 - ln((sinLat + 1.0) / (1.0 - sinLat)) / (4 * PI)) * (256 shl zoom)
    }

    fun lngToTileX(lng: Double, zoom: Int): Double {
        val scale = 256 shl zoom
        // Longitude 0 at zoom 1 gives 180 / 360 × 512 = 256, the left edge of tile column 1.
        return (lng + 180) / 360 * scale
    }

    fun tileYToLat(tileY: Int, zoom: Int): Double {
        // Takes a pixel row. atan2(sinh n, 1) inverts latToTileY, so row 128 at zoom 0 gives n = 0
        // and latitude 0.
        val n = PI - 2.0 * PI * tileY / (256 shl zoom)
        return (180.0 / PI * atan2(0.5 * (exp(n) - exp(-n)), 1.0))
    }

    fun tileXToLng(tileX: Int, zoom: Int): Double {
        return tileX.toDouble() / (256 shl zoom) * 360 - 180
    }

    /**
     * Copies the elements, so later changes to the caller's list do not reach the stored points.
     */
    fun setPoints(data: List<LatLng2>){
        if (points.size != 0){
            points.clear()
        }
        points.addAll(data)
    }
    fun haversineMeters(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): Double {
        // Earth radius in kilometres; the result is scaled by 1000 to metres.
        val R = 6371.0

        val lat1Rad = Math.toRadians(lat1)
        val lon1Rad = Math.toRadians(lon1)
        val lat2Rad = Math.toRadians(lat2)
        val lon2Rad = Math.toRadians(lon2)

        val dLat = lat2Rad - lat1Rad
        val dLon = lon2Rad - lon1Rad

        val a = sin(dLat / 2).pow(2) +
                cos(lat1Rad) * cos(lat2Rad) *
                sin(dLon / 2).pow(2)

        val c = 2 * atan2(sqrt(a), sqrt(1 - a))

        return sqrt((c * R).pow(2)) * 1000
    }

    fun getCurrentTile(zoom: Int):Pair<Int, Int>{
        val centerPoints = getBoundsCenter()
        // getBoundsCenter returns (lng, lat), the order getTileForLatLng takes.
        return getTileForLatLng(centerPoints.first, centerPoints.second, zoom)
    }
    fun getTileForLatLng(lng:Double, lat: Double, zoom: Int): Pair<Int, Int> {
        // Integer division by 256 turns a pixel position into a tile index.
        val tileX = lngToTileX(lng, zoom).toInt() / 256
        val tileY = latToTileY(lat, zoom).toInt() / 256
        return Pair(tileX, tileY)
    }

    fun getZoomLevel(): Int{
        val minLng = points.minByOrNull { it.lng }?.lng
        val maxLng = points.maxByOrNull { it.lng }?.lng
        val minLat = points.minByOrNull { it.lat }?.lat
        val maxLat = points.maxByOrNull { it.lat }?.lat
        if (minLng != null && maxLng != null &&
            minLat != null && maxLat != null
        ){
            val thresholds = floatArrayOf(
                50f,
                100f,
                200f,
                500f,
                1000f,
                2000f,
                5000f,
                10000f,
                20000f,
                25000f,
                50000f,
                100000f,
                200000f,
                500000f,
                1000000f,
                2000000f
            )
            // Gives the corner-to-corner distance of the bounding box. The first threshold above
            // it picks 18 minus its index: 750 m stops at 1000 (index 4) for zoom 14, a single
            // point gives 18, and 2000 km or more gives 3.
            val diagonal = haversineMeters(maxLat, maxLng, minLat, minLng)
            for (index in thresholds.indices) {
                if (thresholds[index] - diagonal > 0) {
                    return 18 - index
                }
            }
            return 3
        } else {
            return 12
        }
    }
}
