/*
 * Drives the map platform view through its method channel and checks the controller's private
 * state by reflection. openMap creates the view as Flutter would and takes its controller field.
 * field() then reaches overlays, markers and helpers that have no getters. geo builds one location
 * point in the shape the channel's JSON uses. Each test starts its own harness and opens view id
 * 1, whose channel name is held in ch.
 */
package app.map

import android.os.Bundle
import app.map.overlay.PolylineOverlay
import app.map.marker2.TypedMarker
import com.amap.api.maps.AMap
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.UrlTileProvider
import mapimage.MarkerIcons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Dart
import testing.Json
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan

/**
 * Walks from the runtime class up through its superclasses and returns the first declared field
 * called name. When a class has no such field, it tries the lazy backing field name$delegate and
 * returns the lazy value, which forces initialisation. Throws NoSuchFieldException if no class in
 * the chain has either. The cast to T is unchecked, so a wrong type only fails where the result is
 * used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T {
    var c: Class<*>? = javaClass
    while (c != null) {
        runCatching { c!!.getDeclaredField(name) }.getOrNull()?.let { it.isAccessible = true; return it.get(this) as T }
        runCatching { c!!.getDeclaredField("$name\$delegate") }.getOrNull()?.let { it.isAccessible = true; return (it.get(this) as Lazy<*>).value as T }
        c = c.superclass
    }
    throw NoSuchFieldException(name)
}

/** Opens the map view as Flutter would and returns the controller behind its channel. */
fun openMap(dart: Dart, id: Int, params: Map<String, Any> = emptyMap()): MapController {
    val view = dart.view("mua_map", id, params)
    assertTrue(view.view is TextureMapView)
    return view.field("controller")
}

/**
 * The line test gives its middle point type 0 and an lvts 600 s after ts, and expects that point
 * to become a stay that splits the line.
 */
fun geo(lat: Double, lng: Double, type: Int, ts: Int = 1700000000, lvts: Int = 0) = mapOf(
    "latitude" to lat, "longitude" to lng, "radius" to 10, "speed" to 1.5,
    "ts" to ts, "type" to type, "lvts" to lvts, "address" to "A"
)

@RunWith(RobolectricTestRunner::class)
class MapViewTest {
    // Channel name of the view opened with id 1; every call in this class goes to it.
    private val ch = "mua.map/baidu?id=1"

    @Test
    fun mapTypeAndAbroadTilesSwitch() {
        val dart = Dart.start()
        val controller = openMap(dart, 1)
        assertEquals(true, dart.call(ch, "basic:updateMapType", 1).value)
        assertEquals(AMap.MAP_TYPE_SATELLITE, controller.map.mapType)
        assertEquals(true, dart.call(ch, "basic:enableAbroadMap", true).value)
        assertNotNull(controller.field("tileOverlay"))
        // Above zoom 13 the street tiles skip only the box 18..54 N, 73..135 E.
        val tiles = controller.javaClass.getDeclaredMethod("createTileProvider").run { isAccessible = true; invoke(controller) } as UrlTileProvider
        // Converts a coordinate to Web Mercator tile indices at zoom 14, where each axis has 2^14
        // = 16384 tiles. For 30.5 N, 114.3 E, x = 294.3 / 360 * 16384 ≈ 13393, which is inside the
        // skipped box, so there is no URL. 60 N, 100 E lies north of the box and gets one.
        fun tile(lat: Double, lng: Double) = tiles.getTileUrl(((lng + 180) / 360 * 16384).toInt(),
            ((1 - ln(tan(Math.toRadians(lat)) + 1 / cos(Math.toRadians(lat))) / PI) / 2 * 16384).toInt(), 14)
        assertNull(tile(30.5, 114.3))
        assertNotNull(tile(60.0, 100.0))
        // Type 7 is expected to fall back to the normal map while keeping the abroad tile overlay.
        dart.call(ch, "basic:updateMapType", 7)
        assertEquals(AMap.MAP_TYPE_NORMAL, controller.map.mapType)
        assertNotNull(controller.field("tileOverlay"))
        // A null argument turns the abroad tiles off and removes the overlay.
        dart.call(ch, "basic:enableAbroadMap", null)
        assertNull(controller.field("tileOverlay"))
    }

