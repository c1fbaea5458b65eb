/*
 * Shows a map marker whose icon comes from an inflated Android layout. ensureView inflates the
 * layout once and binds it on every call, and createIcon turns it into a BitmapDescriptor through
 * MarkerIcons. createOptions and onUpdate place the marker at getDisplayLocation. The shared state
 * Bundle becomes the marker's object and is handed to onPrepareState and needsIconUpdate, so
 * subclasses can rebuild the icon only when the saved state differs. Replaced or removed icons are
 * recycled.
 */
package marker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import app.map.marker2.LivingPointMarker
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import map.MapLocation
import map.toLatLng
import mapimage.BitmapUtils
import mapimage.MarkerIcons
import resource.MuaResource

abstract class ViewMarker(
    map: AMap,
    muaResource: MuaResource,
    location: MapLocation
) : BaseMarker<Marker, MarkerOptions>(map, muaResource, location) {

    var view: View? = null

    open fun createIcon(): BitmapDescriptor {

        return MarkerIcons.createMarkerIcon(ensureView())

    }

    open fun getDisplayLocation(): LatLng {


        return location.toLatLng()

    }

    override fun createOptions(): MarkerOptions {

        // Here onPrepareState runs before the icon is built. onUpdate calls it after the icon
        // check, so on updates needsIconUpdate sees the state left by the previous pass.
        onPrepareState(state)
        val markerOptions = MarkerOptions()
        markerOptions.position(getDisplayLocation())
        markerOptions.icon(
            createIcon()
        )

        // Bottom-centre anchor, so the icon's bottom edge sits on the marker position.
        markerOptions.anchor(0.5f, 1.0f)
        markerOptions.zIndex(zIndex.toFloat())
        return markerOptions
    }

    abstract fun bindView(view: View)

    override fun onUpdate(overlay: Marker?) {
        if (overlay == null) {
            return
        }

        overlay.`object` = state
        overlay.position = getDisplayLocation()
        if (needsIconUpdate(overlay.`object` as Bundle)) {
            val oldIcon = overlay.options.icon
            overlay.setIcon(createIcon())
            // The old descriptor is read before setIcon and recycled only after the swap, so the
            // marker is not left holding a recycled bitmap.
            oldIcon?.recycle()
        }

        onPrepareState(state)

    }

    /**
     * Created with the marker and kept for its lifetime, and onUpdate assigns this same Bundle as
     * the marker's object.
     */
    val state = Bundle()
    open fun onPrepareState(savedStateInstance: Bundle) {

    }

    //return true 图标就更新
    open fun needsIconUpdate(bundle: Bundle?): Boolean {


        return true
    }


    open fun refresh() {
        refreshIcon()
    }

    open fun refreshIcon() {
        if (view != null) {
            marker?.run {

                // This acts only after ensureView has inflated a view. The current icon is
                // recycled after the swap.
                val oldIcon = options.icon
                setIcon(MarkerIcons.createMarkerIcon(view!!))
                oldIcon?.recycle()
            }
        }
    }

    abstract fun getLayoutId(): Int

    override fun removeOverlay() {


        if (marker != null) {

            marker?.remove()
            // Recycles both the current icon and any icon list after removal, releasing the
            // bitmaps the removed marker held.
            marker?.options?.icon?.recycle()
            marker?.icons?.forEach {
                it.recycle()
            }
            marker = null

        }


    }


    fun ensureView(): View {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(getLayoutId(), FrameLayout(context), false)
        }

        view ?: throw RuntimeException("创建视图失败,检查布局文件")


        // bindView runs on every call, not only after inflation, so each new icon reflects the
        // current data.
        bindView(view!!)


        return view!!
    }

    companion object {

        private val DEFAULT_PADDING = 45

        fun getDefaultPadding(): Int {
            // 默认内边距

            return DEFAULT_PADDING
        }

        /**
         * True when the saved flag matches whether attached is present now.
         */
        fun isAttached(bundle: Bundle, attached: LivingPointMarker?) =
            bundle.getBoolean("beAttached") == (attached != null)

        fun applyAttachPadding(
            view: View,
            attached: LivingPointMarker?,
            padding: Int
        ) {

            // With an attached marker, the bottom padding is converted from dp with BitmapUtils,
            // and without one it is reset to zero.
            if (attached != null) {
                view.setPadding(
                    view.paddingLeft,
                    view.paddingTop,
                    view.paddingRight,
                    BitmapUtils.dpIntToPxInt(padding)
                )
            } else {
                view.setPadding(
                    view.paddingLeft,
                    view.paddingTop,
                    view.paddingRight,
                    0
                )
            }
        }

        /**
         * Writes the flag, under the same beAttached key, that isAttached later compares against.
         */
        fun saveAttachment(bundle: Bundle, attached: LivingPointMarker?) {
            bundle.putBoolean("beAttached", attached != null)
        }

    }


}
