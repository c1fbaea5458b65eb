/*
 * Draws two avatars, a point overlay, and either a line icon with a pulse circle or an attached
 * LivingMarker, all around one shared position. refreshAll sets that position to the midpoint of
 * location and friendLocation. When a LivingMarker is attached, its location is used instead.
 * refreshAll then creates or updates each overlay. attach and onRemove set or clear the
 * LivingMarker and refresh at once, and getPosition reports the computed position. clearAll
 * removes every overlay but keeps the references.
 */
package app.together.marker

import android.util.Log
import app.map.marker.MapMarkerOverlay
import app.map.marker2.LivingMarker
import app.map.marker2.MarkerListener
import app.marker.AvatarMarker
import app.marker.IconMarker
import app.marker.PulseMarker
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import geo.LatLngUtils
import model.GeoPoint2
import model.latLng
import resource.MapStyle

class TogetherMarker(
    val map:AMap,
    val muaResource: MapStyle,
    val zIndex: Int,
    var location:GeoPoint2,
    var friendLocation:GeoPoint2,
    var avatar:String?,
    var avatarFriend:String?,
    var paired:Boolean
    ) :MarkerListener{
    private var pointMarker: MapMarkerOverlay? = null;
    private var selfAvatarMarker: AvatarMarker? = null;
    private var friendAvatarMarker: AvatarMarker? = null;
    private var lineMarker: IconMarker? = null;
    private var circleMarker: PulseMarker? = null;

    private fun updatePointMarker(){
        if(pointMarker==null){
            // Drawing order from bottom to top: point overlay at zIndex-10, line at -4, circle at
            // zIndex, self avatar at +4, friend avatar at +5.
            pointMarker = MapMarkerOverlay(map, muaResource,location,friendLocation,)
                .apply {setZIndex(zIndex-10)}
        }
        pointMarker?.also {
            it.setLocation(location)
            it.setFriendLocation(friendLocation)
            // Receives the attached LivingMarker, which is null when none is attached.
            it.setCustomPosition(livingMarker)
            it.show()
        }
    }

    private fun updateLine(){
        if(this.lineMarker==null){
            // The only caller is refreshAll, which sets position first, so the line never starts
            // at the initial (0,0).
            this.lineMarker = IconMarker(map, muaResource,location,position ).apply {
                setZIndex(zIndex - 4)
            }
        }
        this.lineMarker?.also {
            it.setPosition(position)
            it.show()
        }
    }

    private fun updateCircle(){
        if(this.circleMarker==null){
            this.circleMarker = PulseMarker(map,muaResource,location,position,).apply {
                setZIndex(zIndex )
            }
        }
        this.circleMarker?.also {
            it.setPosition(position)
            it.show()
        }
    }

    private fun updateSelfAvatar(){
        this.selfAvatarMarker = updateAvatar(this.selfAvatarMarker,true,paired,false)
    }

    private fun updateFriendAvatar(){
        this.friendAvatarMarker = updateAvatar(this.friendAvatarMarker,false,paired,true)
    }

    private fun updateAvatar(
        marker: AvatarMarker? ,
        isSelf :Boolean,
        paired:Boolean,
        friend:Boolean
    ):AvatarMarker{
        // A missing marker is built with an empty avatar string. setAvatar below then applies the
        // real one, so new and reused markers end up in the same state.
        val selfMarker: AvatarMarker = marker?:AvatarMarker(map, muaResource,location,
            friendLocation
            , isSelf,
            "",paired).apply {
            setZIndex(zIndex+(if(isSelf)4 else 5))
        }
        selfMarker.also {
            // For the friend's marker the two locations swap, so each avatar gets its own location
            // and has the other person's location as friendLocation.
            it.setLocation(if(isSelf)location else friendLocation)
            it.setFriendLocation(if(isSelf)friendLocation else location)
            it.setAvatar(if(isSelf)avatar else avatarFriend)
            it.setFriendData(livingMarker)
            it.show()
        }
        return selfMarker
    }

    override fun onRemove() {
        Log.e( "TogetherMarker","on livingpoint detached")
        livingMarker = null
        refreshAll()
    }
    /**
     * Null while nothing is attached. refreshAll reads it to choose between the midpoint and the
     * live location.
     */
    private var livingMarker :LivingMarker? = null
    override fun attach(marker: LivingMarker) {
        Log.e( "TogetherMarker","on livingpoint attached")
        livingMarker = marker
        refreshAll()
    }
    /**
     * Holds (0,0) until the first refreshAll runs.
     */
    private var position :LatLng = LatLng(.0,.0)
    override fun getPosition(): LatLng = position

    fun refreshAll(){
        // The midpoint is computed every time and is then overwritten if a LivingMarker is
        // attached.
        position = LatLngUtils.midpoint(location.latLng,friendLocation.latLng)
        this.livingMarker?.also {
            position = it.location.latLng
            ;
        }
        updatePointMarker()
        // While a LivingMarker is attached, the line and pulse are removed and nulled, so after a
        // detach, updateLine and updateCircle build fresh ones. Without an attached marker, both
        // are created or moved to position.
        livingMarker?. also {
            this.lineMarker?.also { it.remove() }
            this.circleMarker?.also { it.remove() }
            this.lineMarker = null
            this.circleMarker =null
        }?:run {
            updateLine()
            updateCircle()
        }
        updateSelfAvatar()
        updateFriendAvatar()
    }

    fun currentPosition() :LatLng{
        return position
    }

    /**
     * The references stay set, so a following refreshAll reuses these objects.
     */
    fun clearAll(){
        pointMarker?.also { it.remove() }
        selfAvatarMarker?.also { it.remove() }
        friendAvatarMarker?.also { it.remove() }
        lineMarker?.also { it.remove() }
        circleMarker?.also { it.remove() }
    }

}
