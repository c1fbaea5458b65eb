/*
 * Holds a map Marker together with a count and its MuaMarker item.
 */
package amap.mua

import com.amap.api.maps.model.Marker

data class MarkerRender(val marker: Marker, val count: Int, val item: MuaMarker)
