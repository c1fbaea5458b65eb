/*
 * Connects an AMap view and a Flutter MethodChannel through a ClusterManager of MuaMarker items.
 * The manager is built lazily on first use, with a MuaClusterRenderer and this bridge as its
 * cluster and item click listeners. Camera and marker events are passed straight to the manager.
 * Clicks go back to Dart as the markers' extra maps. Each method that adds or removes items calls
 * cluster() afterwards.
 */
package amap.mua

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Marker
import app.map.MapController
import io.flutter.plugin.common.MethodChannel
import model.Cluster
import model.ClusterManager

class MapClusterBridge(
    private val mapController: MapController,
    private val channel: MethodChannel,
) : AMap.OnCameraChangeListener, ClusterManager.OnClusterClickListener<MuaMarker>, ClusterManager.OnClusterItemClickListener<MuaMarker>, AMap.OnMarkerClickListener {

    /**
     * The first access from any method builds the manager, and the renderer is given that same
     * manager instance.
     */
    private val clusterManager by lazy {
        ClusterManager<MuaMarker>(
            mapController.context,
            mapController.map
        ).apply {
            setRenderer(MuaClusterRenderer(mapController.context, mapController.map, this))
            setOnClusterClickListener(this@MapClusterBridge)
            setOnClusterItemClickListener(this@MapClusterBridge)
        }
    }

    /**
     * Sends a list of the extra maps of all items in the cluster. It returns true in every case,
     * including a null cluster.
     */
    override fun onClusterClick(cluster: Cluster<MuaMarker>?): Boolean {
        cluster?.items?.map {
            it.extra
        }?.toList()?.let {
            channel.invokeMethod("mua:onClusterClick", it)
        }
        return true
    }

    /**
     * Returns true even when the item or its extra is null and nothing is sent.
     */
    override fun onClusterItemClick(item: MuaMarker?): Boolean {
        item?.extra?.let {
            channel.invokeMethod("mua:onMarkClick", it)
        }
        return true
    }


    fun moveCameraToTag(tag: String?) {
        // A null tag, or a tag with no matching item, returns without moving the camera.
        val marker = tag?.let { clusterManager.findItem(it) } ?: return
        val position = marker.position
        val cameraUpdate = CameraUpdateFactory.newLatLng(position)
        mapController.map.moveCamera(cameraUpdate)
    }

    fun dispose() {
    }

    fun reloadClusters() {
        // Leaves the manager with no items until addMarkers is called again.
        clusterManager.clearItems()
        clusterManager.cluster()
    }

    /**
     * Java callers see this as clusterManager(), and calling it forces the lazy manager to be
     * created.
     */
    @JvmName("clusterManager")
    fun getClusterManager(): ClusterManager<MuaMarker> {
        return clusterManager
    }

    fun removeMarker(tag: String?) {
        tag ?: return
        clusterManager.findItem(tag)?.let { clusterManager.removeItem(it) }
        // Re-clusters even when the tag matched no item.
        clusterManager.cluster()
    }

    fun addMarkers(markers: List<MuaMarker>) {
        clusterManager.addItems(markers)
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
}
