/*
 * Maintains the overlays for one user at location: a stay avatar with text, a battery badge, a
 * status text, an avatar icon, a GPS-state badge and an accuracy circle. refresh runs the updates
 * in turn. Each update creates its overlay on first use, then pushes the current fields and the
 * attached LivingMarker into it and shows it. attach and onRemove set or clear that LivingMarker
 * and refresh right away. The battery, state and GPS overlays are removed when their field is
 * null, or when the state is blank. updateCircle only restyles a circle that is already set.
 */
package app.together.marker

import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import app.map.marker2.AvatarMarker
import app.map.marker2.AvatarMarker2
import app.map.marker2.BatteryMarker
import app.map.marker2.GpsStateMarker
import app.map.marker2.LivingMarker
import app.map.marker2.MarkerListener
import app.map.marker2.TextMarker
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.LatLng
import geo.DensityUtil
import kotlin.math.abs
import model.GeoPoint2
import model.Sex
import model.latLng
import resource.MapStyle

class UserMarker(
    val map: AMap,
    val muaResource: MapStyle,
    val isFriend: Boolean,
    val zIndex: Int,
    var location: GeoPoint2,
    var sex: Sex,
    var avatar: String?,
    var battery: Int?,
    var state: String?,
    var gpsState: Int?,
    var gpsRadius: String?,
    var paired: Boolean,
    var stayText: String?
) : MarkerListener {
    private var stayMarker: AvatarMarker? = null
    private var batteryMarker: BatteryMarker? = null
    private var stateMarker: TextMarker? = null
    private var avatarMarker: AvatarMarker2? = null
    private var gpsMarker: GpsStateMarker? = null
    private var circle: Circle? = null

    override fun onRemove() {
        livingMarker = null
        refresh()
    }

    private var livingMarker: LivingMarker? = null
    override fun attach(marker: LivingMarker) {
        livingMarker = marker
        refresh()
    }

    fun updateStay(){
        if(stayMarker == null){
            // A null stayText falls back to "测试" only in this constructor. setState below then
            // applies stayText or an empty string, so the text ends up the same as on later
            // refreshes.
            stayMarker = AvatarMarker(map, muaResource,location,sex,avatar,paired
                ,isFriend,stayText?:"测试").apply { setZIndex(zIndex+5) }
        }
        stayMarker?.also {
            it.setLocation(location)
            it.setSex(sex)
            it.setPaired(paired)
            it.setAvatar(avatar)
            it.setFriend(isFriend)
            it.setAttachment(livingMarker)
            it.setState(stayText?:"")
            it.show()
        }
    }

    fun updateBattery(){
        this.battery?.also { level ->
            if(batteryMarker == null){
                // At zIndex+12 the battery badge is the topmost overlay, above the state and GPS
                // overlays (+10), the stay avatar (+5) and the avatar icon (zIndex).
                batteryMarker = BatteryMarker(map, muaResource,location,level).apply { setZIndex(zIndex + 12) }
            }
            batteryMarker?.also {
                it.setLocation(location)
                it.setBatteryLevel(level)
                it.setAttachment(livingMarker)
                it.show()
            }
        }?:run {
            // The badge is removed but the reference is kept, so when a battery level returns, the
            // same object is updated and shown again.
            batteryMarker?.also { it.remove() }
        }
    }

    fun updateState(){
        // A null, empty or whitespace-only state hides the text.
        if(this.state.isNullOrBlank()){
            stateMarker?.also { it.remove() }
            return
        }
        if(stateMarker == null){
            stateMarker = TextMarker(map, muaResource,location,this.state?:"",DensityUtil.dpToPx(-25) ).apply { setZIndex(zIndex + 10) }
        }
        stateMarker?.also {
            it.setLocation(location)
            it.setText(this.state?:"")
            it.setAttachment(livingMarker)
            it.show()
        }
    }

    fun updateAvatarIcon(){
        if(avatarMarker == null){
            avatarMarker = AvatarMarker2(map, muaResource,location,sex).apply { setZIndex(zIndex) }
        }
        avatarMarker?.also {
            it.setLocation(location)
            it.setSex(sex)
            it.setAttachment(livingMarker)
            it.show()
        }
    }

    fun updateGpsState(){
        this.gpsState?.also {
            if(this.gpsMarker==null){
                this.gpsMarker = GpsStateMarker(map, muaResource,this.location,it,isFriend)
                    .apply {
                        setZIndex(zIndex + 10)
                    }
            }
            gpsMarker?.also {
                it.setLocation(location)
                // Inside this block, it names gpsMarker, so the state is read from the field,
                // which the outer also already found non-null.
                it.setGpsState(gpsState)
                it.setAttachment(livingMarker)
                it.show()
            }
        }?:run {
            gpsMarker?.also { it.remove() }
        }
    }

    /**
     * 按定位精度半径与屏幕宽度对应的实际距离之比计算精度圈的透明度，占比过小时完全透明，最大 0.6
     */
    private fun calculateAlpha(): Double {
        // lt and rb are the map positions under the top-left and top-right screen corners, so
        // ltDis is the distance in meters across the screen width.
        val lt = map.projection.fromScreenLocation(Point(0,0))
        val rb = map.projection.fromScreenLocation(Point(Resources.getSystem().displayMetrics.widthPixels,0))
        val ltDis = abs(AMapUtils.calculateLineDistance(lt,rb))
        var ratio = location.accuracy()/ltDis
        var alphaText = ("透明度 占比:$ratio")
        println(alphaText)
        // Example: 30 m of accuracy across a 1000 m wide view gives a ratio of 0.03, below 0.05,
        // so alpha is 0. With 100 m in 400 m, 1-0.25 is 0.75, capped to 0.6. With 500 m in 600 m,
        // alpha is about 0.17, so larger circles are drawn fainter.
        if(ratio<0.05){
            return 0.0
        }
        var alpha = (1- location.accuracy()/ltDis).coerceAtLeast(0F).coerceAtMost(0.6F)
        alphaText = ("透明度:$alpha")
        println(alphaText)
        return alpha.toDouble()
    }
    /**
     * Any Sex other than Male takes the second color. The leading FF alpha is replaced by
     * withAlpha in updateCircle.
     */
    private fun getStrokeColor() : Int = Color.parseColor(if(sex == Sex.Male) "#FFD0B7F7" else "#FFFFD362")
    private fun getFillColor() : Int = Color.parseColor(if(sex == Sex.Male) "#FFE9F4FF" else "#FFFFECFF")

    fun getMarker():LivingMarker?{
        return livingMarker;
    }

    private fun noop(){}

    fun refresh(){
        updateStay();
        updateBattery();
        updateState();
        updateAvatarIcon();
        updateGpsState();
        noop();
    }

    /**
     * Only the avatar icon is removed and nulled, so the next refresh or updateMarkerIcon builds a
     * new AvatarMarker2.
     */
    fun removeBubble(){
        avatarMarker?.also { it.remove() }
        avatarMarker = null
    }

    fun updateMarkerIcon(){
        updateAvatarIcon()
    }

    fun updateCircle(){
        circle?.also {
            val alpha = calculateAlpha()
            // withAlpha keeps the RGB and sets alpha to alpha*255 truncated; the cap of 0.6 gives
            // 153.
            it.fillColor = getFillColor().withAlpha(alpha)
            it.strokeWidth = DensityUtil.dpToPx(1).toFloat()
            it.strokeColor = getStrokeColor().withAlpha(alpha)
            // The circle radius in meters equals the location accuracy.
            it.radius = location.accuracy().toDouble()
        }
    }

    fun removeAll(){
        // Only avatarMarker and circle are nulled here. The other overlays keep their references
        // and are reused by a later refresh.
        stayMarker?.also { it.remove() }
        batteryMarker?.also { it.remove() }
        stateMarker?.also { it.remove() }
        avatarMarker?.also { it.clear() }
        avatarMarker?.also { it.remove() }
        avatarMarker =null;
        gpsMarker?.also { it.remove() }
        circle?.also { it.remove() }
        circle = null
    }

    /**
     * Reports the user's own location, even while a LivingMarker is attached.
     */
    override fun getPosition(): LatLng {
        return location.latLng
    }

}
