/*
 * Renders the image marker icon the same way as ImageMarkerBase, converting the dp corner radius
 * to pixels and clipping only when it is positive. When rounding is active, it also logs the pixel
 * radius and the requested dp size.
 */
package app.map.marker2

import android.util.Log
import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import map.MapLocation
import mapimage.BitmapUtils
import mapimage.MarkerIcons
import resource.MuaResource
import top.brimetor.map.amap.marker.options.ImageOption

internal class SimpleImageMarker(
    map: AMap,
    muaResource: MuaResource,
    location: MapLocation,
    option: ImageOption?,
): ImageMarkerBase(map, muaResource, location, option) {

    override fun createIcon(view: View): BitmapDescriptor {
        val radiusDp = option?.cornerRadius ?: 0f
        val radiusPx = BitmapUtils.dpToPx(radiusDp)
        val rounded = radiusPx > 0f

        if (rounded) {
            val tag = "SimpleAsyncImage"
            // Width and height are logged in dp, as given in the option, while the radius is
            // logged in pixels.
            Log.i(tag, "roundPixel:${radiusPx}, " +
                    "height:${option?.height}, width:${option?.width}, ")
        }
        return MarkerIcons.viewToMarkerIcon(
            view = view,
            scale = 1f,
            clip = rounded,
            radius = radiusPx,
            maxWidth = BitmapUtils.dpToPx(option?.width ?: 0f),
            maxHeight = BitmapUtils.dpToPx(option?.height ?: 0f),
        )
    }

}
