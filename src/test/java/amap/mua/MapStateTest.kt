/*
 * Exercises the map plugin's channel on a map opened through openMap: partner state sent as
 * number-keyed updates, record markers that cluster, and track animation. State is read back by
 * reflection through field(), so after each call the tests check private fields of the location
 * layer, the renderer and the map actions directly. Each state:update map changes only the keys it
 * carries, and the markers drawn follow from the state built up so far. Record markers go through
 * the cluster manager, whose renderer keeps one map for clusters and one for single markers.
 */
package amap.mua

import app.map.field
import app.map.openMap
import com.amap.api.maps.model.Marker
import mapmarker.UserMarker
import model.Cluster
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import renderer.ClusterRenderer
import testing.Dart

@RunWith(RobolectricTestRunner::class)
class MapStateTest {
    private val ch = "mua.map/baidu?id=1"
    /**
     * Builds the location map the channel expects; longitude defaults to 121.47, so most calls
     * vary only the latitude.
     */
    private fun at(lat: Double, lng: Double = 121.47) = mapOf("latitude" to lat, "longitude" to lng)

    @Test
    fun partnersDrawApartOrTogetherByDistance() {
        val dart = Dart.start()
        val c = openMap(dart, 1, mapOf("useState" to true))
        c.locationDelegate.onMapLoaded() // the SDK reports the map loaded
        val layer = c.locationDelegate
        // The 1000 keys hold the own user and the 2000 keys the partner; the test reads 2002 back
        // as battery, 2003 as state, 2006 as sex and 2007 as the paired flag.
        val states = mapOf(
            1000 to at(31.23), 1001 to "assets/map/default_avatar.png", 1002 to 1, 2007 to true,
            2000 to at(31.24), 2006 to 2, 2002 to 80, 2003 to "walking", 2005 to "1分钟前"
        )
        assertEquals(true, dart.call(ch, "state:update", states).value)
        assertNotNull(layer.field<Any?>("myMarker"))
        val friend = layer.field<UserMarker>("friendMarker")
        assertEquals(80, friend.battery)
        assertEquals("walking", friend.state)
        assertNotNull(layer.field<Any?>("linkLine"))
        // At 31.23 and 31.24, about 1.1 km apart in latitude, the two users draw as separate
        // markers joined by a line, with no together marker.
        assertNull(layer.field<Any?>("togetherMarker"))
        assertTrue(c.map.uiSettings.isScrollGesturesEnabled)

        // Moving the partner to 31.2305, about 55 m from the own user, merges both into the
        // together marker and removes myMarker.
        dart.call(ch, "state:update", mapOf(2000 to at(31.2305)))
        assertNotNull(layer.field<Any?>("togetherMarker"))
        assertNull(layer.field<Any?>("myMarker"))

        // Unpairing drops the together marker, redraws the friend as unpaired and turns scroll
        // gestures off; 2006 = 2 reads back as Female.
        dart.call(ch, "state:update", mapOf(2007 to false))
        assertNull(layer.field<Any?>("togetherMarker"))
        val unpaired = layer.field<UserMarker>("friendMarker")
        assertFalse(unpaired.paired)
        assertEquals(31.232, unpaired.location.latitude, 1e-9)
        assertEquals(map.Gender.Female, unpaired.sex)
        assertFalse(c.map.uiSettings.isScrollGesturesEnabled)
        assertEquals(true, dart.call(ch, "state:get", null).value)
    }

    @Test
    fun unknownUserDrawsNothingAndHiddenStateShowsPlaceholder() {
        val dart = Dart.start()
        val c = openMap(dart, 1, mapOf("useState" to true))
        c.locationDelegate.onMapLoaded()
        // With only the paired flag and no locations, neither user marker is drawn; hiding state
        // visibility then shows the locating placeholder.
        dart.call(ch, "state:update", mapOf(2007 to true))
        assertNull(c.locationDelegate.field<Any?>("myMarker"))
        assertNull(c.locationDelegate.field<Any?>("friendMarker"))
        dart.call(ch, "basic:state_visible", mapOf("visible" to false))
        assertNotNull(c.locationDelegate.field<Any?>("locatingMarker"))
    }

    /**
     * A record in the shape mua:update takes; extra is what a tap later sends back to Dart.
     */
    private fun rec(tag: String, lat: Double, lng: Double, id: Int) =
        mapOf("tag" to tag, "location" to at(lat, lng), "extra" to mapOf("id" to id), "title" to tag)

