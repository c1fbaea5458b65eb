package amap.mua

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions

class MuaClusterRenderer(
    context: Context,
    map: AMap,
    manager: c2.c_2<MuaMarker>
) : e2.f_2<MuaMarker>(context, map, manager) {

    /**
     * Each renderer owns its own loader, so its icon cache and pending loads are not shared.
     */
    private val iconsHolder by lazy {
        MarkerIconLoader()
    }

    private val markerIcons: MarkerIconLoader get() = iconsHolder

    override fun o(cluster: c2.a_2<MuaMarker>, markerOptions: MarkerOptions) {
        markerOptions.icon(markerIcons.getClusterIcon(cluster))
    }

    override fun q(cluster: c2.a_2<MuaMarker>, marker: Marker) {
        markerIcons.updateClusterMarker(cluster, marker)
    }

    override fun n(clusterItem: MuaMarker, markerOptions: MarkerOptions) {
        // Single items always show a count of 1 and are drawn at z-index 50.
        markerOptions.icon(markerIcons.getItemIcon(clusterItem, 1)).zIndex(50f)
    }

    override fun p(clusterItem: MuaMarker, marker: Marker) {
        markerIcons.updateItemMarker(clusterItem, marker, 1)
    }
}
