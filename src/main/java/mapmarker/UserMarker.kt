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
 * zIndex is the base layer. Icon sits at +0, label +5, text and avatar +10, badge +12, so with the
 * default 300 the layers are 300, 305, 310, 310 and 312.
 */
class UserMarker(
    val map: AMap,
    val resources: MuaResource,
    val highlighted: Boolean = false,
    val zIndex: Int = 300,
    var location: MapLocation,
    var sex: Gender,
    var title: String?,
    var badge: Int?,
    var text: String?,
    var avatarRes: Int?,
    var label: String?,
    var enabled: Boolean = true,
    var caption: String?,
    var selected: Boolean = false,

    ) : MarkerOwner {

    private var nameMarker: app.map.marker2.AvatarMarker? = null
    private var badgeMarker: app.map.marker2.BatteryMarker? = null
    private var textMarker: app.map.marker2.TextMarker? = null
    private var iconMarker: app.map.marker2.SexMarker? = null
    private var avatarMarker: app.map.marker2.GpsMarker? = null

    var marker: app.map.marker2.LivingPointMarker? = null
        private set
    override fun attach(marker: app.map.marker2.LivingPointMarker) {
        this.marker = marker
        refresh()
    }

    override fun release() {
        marker = null
        refresh()
    }

    private var accuracyCircle: Circle? = null //精度圆

    override val position: LatLng
        get() = this.location.toLatLng()

    fun refreshLabel() {
        if (this.nameMarker == null)
            this.nameMarker = app.map.marker2.AvatarMarker(
                this.map,
                this.resources,
                location = this.location,
                this.sex,
                title,
                paired = this.enabled,
                friend = this.highlighted,
                state3 = this.caption ?: "测试",
                gpsRadius = this.label,
            ).apply {
                this.zIndex = this@UserMarker.zIndex + 5
            }
        this.nameMarker?.location = this.location
        this.nameMarker?.sex = this.sex
        this.nameMarker?.paired = this.enabled
        this.nameMarker?.avatarUrl = this.title
        this.nameMarker?.friend = this.highlighted
        this.nameMarker?.linkedMarker = this.marker
        this.nameMarker?.state3 = this.caption ?: ""
        this.nameMarker?.updateOverlay()
    }

    fun refreshBadge() {
        val level = badge
        if (level != null) {
            if (this.badgeMarker == null)
                this.badgeMarker = app.map.marker2.BatteryMarker(
                    this.map,
                    resources,
                    location,
                    level
                ).apply {
                    this.zIndex = this@UserMarker.zIndex + 12
                }
            this.badgeMarker?.location = this.location
            this.badgeMarker?.batteryLevel = level
            this.badgeMarker?.linkedMarker = this.marker
            this.badgeMarker?.updateOverlay()
        } else {
            // A null badge hides an existing marker but keeps it for reuse.
            this.badgeMarker?.hideOverlay()
        }
    }

    fun refreshText() {
        val content = text
        // Null or blank text hides the marker instead of drawing an empty label.
        if (content == null || content.isBlank()) {
            this.textMarker?.hideOverlay()
            return
        }
        if (this.textMarker == null)
            this.textMarker = app.map.marker2.TextMarker(
                map, resources, location, content, BitmapUtils.dpIntToPxInt(-25)
            ).apply {
                this.zIndex = this@UserMarker.zIndex + 10
            }
        this.textMarker?.location = this.location
        this.textMarker?.text = content
        this.textMarker?.linkedMarker = this.marker
        this.textMarker?.updateOverlay()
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
        this.iconMarker?.setLivingPointMarker(marker)
        this.iconMarker?.updateOverlay()
    }

    fun refreshAvatar() {
        val res = avatarRes
        // A null avatarRes hides the avatar and keeps the instance.
        if (res == null) {
            avatarMarker?.hideOverlay()
            return
        }
        if (this.avatarMarker == null)
            this.avatarMarker = app.map.marker2.GpsMarker(
                map, resources, location, res, highlighted, selected
            ).apply {
                this.zIndex = this@UserMarker.zIndex + 10
            }
        avatarMarker?.location = this.location
        avatarMarker?.state4 = res
        avatarMarker?.linkedMarker = marker
        avatarMarker?.powerSaveMode = selected
        avatarMarker?.updateOverlay()

    }

    fun reset() {
    }

    // Alpha of the accuracy circle, based on its share of the visible map width
    fun calculateAlpha(): Double {
        // The distance in meters across the top edge of the screen. It uses the full display
        // width, not the map view's width.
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
        // For example, 50 m accuracy over 2000 m gives 0.025, below 0.05, so alpha is 0. 1600 m
        // gives 0.8, so alpha is 0.2. 500 m gives 0.75, capped to 0.6.
        val ratio = this.location.accuracy / visibleWidth.toFloat()
        System.out.println("透明度 占比:" + ratio)
        if (ratio < 0.05) {
            return 0.0
        } else {
            // Alpha falls as the circle fills more of the screen, and reaches 0 once the circle is
            // at least the visible width.
            var normalized =
                (1f - (this.location.accuracy / visibleWidth).toFloat())
                    .coerceAtLeast(0f)
                    .coerceAtMost(0.6f)
            System.out.println("透明度:" + normalized)
            return normalized.toDouble()
        }
    }

    val strokeColor: Int
        get() = Color.parseColor(
            if (sex == Gender.Male) "#FFD0B7F7" else "#FFFFD362"
        )

    val fillColor: Int
        get() = Color.parseColor(
            if (sex == Gender.Male) "#FFE9F4FF" else "#FFFFECFF"
        )

    fun refresh() {
        this.refreshLabel()
        this.refreshBadge()
        this.refreshText()
        this.refreshIcon()
        this.refreshAvatar()
        this.reset()
    }

    /**
     * The instance is dropped, so the next refreshIcon builds a new one.
     */
    fun clearIcon() {
        this.iconMarker?.hideOverlay()
        this.iconMarker = null
    }

    fun reloadIcon() {
        this.refreshIcon()
    }


    fun updateCircle() {
        // Only an existing circle is updated; nothing creates one here.
        accuracyCircle?.apply {
            val alpha = calculateAlpha()


            // Fill and stroke share one alpha, which replaces the alpha byte of the sex-based
            // colors.
            fillColor = ColorUtils.withAlpha(this@UserMarker.fillColor, alpha)
            strokeWidth = BitmapUtils.dpIntToPxInt(1).toFloat()
            strokeColor =
                ColorUtils.withAlpha(this@UserMarker.strokeColor, alpha)


            radius = location.accuracy.toDouble()
        }
    }

    fun clearAll() {
        nameMarker?.hideOverlay()
        badgeMarker?.hideOverlay()
        textMarker?.hideOverlay()
        // The icon is destroyed and dropped, while the other markers are only hidden and kept.
        iconMarker?.onDestroy()
        iconMarker?.hideOverlay()
        iconMarker = null
        avatarMarker?.hideOverlay()
        accuracyCircle?.remove()
        accuracyCircle = null
    }

}
