/*
 * Builds a new BitmapDescriptor of the marker icon on every call.
 */
package app.marker

import com.amap.api.maps.model.BitmapDescriptorFactory
import map.amap.MapResources

 val IconSupplier =  {
    BitmapDescriptorFactory.fromResource(MapResources.markerIcon)
}
