package map.marker

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import n4.a_2
import n4.c_2
import p4.f_2

class MuaClusterRenderer(context: Context?, map: AMap?, clusterManager: c_2<MuaMarker>) :
    f_2<MuaMarker>(context, map, clusterManager) {

    /**
     * Each instance has its own icon renderer, so the image cache and wait queue are not shared
     * between cluster renderers.
     */
    private val iconRenderer : MarkerIconRenderer by lazy {  MarkerIconRenderer() }

    override fun o(cluster: a_2<MuaMarker>, markerOptions: MarkerOptions?) {
        markerOptions?.icon(iconRenderer.getClusterIcon(cluster))
    }

    override fun q(cluster: a_2<MuaMarker>, marker: Marker?) {
        marker?.let { iconRenderer.renderClusterMarker(cluster, it) }
    }

    override fun n(clusterItem: MuaMarker,
        markerOptions: MarkerOptions?
    ) {
        // Single items are drawn with count 1, so the count badge stays hidden.
        markerOptions?.icon(iconRenderer.getItemIcon(clusterItem, 1))
    }

    override fun p(clusterItem: MuaMarker?, marker: Marker?) {
        marker?.let { iconRenderer.renderItemMarker(clusterItem!!, it, 1) }
    }

}
