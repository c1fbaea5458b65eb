/*
 * Draws clusters and single markers with icons from one lazily created MarkerIconLoader. The
 * before-render hooks set an initial icon, which may lack its image while it loads. The
 * after-render hooks hand the created Marker to the loader so it can be redrawn once the image
 * arrives.
 */
package amap.mua

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import model.Cluster
import model.ClusterManager
import renderer.ClusterRenderer

class MuaClusterRenderer(
    context: Context,
    map: AMap,
    manager: ClusterManager<MuaMarker>
) : ClusterRenderer<MuaMarker>(context, map, manager) {

    private val markerIcons by lazy {
        MarkerIconLoader()
    }

    override fun onBeforeClusterRendered(cluster: Cluster<MuaMarker>, markerOptions: MarkerOptions) {
        markerOptions.icon(markerIcons.getClusterIcon(cluster))
    }

    override fun onClusterRendered(cluster: Cluster<MuaMarker>, marker: Marker) {
        markerIcons.updateClusterMarker(cluster, marker)
    }

    override fun onBeforeItemRendered(clusterItem: MuaMarker, markerOptions: MarkerOptions) {
        // A single item is drawn with quantity 1, which hides the count, and is placed at z-index
        // 50.
        markerOptions.icon(markerIcons.getItemIcon(clusterItem, 1)).zIndex(50f)
    }

    override fun onItemRendered(clusterItem: MuaMarker, marker: Marker) {
        markerIcons.updateItemMarker(clusterItem, marker, 1)
    }
}
