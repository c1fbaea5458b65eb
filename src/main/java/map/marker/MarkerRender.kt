/*
 * A marker waiting for its image, with the count and item to redraw it.
 */
package map.marker

import com.amap.api.maps.model.Marker

data class MarkerRender(val marker: Marker, val count: Int, val item: MuaMarker) {}
