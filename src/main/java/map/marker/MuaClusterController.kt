/*
 * Connects AMap clustering to Flutter. Marker data is added, removed or found by tag through a
 * ClusterManager that is built lazily, and clicks are reported back over the MethodChannel. The
 * manager is created on first access with MuaClusterRenderer and this object as its click
 * listeners. Camera and marker-click callbacks are passed on unchanged to the manager.
 */
package map.marker

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Marker
import io.flutter.plugin.common.MethodChannel
import map.amap.MapController
import model.Cluster
import model.ClusterManager

class MuaClusterController(
    private val mapController: MapController,
    private val channel: MethodChannel
) : AMap.OnCameraChangeListener, ClusterManager.OnClusterClickListener<MuaMarker>, ClusterManager.OnClusterItemClickListener<MuaMarker>, AMap.OnMarkerClickListener {

    val clusterManager: ClusterManager<MuaMarker> by lazy {
        ClusterManager<MuaMarker>(mapController.context, mapController.map).apply {
            this.setRenderer(MuaClusterRenderer(mapController.context, mapController.map, this))
            setOnClusterClickListener(this@MuaClusterController)
            setOnClusterItemClickListener(this@MuaClusterController)
        }
    }

    /**
     * Sends the extra map of every item in the cluster as one list. It returns true so the click
     * counts as handled, even for a null cluster.
     */
    override fun onClusterClick(cluster: Cluster<MuaMarker>?): Boolean {
        cluster ?: return true
        val json = cluster.items.map { it.extra }.toList()
        channel.invokeMethod("mua:onClusterClick", json)
        return true
    }

    /**
     * Centres the camera on the tagged item without animation; an unknown tag does nothing.
     */
    fun moveToItem(objectTag: String?) {
        objectTag ?: return
        val item = clusterManager.findItem(objectTag)
        item?.let {
            val update = CameraUpdateFactory.newLatLng(it.position)
            mapController.map.moveCamera(update)
        }
    }

    /**
     * Removes all items and reclusters, which leaves no clustered markers.
     */
    fun refresh() {
        clusterManager.clearItems()
        clusterManager.cluster()
    }

    override fun onClusterItemClick(item: MuaMarker?): Boolean {
        item?.let {
            channel.invokeMethod("mua:onMarkClick", item.extra)
        }
        return true
    }

    /**
     * Reclusters even when no item matched the tag.
     */
    fun removeItem(objectTag: String?) {
        objectTag ?: return
        val removed = clusterManager.findItem(objectTag)
        if (removed != null) clusterManager.removeItem(removed)
        clusterManager.cluster()
    }

    fun addItems(muaMarkers: List<MuaMarker>) {
        clusterManager.addItems(muaMarkers)
        clusterManager.cluster()
    }

    override fun onCameraChange(position: CameraPosition?) {
        clusterManager.onCameraChange(position)
    }

    override fun onCameraChangeFinish(position: CameraPosition?) {
        clusterManager.onCameraChangeFinish(position)
    }

    override fun onMarkerClick(marker: Marker?): Boolean {
        return clusterManager.onMarkerClick(marker)
    }

    fun release() {

    }
}
