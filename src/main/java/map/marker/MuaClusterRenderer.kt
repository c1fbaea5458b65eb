/*
 * Plugs MarkerIconRenderer into the clustering renderer's hooks. Before a marker exists, its
 * options get an initial icon, and building that icon starts the image load. Once the marker is
 * placed, it is redrawn from cache or queued for the image. Single items are drawn with a count of
 * 1.
 */
package map.marker

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import model.Cluster
import model.ClusterManager
import renderer.ClusterRenderer

class MuaClusterRenderer(context: Context?, map: AMap?, clusterManager: ClusterManager<MuaMarker>) :
    ClusterRenderer<MuaMarker>(context, map, clusterManager) {

    private val iconRenderer : MarkerIconRenderer by lazy {  MarkerIconRenderer() }

    override fun onBeforeClusterRendered(cluster: Cluster<MuaMarker>, markerOptions: MarkerOptions?) {
        markerOptions?.icon(iconRenderer.getClusterIcon(cluster))
    }

    override fun onClusterRendered(cluster: Cluster<MuaMarker>, marker: Marker?) {
        marker?.let { iconRenderer.renderClusterMarker(cluster, it) }
    }

    override fun onBeforeItemRendered(clusterItem: MuaMarker,
        markerOptions: MarkerOptions?
    ) {
        markerOptions?.icon(iconRenderer.getItemIcon(clusterItem, 1))
    }

    override fun onItemRendered(clusterItem: MuaMarker?, marker: Marker?) {
        marker?.let { iconRenderer.renderItemMarker(clusterItem!!, it, 1) }
    }

}
