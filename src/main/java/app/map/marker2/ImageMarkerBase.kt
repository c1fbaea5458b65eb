/*
 * Renders a marker from an inflated layout whose image view is filled asynchronously with a
 * circle-cropped image. That view is then turned into a bitmap icon, clipped to the option's
 * corner radius and bounded by its width and height. onPrepareState saves the image URL into a
 * bundle, and needsIconUpdate compares against it to decide whether the icon must be rebuilt.
 * refreshIcon recycles the marker's current icon and installs a freshly rendered one.
 */
package app.map.marker2

import coil.size.Scale
import coil.transform.CircleCropTransformation
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import map.MapLocation
import map.toLatLng
import marker.ViewMarker
import marker.loadImageAsync
import mapimage.BitmapUtils
import mapimage.MarkerIcons
import resource.MuaResource
import top.brimetor.map.amap.R
import top.brimetor.map.amap.marker.options.ImageOption

internal open class ImageMarkerBase(
    map: AMap,
    muaResource: MuaResource,
    location: MapLocation,
    val option: ImageOption?,
): ViewMarker(map, muaResource, location) {

    private var tag: Any? = null

    override fun onPrepareState(savedStateInstance: Bundle) {
        savedStateInstance.putString("image", option?.image)
    }

    override fun refreshIcon() {
        // Nothing happens until a view exists; the old descriptor is recycled before a new one is
        // built so its bitmap is not left alive beside the replacement.
        val v = view ?: return
        this.marker?.let {
            it.options.icon.recycle()
            it.setIcon(createIcon(v))
        }
    }

    open fun createIcon(view: View): BitmapDescriptor {
        // The dp radius is converted to pixels, and clipping turns on only when that value is
        // positive, so a null option or a zero radius gives an unclipped icon.
        val radiusDp = option?.cornerRadius ?: 0f
        val radiusPx = BitmapUtils.dpToPx(radiusDp)
        val rounded = radiusPx > 0f
        return MarkerIcons.viewToMarkerIcon(
            view = view,
            scale = 1f,
            clip = rounded,
            radius = radiusPx,
            maxWidth = BitmapUtils.dpToPx(option?.width ?: 0f),
            maxHeight = BitmapUtils.dpToPx(option?.height ?: 0f),
        )
    }

    /**
     * Renders whatever view ensureView returns.
     */
    override fun createIcon(): BitmapDescriptor {
        return createIcon(ensureView())
    }

    override fun getLayoutId(): Int = R.layout.simple_async_image

    override fun getDisplayLocation(): LatLng = location.toLatLng()

    override fun bindView(view: View) {
        val image = option?.image ?: ""
        // The unchecked cast throws if the layout has no view with this tag or that view is not an
        // ImageView.
        val imageView = view.findViewWithTag<View>("image_view_tag_simple_async")
        loadImageAsync(image, imageView as ImageView) {
            scale(Scale.FILL)
            placeholder(R.drawable.image_placeholder)
            error(R.drawable.image_error)
            transformations(
                CircleCropTransformation(),
            )
        }
    }

    /**
     * Returns false only when a saved bundle exists and its "image" equals the current option
     * image; a null bundle always forces a rebuild.
     */
    override fun needsIconUpdate(bundle: Bundle?): Boolean {
        if (bundle != null && option?.image == bundle.getString("image")) {
            return false
        }
        return true
    }

    fun setTag(obj: Any?) { this.tag = obj }

    override fun createOptions(): MarkerOptions {
        return super.createOptions().apply {
            // The icon is centred on the point and drawn above markers with lower z-index.
            anchor(0.5f, 0.5f)
            zIndex(150f)
        }
    }
}
