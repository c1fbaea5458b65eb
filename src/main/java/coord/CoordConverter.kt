package coord

import app.App
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.model.LatLng

/**
 * Converts a GPS (WGS-84) position to the map's coordinates (GCJ-02) with AMap's converter.
 */
object CoordConverter {
    class Point(val lat: Double, val lng: Double)

    fun convert(point: Point): Point {
        val converted = CoordinateConverter(App.getApp())
            .from(CoordinateConverter.CoordType.GPS)
            .coord(LatLng(point.lat, point.lng))
            .convert()
        return Point(converted.latitude, converted.longitude)
    }
}
