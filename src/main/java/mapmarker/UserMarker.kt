/*
 * Renders one user on the map as a stack of overlays: gender icon, avatar, state text, GPS badge
 * and battery badge. All of them are placed at location and layered from zIndex. Callers set the
 * public vars and call refresh, which runs each refresh step in turn. Each step creates its
 * overlay lazily, copies the current fields and livingPoint onto it, and redraws it. The battery,
 * state and GPS steps hide their overlay instead when their value is missing. attach and release
 * set livingPoint and then refresh, so the overlays follow it. updateCircle restyles a separate
 * accuracy circle from the visible map scale.
 */
package mapmarker

import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import app.map.marker2.MarkerOwner
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.LatLng
import map.Gender
import map.MapLocation
import map.toLatLng
import resource.MuaResource
import mapimage.BitmapUtils

/**
 * zIndex is the base layer. Icon sits at +0, avatar +5, state and GPS +10, battery +12, so with the
 * default 300 the layers are 300, 305, 310, 310 and 312.
 */
class UserMarker(
    val map: AMap,
    val resources: MuaResource,
    val isFriend: Boolean = false,
    val zIndex: Int = 300,
    var location: MapLocation,
    var sex: Gender,
    var avatar: String?,
    var battery: Int?,
    var state: String?,
    var gpsState: Int?,
    var gpsRadius: String?,
    var paired: Boolean = true,
    var stayText: String?,
    var powerSaveMode: Boolean = false,

    ) : MarkerOwner {

    private var avatarMarker: app.map.marker2.AvatarMarker? = null
    private var batteryMarker: app.map.marker2.BatteryMarker? = null
    private var stateMarker: app.map.marker2.TextMarker? = null
    private var iconMarker: app.map.marker2.SexMarker? = null
    private var gpsMarker: app.map.marker2.GpsMarker? = null

    /**
     * Only attach and release change it. Each of them calls refresh, which hands it to every
     * overlay as its linked marker.
     */
    var livingPoint: app.map.marker2.LivingPointMarker? = null
        private set
    override fun attach(marker: app.map.marker2.LivingPointMarker) {
        this.livingPoint = marker
        refresh()
    }

    override fun release() {
        livingPoint = null
        refresh()
    }

    private var accuracyCircle: Circle? = null //精度圆

    /**
     * The MarkerOwner position always follows location, even while a living point is attached.
     */
    override val position: LatLng
        get() = this.location.toLatLng()

    /**
     * A null stayText falls back to a fixed placeholder at creation, but to an empty string on
     * every update below, so the placeholder never survives past this call.
     */
    fun refreshAvatar() {
        if (this.avatarMarker == null)
            this.avatarMarker = app.map.marker2.AvatarMarker(
                this.map,
                this.resources,
                location = this.location,
                this.sex,
                avatar,
                paired = this.paired,
                friend = this.isFriend,
                stayText = this.stayText ?: "测试",
                gpsRadius = this.gpsRadius,
            ).apply {
                this.zIndex = this@UserMarker.zIndex + 5
            }
        // Every field is reassigned on each call, so the constructor arguments only matter for the
        // very first draw.
        this.avatarMarker?.location = this.location
        this.avatarMarker?.sex = this.sex
        this.avatarMarker?.paired = this.paired
        this.avatarMarker?.avatarUrl = this.avatar
        this.avatarMarker?.friend = this.isFriend
        this.avatarMarker?.linkedMarker = this.livingPoint
        this.avatarMarker?.stayText = this.stayText ?: ""
        this.avatarMarker?.updateOverlay()
    }

    fun refreshBattery() {
        // battery is read once into a local, so the null check and every later use see the same
        // value.
        val level = battery
        if (level != null) {
            if (this.batteryMarker == null)
                this.batteryMarker = app.map.marker2.BatteryMarker(
                    this.map,
                    resources,
                    location,
                    level
                ).apply {
                    this.zIndex = this@UserMarker.zIndex + 12
                }
            this.batteryMarker?.location = this.location
            this.batteryMarker?.batteryLevel = level
            this.batteryMarker?.linkedMarker = this.livingPoint
            this.batteryMarker?.updateOverlay()
        } else {
            // A null battery hides an existing marker but keeps it for reuse.
            this.batteryMarker?.hideOverlay()
        }
    }

    fun refreshState() {
        val content = state
        // Null or blank state hides the marker instead of drawing an empty label.
        if (content == null || content.isBlank()) {
            this.stateMarker?.hideOverlay()
            return
        }
        if (this.stateMarker == null)
            // The -25 dp offset, converted to pixels, is passed only when the marker is created.
            this.stateMarker = app.map.marker2.TextMarker(
                map, resources, location, content, BitmapUtils.dpIntToPxInt(-25)
            ).apply {
                this.zIndex = this@UserMarker.zIndex + 10
            }
        this.stateMarker?.location = this.location
        this.stateMarker?.text = content
        this.stateMarker?.linkedMarker = this.livingPoint
        this.stateMarker?.updateOverlay()
    }

    fun refreshIcon() {
        if (this.iconMarker == null)
            this.iconMarker = app.map.marker2.SexMarker(
                map, resources, location, sex
            ).apply {
                this.zIndex = this@UserMarker.zIndex
            }
        this.iconMarker?.location = this.location
        this.iconMarker?.sex = sex
        // Unlike the other overlays, the icon receives the living point through a setter call
        // instead of linkedMarker.
        this.iconMarker?.setLivingPointMarker(livingPoint)
        this.iconMarker?.updateOverlay()
    }

    fun refreshGps() {
        val code = gpsState
        // A null gpsState hides the GPS marker and keeps the instance.
        if (code == null) {
            gpsMarker?.hideOverlay()
            return
        }
        if (this.gpsMarker == null)
            // isFriend is fixed at creation, while powerSaveMode is pushed again below on every
            // refresh.
            this.gpsMarker = app.map.marker2.GpsMarker(
                map, resources, location, code, isFriend, powerSaveMode
            ).apply {
                this.zIndex = this@UserMarker.zIndex + 10
            }
        gpsMarker?.location = this.location
        gpsMarker?.gpsState = code
        gpsMarker?.linkedMarker = livingPoint
        gpsMarker?.powerSaveMode = powerSaveMode
        gpsMarker?.updateOverlay()

    }

    fun reset() {
    }

    // Alpha of the accuracy circle, based on its share of the visible map width
    fun calculateAlpha(): Double {
        // Measures the ground distance across the top screen row, from pixel x 0 to the full
        // display width, by projecting both points back to map coordinates.
        val visibleWidth = Math.abs(
            AMapUtils.calculateLineDistance(
                map.getProjection()
                    .fromScreenLocation(Point(0, 0)),
                map.getProjection().fromScreenLocation(
                    Point(
                        Resources.getSystem()
                            .getDisplayMetrics()
                            .widthPixels,
                        0
                    )
                )
            )
        )
        // Example with a 2000 m wide view: accuracy 50 gives 0.025, below 0.05, so the alpha is 0.
        // Accuracy 500 gives 0.25, and 1 − 0.25 = 0.75 is capped to 0.6. Alpha therefore jumps
        // from 0 to 0.6 at a 5% share, starts falling past 40%, and reaches 0 at 100%.
        val ratio = this.location.accuracy / visibleWidth.toFloat()
        System.out.println("透明度 占比:" + ratio)
        if (ratio < 0.05) {
            return 0.0
        } else {
            var normalized =
                (1f - (this.location.accuracy / visibleWidth).toFloat())
                    .coerceAtLeast(0f)
                    .coerceAtMost(0.6f)
            System.out.println("透明度:" + normalized)
            return normalized.toDouble()
        }
    }

    /**
     * Both colors parse as opaque, and updateCircle replaces their alpha byte. Male gets one pair
     * of colors and any other gender gets the other.
     */
    val strokeColor: Int
        get() = Color.parseColor(
            if (sex == Gender.Male) "#FFD0B7F7" else "#FFFFD362"
        )

    val fillColor: Int
        get() = Color.parseColor(
            if (sex == Gender.Male) "#FFE9F4FF" else "#FFFFECFF"
        )

    /**
     * Each step reads the current vars, so callers must assign the new values before calling this.
     */
    fun refresh() {
        this.refreshAvatar()
        this.refreshBattery()
        this.refreshState()
        this.refreshIcon()
        this.refreshGps()
        this.reset()
    }

    /**
     * Nulling the icon makes reloadIcon build a fresh SexMarker rather than reuse the hidden one.
     */
    fun clearIcon() {
        this.iconMarker?.hideOverlay()
        this.iconMarker = null
    }

    fun reloadIcon() {
        this.refreshIcon()
    }


    /**
     * Does nothing while accuracyCircle is null. Fill and stroke share one alpha, and the radius
     * follows location.accuracy.
     */
    fun updateCircle() {
        accuracyCircle?.apply {
            val alpha = calculateAlpha()


            fillColor = ColorUtils.withAlpha(this@UserMarker.fillColor, alpha)
            strokeWidth = BitmapUtils.dpIntToPxInt(1).toFloat()
            strokeColor =
                ColorUtils.withAlpha(this@UserMarker.strokeColor, alpha)


            radius = location.accuracy.toDouble()
        }
    }

    /**
     * The icon and the circle are released and nulled, while the other overlays are only hidden
     * and stay referenced for the next refresh.
     */
    fun clearAll() {
        avatarMarker?.hideOverlay()
        batteryMarker?.hideOverlay()
        stateMarker?.hideOverlay()
        iconMarker?.onDestroy()
        iconMarker?.hideOverlay()
        iconMarker = null
        gpsMarker?.hideOverlay()
        accuracyCircle?.remove()
        accuracyCircle = null
    }

}
