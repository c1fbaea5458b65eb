/*
 * Hosts a TextureMapView as a Flutter platform view. The constructor creates the map, applies the
 * creation options, hands the map and messenger to MapController, and then registers for the host
 * lifecycle. Lifecycle callbacks forward onCreate, onPause and onResume to the map unless
 * isLimited is set. onDestroy ends in dispose, which releases everything. The options are applied
 * before the observer is added because the lifecycle can deliver catch-up events as soon as
 * addObserver runs, and isLimited must already hold its value by then.
 */
package top.brimetor.map.amap.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.App
import app.map.MapController
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MyLocationStyle
import map.amap.LifecycleProvider
import mapimage.BitmapUtils
import io.flutter.FlutterInjector
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView

class MuaMapView(context: Context, id: Int, initParams: Map<String, Any>?, messenger: BinaryMessenger, lifecycleProvider: LifecycleProvider) : PlatformView, DefaultLifecycleObserver {
    private var mapView: TextureMapView? = null
    private var controller: MapController? = null
    private var lifecycle: Lifecycle? = null
    /**
     * When true, the lifecycle callbacks leave the map view's onCreate, onPause and onResume
     * uncalled.
     */
    private var isLimited = false
    private val logTag = "MuaMapView"

    init {
        mapView = TextureMapView(context)
        applyMapOptions(initParams)
        // The !! holds because mapView was assigned two lines above.
        controller = MapController(context, id, messenger, mapView!!, initParams)
        // If the provider has no lifecycle, no observer is registered and lifecycle stays null.
        lifecycle = lifecycleProvider.lifecycle?.apply {
            addObserver(this@MuaMapView)
        }
    }

    fun applyMapOptions(options: Map<String, Any>?) {
        // Everything below, including reading isLimited, is skipped when the map is null.
        mapView?.map?.run {
            // Comparing with true means a missing, null or non-Boolean value leaves the location
            // layer off.
            if (options?.get("showMyLocation") == true) {
                isMyLocationEnabled = true
                // Falls back to a bundled asset when locationMarker is absent, and converts the
                // Flutter asset path into a key the asset manager can open.
                val assetKey = FlutterInjector.instance().flutterLoader()
                        .getLookupKeyForAsset(options["locationMarker"]?.toString() ?: "assets/images/picker/xzdq_sjsz_sjszd_img.png")
                // use closes the asset stream once the bitmap is decoded.
                val bitmap = App.getApp().assets.open(assetKey).use {
                    BitmapFactory.decodeStream(it)
                }
                val scaled = Bitmap.createScaledBitmap(bitmap, BitmapUtils.dpIntToPxInt(20), BitmapUtils.dpIntToPxInt(20), true)
                myLocationStyle = MyLocationStyle().run {
                    myLocationType(0)
                    myLocationIcon(BitmapDescriptorFactory.fromBitmap(scaled))
                    // The transparent fill and stroke around the location leave only the icon
                    // visible.
                    radiusFillColor(Color.TRANSPARENT)
                    strokeColor(Color.TRANSPARENT)
                }
            }
            if (options?.get("isLimited") == true) {
                isLimited = true
            }
            // move the camera to the last known position, converted from GPS coordinates
            runCatching {
                // Inside runCatching, so a missing location permission or any other exception here
                // just skips the camera move.
                val locationManager = App.getApp().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // The passive provider only returns a fix some other component already obtained;
                // if there is none, the result is null and the camera stays where it is.
                val myLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                myLocation?.run {
                    val converter = CoordinateConverter(mapView!!.context)
                    converter.coord(LatLng(latitude, longitude))
                    converter.from(CoordinateConverter.CoordType.GPS)
                    val update = CameraUpdateFactory.newLatLngZoom(converter.convert(), 19f)
                    mapView!!.map.moveCamera(update)
                }
            }

            // set traffic layer
            isTrafficEnabled = false
            // Turns off the on-map controls and rotation gestures.
            uiSettings.run {
                isCompassEnabled = false
                isTrafficEnabled = false
                isRotateGesturesEnabled = false
                isMyLocationButtonEnabled = false
                isZoomControlsEnabled = false
                isScaleControlsEnabled = false
                isRotateGesturesEnabled = false
            }

        }
    }

    override fun getView(): View? {
        return mapView
    }

    /**
     * The observer is removed first so no further callbacks reach the map being destroyed. The
     * controller gets a refreshLocation call before it is dropped. A second call, such as the one
     * from onDestroy, finds every field null and only logs.
     */
    override fun dispose() {
        Log.d(logTag, "dispose() called")
        lifecycle?.removeObserver(this)
        lifecycle = null
        controller?.refreshLocation()
        controller = null
        mapView?.onDestroy()
        mapView = null
    }

    override fun onCreate(owner: LifecycleOwner) {
        Log.d(logTag, "onCreate() called with: owner = $owner")
        super.onCreate(owner)
        // An empty Bundle is passed, so no saved map state is restored.
        if (!isLimited) mapView?.onCreate(Bundle())
    }

    override fun onPause(owner: LifecycleOwner) {
        Log.d(logTag, "onPause() called with: owner = $owner")

        super.onPause(owner)
        if (!isLimited) mapView?.onPause()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        Log.d(logTag, "onResume() called with: owner = $owner")
        if (!isLimited) mapView?.onResume()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        Log.d(logTag, "onDestroy() called with: owner = $owner")

        super.onDestroy(owner)
        dispose()
    }

}
