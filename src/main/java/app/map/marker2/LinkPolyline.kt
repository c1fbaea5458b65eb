/*
 * Draws a dotted polyline from location through the midpoint to rightLocation, with each half
 * textured by one side's gender.
 */
package app.map.marker2

import com.amap.api.maps.AMap
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import map.Gender
import map.MapLocation
import map.midpoint
import map.toLatLng
import marker.BaseMarker
import resource.MuaResource
import top.brimetor.map.amap.platform.loadCachedDescriptor

/**
 * 虚线
 */
class LinkPolyline(
    map: AMap,
    muaResource: MuaResource,
    location: MapLocation,
    var rightLocation: MapLocation,
    var leftSex: Gender,
    var rightSex: Gender
) : BaseMarker<Polyline, PolylineOptions>(map, muaResource, location) {
    override fun createOptions(): PolylineOptions {
        return PolylineOptions().apply {
            setPoints(
                listOf(
                    location.toLatLng(),
                    location.midpoint(rightLocation),
                    rightLocation.toLatLng()
                )
            )
            // Textures are listed male first, then female. The three points form two segments: the
            // first takes the texture at leftSex.flag and the second the one at rightSex.flag.
            setCustomTextureList(
                listOf(
                    muaResource.lineTexture(Gender.Male)!!.loadCachedDescriptor(),
                    muaResource.lineTexture(Gender.Female)!!.loadCachedDescriptor()
                )
            )
            zIndex(this@LinkPolyline.zIndex.toFloat())
            setCustomTextureIndex(listOf(leftSex.flag, rightSex.flag))
            setDottedLine(true)
            geodesic(false)
            width(32f)
        }
    }

    /**
     * Updates refresh only the points and texture indexes; the textures, width and dotted style
     * stay as they were created.
     */
    override fun onUpdate(marker: Polyline?) {
        marker?.apply {
            setCustomTextureIndex(listOf(leftSex.flag, rightSex.flag))
            setPoints(
                listOf(
                    location.toLatLng(),
                    location.midpoint(rightLocation),
                    rightLocation.toLatLng()
                )
            )
        }
    }

}
