package map.marker

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Marker
import map.amap.MapController
import mc.l_2
import n4.a_2
import n4.c_2

class MuaClusterController(
    private val mapController: MapController,
    private val channel: l_2
) : AMap.OnCameraChangeListener, c_2.c_3<MuaMarker>, c_2.e_2<MuaMarker>, AMap.OnMarkerClickListener {

    val clusterManager: c_2<MuaMarker> by lazy {
        c_2<MuaMarker>(mapController.context, mapController.map).apply {
            this.m(MuaClusterRenderer(mapController.context, mapController.map, this))
            k(this@MuaClusterController)
            l(this@MuaClusterController)
        }
    }

    /**
     * A null cluster sends nothing. Otherwise the extra maps of all its items are sent.
     */
    override fun b(cluster: a_2<MuaMarker>?): Boolean {
        cluster ?: return true
        val json = cluster.b().map { it.extra }.toList()
        channel.c("mua:onClusterClick", json)
        return true
    }

    /**
     * Moves the camera without animation to the item with this tag. A null or unknown tag does
     * nothing.
     */
    fun moveToItem(objectTag: String?) {
        objectTag ?: return
        val item = clusterManager.g(objectTag)
        item?.let {
            val update = CameraUpdateFactory.newLatLng((it as MuaMarker).position)
            mapController.map.moveCamera(update)
        }
    }

    fun refresh() {
        clusterManager.d()
        clusterManager.e()
    }

    /**
     * Only the item's extra map is sent, and a null item sends nothing.
     */
    override fun a(item: MuaMarker?): Boolean {
        item?.let {
            channel.c("mua:onMarkClick", item.extra)
        }
        return true
    }

    /**
     * Clustering is rerun even when no item matched the tag.
     */
    fun removeItem(objectTag: String?) {
        objectTag ?: return
        val removed = clusterManager.g(objectTag)
        if (removed != null) clusterManager.j(removed)
        clusterManager.e()
    }

    fun addItems(muaMarkers: List<MuaMarker>) {
        clusterManager.n(muaMarkers)
        clusterManager.e()
    }

    override fun onCameraChange(p0: CameraPosition?) {
        clusterManager.onCameraChange(p0)
    }

    override fun onCameraChangeFinish(p0: CameraPosition?) {
        clusterManager.onCameraChangeFinish(p0)
    }

    override fun onMarkerClick(p0: Marker?): Boolean {
        return clusterManager.onMarkerClick(p0)
    }

    fun release() {

    }
}
