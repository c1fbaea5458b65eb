/*
 * Manages one AMap overlay, either a marker or a polyline. The first updateOverlay builds it
 * through createOptions and then onCreated, and each later call passes it to onUpdate. hideOverlay
 * removes the overlay and clears added, so the next updateOverlay builds it again. Subclasses
 * supply the options and the update logic.
 */
package marker

import android.content.Context
import app.App
import app.AppLog
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BaseOptions
import com.amap.api.maps.model.BaseOverlay
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import map.MapLocation
import resource.MuaResource

abstract class BaseMarker<V : BaseOverlay, VO : BaseOptions>(
    val map: AMap,
    val muaResource: MuaResource,
    var location: MapLocation
) {

    var zIndex: Int = 0

    var marker: V? = null
    val context: Context = App.getApp()
    var added = false


    open fun createOverlay() {
        if (marker != null) {
            AppLog.logInfo("AbsMarker", "已经初始化了不能再创建了")
            return
        }
        // A null from createOptions leaves added false, so a later updateOverlay tries to create
        // the overlay again.
        val option = createOptions() ?: return
        // The options subtype decides which AMap add call is made, and any other type throws.
        when (option) {
            is MarkerOptions -> {
                marker = map.addMarker(option) as V
            }

            is PolylineOptions -> {
                marker = map.addPolyline(option) as V
            }

            else -> throw NotImplementedError("not implement marker type")
        }

        added = true
        onCreated(marker!!)
    }

    abstract fun createOptions(): VO?

    open fun updateOverlay() {
        if (!added) {
            createOverlay()
        } else {
            onUpdate(marker)
        }
    }

    fun hideOverlay() {

        //隐藏覆盖层
        if (!added) {
            return
        }
        removeOverlay()
        // removeOverlay has already nulled marker, so clearing added sends the next updateOverlay
        // back through createOverlay.
        added = false
    }

    open fun onCreated(overlay: V?) {

    }


    abstract fun onUpdate(overlay: V?)

    open fun removeOverlay() {

        if (marker != null) {

            when (val overlay = marker) {

                is Marker -> {
                    overlay.remove()
                }
                is Polyline -> {
                    overlay.remove()
                }
                null -> return
            }

            marker = null
        }
    }
}
