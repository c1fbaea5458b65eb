/*
 * Draws a pulsing avatar marker at its own location, or at the location of a linked
 * LivingPointMarker when one is set. onPrepareState writes the displayed fields into a Bundle
 * under keys that needsIconUpdate reads back. So the view is rebuilt only when one of those fields
 * changed or the attachment differs. bindView fills the inflated layout from the same fields.
 */
package app.map.marker2

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.animation.Animation
import com.amap.api.maps.model.animation.ScaleAnimation
import coil.size.Scale
import map.Gender
import map.MapLocation
import map.toLatLng
import marker.ViewMarker
import marker.loadImageAsync
import resource.MuaResource
import top.brimetor.map.amap.R

/**
 * 头像标记点
 */
class AvatarMarker(
    map: AMap,
    muaResource: MuaResource,
    location: MapLocation,
    var sex: Gender,
    var avatarUrl: String?,
    var paired: Boolean,
    var friend: Boolean,
    var stayText: String,
    var gpsRadius: String?
) :
    ViewMarker(map, muaResource, location) {

    /**
     * When set, this replaces the marker's own position in getDisplayLocation, and the attachment
     * is saved and compared along with the other state.
     */
    var linkedMarker: LivingPointMarker? = null

    override fun getLayoutId(): Int = R.layout.c

    override fun onPrepareState(savedStateInstance: Bundle) {
        savedStateInstance.putString("type", "avatar")
        savedStateInstance.putString("avatar", avatarUrl)
        savedStateInstance.putBoolean("paired", paired)
        savedStateInstance.putString("sex", sex.name)
        savedStateInstance.putBoolean("friend", friend)
        savedStateInstance.putString("state", stayText)
        savedStateInstance.putString("gpsRadius", gpsRadius)
        saveAttachment(savedStateInstance, linkedMarker)
    }


    override fun onCreated(marker: Marker?) {
        super.onCreated(marker)
        marker?.apply {
            // The width goes from 1.05 to 1.0 and the height from 0.95 to 1.0, reversing every 800
            // ms and repeating forever, which gives a continuous squash-and-stretch pulse.
            ScaleAnimation(1.05f, 1.0f, .95f, 1.0f).also {
                it.setRepeatCount(Animation.INFINITE)
                it.setRepeatMode(Animation.REVERSE)
                it.setDuration(800)
                this.setAnimation(it)
            }
            this.startAnimation()
        }

    }

    override fun getDisplayLocation(): LatLng = linkedMarker?.let { it.location.toLatLng() }
        ?: kotlin.run {
            location.toLatLng()
        }

    override fun bindView(view: View) {
        val border = muaResource.borderImage(sex)
        border?.let {
            loadImageAsync(it, view.findViewWithTag<View>("border") as ImageView)
        }
        if (!paired) {
            // Unpaired markers overwrite avatarUrl with the default avatar. The next
            // onPrepareState therefore saves that default, not the URL passed in.
            avatarUrl = muaResource.defaultAvatar()
        }

        val textView = view.findViewById<View>(R.id.g)!!
        if (stayText.isBlank()) {
            textView.isGone = true
        } else {
            textView.findViewWithTag<TextView>("text").text = stayText
            textView.isVisible = true
        }
        view.findViewById<ImageView>(R.id.a)?.apply {
            // The icon is shown only when gpsRadius equals "弱"; null or any other value hides it.
            isGone = gpsRadius != "弱"
        }
        loadImageAsync(avatarUrl ?: "", view.findViewWithTag<View>("avatar") as ImageView) {
            scale(Scale.FILL)
            placeholder(R.drawable.I0)
            error(R.drawable.R0)
        }
        applyAttachPadding(view, linkedMarker, getDefaultPadding())
    }

    override fun needsIconUpdate(bundle: Bundle?): Boolean {
        bundle ?: return true
        // A null bundle always forces a rebuild. Each key checked here is one written by
        // onPrepareState, and any single difference is enough.
        return this.avatarUrl != bundle.getString("avatar")
                || this.sex.name != bundle.getString("sex")
                || this.paired != bundle.getBoolean("paired")
                || this.stayText != bundle.getString("state")
                || this.gpsRadius != bundle.getString("gpsRadius")
                || !isAttached(bundle, linkedMarker)
    }

    override fun createOptions(): MarkerOptions = super.createOptions()
}