    @Test
    fun lineIsSplitAtStaysHighlightedByIndexAndDeletedByTag() {
        val dart = Dart.start()
        val controller = openMap(dart, 1)
        val line = mapOf(
            "tag" to "t1", "lineWidth" to 6.0, "colors" to emptyList<Any>(),
            "points" to listOf(geo(31.23, 121.47, 2), geo(31.231, 121.471, 0, lvts = 1700000600), geo(31.232, 121.472, 2))
        )
        assertEquals(true, dart.call(ch, "basic:add_line", Json.write(line)).value)
        val helper = controller.trackHelper!!
        val holder: Any = helper.field("currentLines")
        val lines: List<PolylineOverlay> = holder.field("userTackLines")
        // The stay in the middle splits the three points into two polylines, each with its own
        // marker, and adds one stay annotation.
        assertEquals(2, lines.size)
        assertTrue(lines.all { it.marker != null })
        assertEquals(1, holder.field<List<*>>("userStayAnnotations").size)

        dart.call(ch, "basic:show_track", """{"type":0,"index":1}""")
        assertEquals(listOf(false, true), lines.map { it.highlighted })
        assertEquals(true, dart.call(ch, "basic:show_track", """{"type":0,"index":2}""").value)
        // Type 1 shows the stay with an accuracy circle of 200 m, not the 10 m radius the point
        // carries.
        dart.call(ch, "basic:show_track", """{"type":1,"index":0}""")
        assertNotNull(helper.field("accuracyCircle"))
        assertEquals(200.0, helper.field<com.amap.api.maps.model.Circle>("accuracyCircle").radius, 0.0)

        // The lists read above are the helper's own objects, so deleting by tag shows up on them:
        // an unknown tag leaves the markers, and t1 clears each one.
        dart.call(ch, "basic:del_line", "other")
        assertTrue(lines.all { it.marker != null })
        dart.call(ch, "basic:del_line", "t1")
        assertTrue(lines.all { it.marker == null })
    }

    @Test
    fun markerTapsGoToDart() {
        val dart = Dart.start()
        val controller = openMap(dart, 1)
        dart.call(ch, "basic:update_points", Json.write(listOf(geo(31.23, 121.47, 2), geo(31.24, 121.48, 3))))
        val points: List<TypedMarker> = controller.trackHelper!!.field("pointMarkers")
        assertEquals(2, points.size)
        // Tapping a point marker is consumed (true) and opens the point overlay.
        assertTrue(controller.onMarkerClick(points[1].marker))
        assertNotNull(controller.trackHelper!!.field<Any?>("pointOverlay"))

        dart.call(ch, "basic:add_gd", """[{"id":5,"lat":31.24,"lng":121.48,"address":"Bund"}]""")
        val sign: Any = controller.locationDelegate.field<Map<Int, Any>>("markersById")[5]!!
        // Guide markers are kept per id in the location delegate, and tapping one reports its id
        // to Dart.
        assertTrue(controller.onMarkerClick(sign.field<TypedMarker>("guideMarker").marker))
        assertTrue(dart.invoked.contains("$ch guide:onClick: 5"))
        dart.call(ch, "basic:clean_gd", null)
        assertTrue(controller.locationDelegate.field<Map<Int, Any>>("markersById").isEmpty())

        // A marker whose Bundle has an unrecognised type is still consumed, and the bundle's
        // contents are forwarded to Dart as JSON.
        val other = controller.map.addMarker(MarkerOptions().position(LatLng(31.0, 121.0)))
        other.setObject(Bundle().apply { putString("type", "x"); putInt("k", 3) })
        assertTrue(controller.onMarkerClick(other))
        assertTrue(dart.invoked.last().startsWith("$ch onMarkerClick: "))
        assertTrue(dart.invoked.last().contains("\"k\":3"))
    }

    @Test
    fun badArgumentsAnswerAsWritten() {
        val dart = Dart.start()
        openMap(dart, 1)
        // Missing or malformed arguments are answered false rather than as errors. mapViewOffset
        // is the exception: it answers the error code location is null when a coordinate is
        // missing. Unknown methods, names with two colons and unknown groups all come back as not
        // implemented.
        assertEquals(false, dart.call(ch, "basic:update_points", null).value)
        assertEquals(false, dart.call(ch, "basic:add_line", "not json").value)
        assertEquals(false, dart.call(ch, "basic:show_track", null).value)
        assertEquals("location is null", dart.call(ch, "basic:mapViewOffset", mapOf("latitude" to 1)).code)
        assertEquals("notImplemented", dart.call(ch, "basic:nope", null).kind)
        assertEquals("notImplemented", dart.call(ch, "basic:a:b", null).kind)
        assertEquals("notImplemented", dart.call(ch, "nogroup:x", null).kind)
        assertEquals(true, dart.call(ch, "basic:location_me", null).value)
        val offset = dart.call(ch, "basic:mapViewOffset", mapOf("latitude" to 31.2, "longitude" to 121.4)).value as Map<*, *>
        assertEquals(setOf("x", "y"), offset.keys)
    }

    @Test
    fun boundsOfSeveralPointsSpanThemAll() {
        // boundsOf takes the minimum and maximum of latitude and longitude separately, so a corner
        // need not be an input point: southwest (31.0, 121.1) mixes two points. boundsOfCorners
        // orders two corners given either way round.
        val b = MarkerIcons.boundsOf(listOf(LatLng(31.0, 121.5), LatLng(31.4, 121.1), LatLng(31.2, 121.9)))
        assertEquals(31.0, b.southwest.latitude, 1e-9)
        assertEquals(121.1, b.southwest.longitude, 1e-9)
        assertEquals(31.4, b.northeast.latitude, 1e-9)
        assertEquals(121.9, b.northeast.longitude, 1e-9)
        val c = MarkerIcons.boundsOfCorners(LatLng(31.4, 121.9), LatLng(31.0, 121.1))
        assertEquals(31.0, c.southwest.latitude, 1e-9)
    }
}
