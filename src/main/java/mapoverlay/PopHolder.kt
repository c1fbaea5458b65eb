/*
 * Pairs a pop marker with its source view; removal removes only the marker.
 */
package mapoverlay

import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker

data class PopHolder(val infoWindow: Marker, val view: View) {

    fun removeFromMap(map: AMap) {
        infoWindow.remove()
    }
}
