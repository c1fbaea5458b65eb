package amap.mua

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Marker
import app.map.MapController
import io.flutter.plugin.common.MethodChannel

/**
 * Forwards AMap camera and marker events to the cluster manager and reports clicks to Flutter over
 * the channel.
 */
class MapClusterBridge(
    private val mapController: MapController,
    private val channel: MethodChannel,
) : AMap.OnCameraChangeListener, c2.c_2.c_3<MuaMarker>, c2.c_2.e<MuaMarker>, AMap.OnMarkerClickListener {

    /**
     * Built on first use, with the renderer and both click listeners attached before it is
     * returned.
     */
    private val clusterManager by lazy {
        c2.c_2<MuaMarker>(
            mapController.context,
            mapController.map
        ).apply {
            m(MuaClusterRenderer(mapController.context, mapController.map, this))
            k(this@MapClusterBridge)
            l(this@MapClusterBridge)
        }
    }

    /**
     * The payload is the list of each item's extra map, in the order the cluster yields them.
     */
    override fun a(cluster: c2.a_2<MuaMarker>?): Boolean {
        cluster?.a()?.map {
            it.extra
        }?.toList()?.let {
            channel.invokeMethod("mua:onClusterClick", it)
        }
        return true
    }

    /**
     * Only the item's extra map is sent; an item is never null here unless the manager passes
     * null.
     */
    override fun b(item: MuaMarker?): Boolean {
        item?.extra?.let {
            channel.invokeMethod("mua:onMarkClick", it)
        }
        return true
    }


    /**
     * A null or unknown tag leaves the camera where it is.
     */
    fun moveCameraToTag(tag: String?) {
        val marker = tag?.let { clusterManager.g(it) } ?: return
        val position = marker.getPosition()
        val cameraUpdate = CameraUpdateFactory.newLatLng(position)
        mapController.map.moveCamera(cameraUpdate)
    }

    fun dispose() {
    }

    fun reloadClusters() {
        clusterManager.d()
        clusterManager.e()
    }

    fun getClusterManager(): c2.c_2<MuaMarker> {
        return clusterManager
    }

    fun removeMarker(tag: String?) {
        tag ?: return
        clusterManager.g(tag)?.let { clusterManager.j(it) }
        clusterManager.e()
    }

    fun addMarkers(markers: List<MuaMarker>) {
        clusterManager.n(markers)
        clusterManager.e()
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
