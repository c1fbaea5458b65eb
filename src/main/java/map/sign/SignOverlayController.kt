/*
 * Manages two overlays for one recommended sign point on an AMap: a guide icon, and a marker
 * titled with the sign's address. Each marker is created on its first show and then reused. The
 * controller's location is copied onto the marker before every updateOverlay. The active flag
 * decides whether refresh also redraws the title. deactivate removes only the title marker, while
 * clear removes both.
 */
package map.sign

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdate
import com.amap.api.maps.CameraUpdateFactory
import map.MapLocation
import map.toLatLng
import app.map.marker2.TypedMarker
import resource.MuaResource
import top.brimetor.map.amap.R
import top.brimetor.map.amap.marker.options.SignRecommend

/**
 * 导航推荐点覆盖物控制器。
 */
internal class SignOverlayController(
    private val map: AMap,
    private val muaResource: MuaResource,
    private val location: MapLocation,
    private val signRecomend: SignRecommend
) {

    private var guideMarker: TypedMarker? = null

    private var titleMarker: TitleSignMarker? = null

    /**
     * Set by activate and cleared by deactivate and clear; refresh reads it to decide whether to
     * redraw the title.
     */
    private var active: Boolean = false

    /**
     * 激活当前推荐点并显示信息窗口。
     */
    fun activate() {
        active = true
        showTitle()

        // 激活时将地图中心移动到当前推荐点。
        val update: CameraUpdate = CameraUpdateFactory.newLatLng(location.toLatLng())
        // moveCamera recentres the map at once, without animation.
        map.moveCamera(update)
    }

    /**
     * 取消当前推荐点激活态并隐藏信息窗口。
     */
    fun deactivate() {
        active = false
        titleMarker?.hideOverlay()
        // Dropping the reference makes the next showTitle build a new marker.
        titleMarker = null
    }

    /**
     * 刷新引导图标与信息窗口状态。
     */
    fun refresh() {
        showGuide()
        if (active) {
            showTitle()
        }
    }

    /**
     * 清理地图覆盖物并重置控制器状态。
     */
    fun clear() {
        active = false
        guideMarker?.hideOverlay()
        titleMarker?.hideOverlay()
        guideMarker = null
        titleMarker = null
    }

    /**
     * 显示导航推荐点引导图标。
     */
    fun showGuide() {
        if (guideMarker == null) {
            // The guide marker is typed "guide_sign" and tagged with the sign's id.
            guideMarker = TypedMarker(map, muaResource, location, R.drawable.S0).apply {
                setType("guide_sign")
                setTag(signRecomend.id)
            }
        }
        guideMarker?.apply {
            // Inside apply, a bare location means the marker's property, so the controller's value
            // needs the qualified this.
            location = this@SignOverlayController.location
            updateOverlay()
        }
    }

    /**
     * 显示带标题信息窗口的推荐点标记。
     */
    fun showTitle() {
        if (titleMarker == null) {
            titleMarker = TitleSignMarker(map, muaResource, location, signRecomend.address)
        }
        titleMarker?.apply {
            location = this@SignOverlayController.location
            updateOverlay()
        }
    }
}