    @Test
    fun recordsClusterByScreenDistanceAndReportTaps() {
        val dart = Dart.start()
        val c = openMap(dart, 1)
        // r1 and r2 lie about 15 m apart and cluster on screen, while r3 is on another continent
        // and stays a single marker.
        val records = listOf(rec("r1", 31.23, 121.47, 1), rec("r2", 31.2301, 121.4701, 2), rec("r3", -33.8, 151.2, 3))
        assertEquals(true, dart.call(ch, "mua:update", records).value)
        val manager = c.markerHandler.getClusterManager()
        assertEquals(3, manager.items.size)
        val renderer = manager.field<ClusterRenderer<MuaMarker>>("renderer")
        val clusters = renderer.field<Map<Marker, Cluster<MuaMarker>>>("clusterMarkers")
        val singles = renderer.field<Map<Marker, MuaMarker>>("itemMarkers")
        // One cluster of two items and one single marker, read from the renderer's two private
        // marker maps.
        assertEquals(listOf(2), clusters.values.map { it.size })
        assertEquals(listOf("r3"), singles.values.map { it.tagValue })

        // Taps answer true and send extras to Dart: a cluster sends the list of its items' extras,
        // a single marker sends only its own extra as JSON.
        assertTrue(c.onMarkerClick(clusters.keys.first()))
        assertEquals("$ch mua:onClusterClick: [{\"id\":1},{\"id\":2}]", dart.invoked.last())
        assertTrue(c.onMarkerClick(singles.keys.first()))
        assertEquals("$ch mua:onMarkClick: {\"id\":3}", dart.invoked.last())

        // centerTo with an unknown tag still answers true.
        assertEquals(true, dart.call(ch, "mua:centerTo", "nope").value)
        // Removing r3 leaves r1 and r2 in the manager and empties the single-marker map; clear
        // then empties the manager and the cluster map.
        dart.call(ch, "mua:remove", "r3")
        assertEquals(listOf("r1", "r2"), manager.items.map { it.tagValue })
        assertTrue(renderer.field<Map<Marker, MuaMarker>>("itemMarkers").isEmpty())
        dart.call(ch, "mua:clear", null)
        assertTrue(manager.items.isEmpty())
        assertTrue(renderer.field<Map<Marker, Any>>("clusterMarkers").isEmpty())

        // Markers equal by tag and support hash alike, wherever they stand.
        assertEquals(1, setOf(MuaMarker.fromMap(rec("r1", 31.23, 121.47, 1)), MuaMarker.fromMap(rec("r1", 40.0, 116.4, 9))).size)
        // Type 6 sent as a Long (a Dart int past 32 bits) gets the large layout's plain icon.
        val large = mapOf("tag" to "t6", "location" to at(31.23), "extra" to mapOf("id" to 6, "MuaType" to 6L))
        assertEquals(true, dart.call(ch, "mua:update", listOf(large)).value)
        // Runs pending work so the renderer's marker maps reflect the new item before they are
        // read.
        Dart.idle()
        assertEquals(listOf("t6"), renderer.field<Map<Marker, MuaMarker>>("itemMarkers").values.map { it.tagValue })
    }

    @Test
    fun trackAnimationSpeedFollowAndClean() {
        val dart = Dart.start()
        val c = openMap(dart, 1)
        val actions = c.mapActions
        // Speed arrives as a string and is parsed; a call with no argument resets the factor to
        // 1.0, and prefixed and bare method names reach the same handler.
        assertEquals(true, dart.call(ch, "animateTrack:animate_track_speed", "2.5").value)
        assertEquals(2.5, actions.field<Double>("speedFactor"), 0.0)
        dart.call(ch, "animate_track_speed", null)
        assertEquals(1.0, actions.field<Double>("speedFactor"), 0.0)
        // Only false turns following off; a value that is not a Boolean, like "x", turns it on.
        dart.call(ch, "animate_track_follow", false)
        assertFalse(actions.field<Boolean>("following"))
        dart.call(ch, "animateTrack:animate_track_follow", "x")
        assertTrue(actions.field<Boolean>("following"))

        // Timestamps are in seconds: the first point is 600 s before now and the second is now.
        val now = (System.currentTimeMillis() / 1000).toInt()
        val track = """{"image":"assets/map/default_avatar.png","points":[""" +
            """{"latitude":31.23,"longitude":121.47,"radius":1,"speed":1,"ts":${now - 600},"type":2,"lvts":0,"address":"A"},""" +
            """{"latitude":31.235,"longitude":121.475,"radius":1,"speed":1,"ts":$now,"type":2,"lvts":0,"address":"B"}]}"""
        // An empty point list still answers true but leaves no path points.
        assertEquals(true, dart.call(ch, "animate_track", """{"image":"x","points":[]}""").value)
        assertTrue(actions.field<List<*>>("pathPoints").isEmpty())
        assertEquals(true, dart.call(ch, "animateTrack:animate_track", track).value)
        assertTrue(actions.field<List<*>>("pathPoints").size > 1)
        // Calls startTrack directly with the fields the last animate_track set, which sends
        // onAnimateTrackStart with an empty string to Dart.
        actions.startTrack(actions.field("track"), actions.field("pathPoints"), actions.field<List<com.amap.api.maps.model.LatLng>>("pathPoints")[0])
        assertTrue(dart.invoked.contains("$ch event:onAnimateTrackStart: \"\""))
        val marker = actions.field<map.marker.AnimateTrackMarker>("trackMarker")
        assertEquals("10分钟前", marker.label)
        assertNotNull(marker.marker)
        // Cleaning sets both the track marker and the move overlay back to null.
        assertEquals(true, dart.call(ch, "clean_animate_track", null).value)
        assertNull(actions.field<Any?>("trackMarker"))
        assertNull(actions.field<Any?>("moveOverlay"))
    }
}
