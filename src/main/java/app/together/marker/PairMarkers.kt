/*
 * Keeps a route line and a distance label between two positions in step with the public fields.
 * Callers change location, rightLocation, sex, rightSex or paired and then call refreshAll. It
 * builds each overlay on first use, then pushes every field into it and shows it. removeMarkers
 * takes both off the map.
 */
package app.together.marker

import app.map.marker2.DistanceMarker
import app.map.marker2.RoutePolyline
import com.amap.api.maps.AMap
import model.GeoPoint2
import model.Sex
import resource.MapStyle

class PairMarkers(
    val map: AMap,
    val muaResource: MapStyle,
    val zIndex: Int,
    var location:GeoPoint2,
    var rightLocation:GeoPoint2,
    var sex: Sex,
    var rightSex: Sex,
    var paired: Boolean,
) {
    private var lineMarker: RoutePolyline? = null
    private var distanceMarker: DistanceMarker? = null


    private fun refreshDistanceMarker(){
        if(distanceMarker==null){
            distanceMarker = DistanceMarker(map, muaResource,location,
                sex, rightSex,paired, rightLocation ).apply {
                // The label sits one level above the line's zIndex, so it is drawn over the line.
                setZIndex(zIndex + 1)
            }
        }
        distanceMarker?.also {
            it.setLocation(location)
            it.setRightLocation(rightLocation)
            it.setLeftSex(sex)
            it.setRightSex(rightSex)
            it.setPaired(paired)
            it.show()
        }
    }

    private fun refreshLineMarker(){
        // The new line already receives the current values, but the setters below still run, so a
        // new line and an existing one follow the same path.
        if(this.lineMarker==null){
            this.lineMarker = RoutePolyline(map, muaResource,location,rightLocation, sex,rightSex).apply {
                setZIndex(zIndex )
            }
        }
        this.lineMarker?.also {
            it.setLocation(location)
            it.setRightLocation(rightLocation)
            it.setLeftSex(sex)
            it.setRightSex(rightSex)
            it.show()
        }
    }

    fun refreshAll() {
        refreshLineMarker()
        refreshDistanceMarker()
    }

    fun removeMarkers() {
        // Both references stay set after removal, so a later refreshAll calls the setters and show
        // on these same objects instead of building new ones.
        lineMarker?.remove()
        distanceMarker?.remove()
    }
}
