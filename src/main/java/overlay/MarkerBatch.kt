/*
 * Batch helpers that show or hide every marker in a list by calling createOverlay or hideOverlay
 * on each one; the showAll and removeAll forms only delegate.
 */
package overlay

import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import marker.BaseMarker

fun showAllMarkers(list: List<BaseMarker<Marker, MarkerOptions>>) = showMarkers(list)

fun removeAllMarkers(list: List<BaseMarker<Marker, MarkerOptions>>) = removeMarkers(list)

fun showMarkers(list: List<BaseMarker<Marker, MarkerOptions>>) = list.forEach { it.createOverlay() }

fun removeMarkers(list: List<BaseMarker<Marker, MarkerOptions>>) = list.forEach { it.hideOverlay() }
