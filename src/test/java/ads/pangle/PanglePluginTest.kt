/*
 * Drives the Pangle ad plugin through the Dart test harness under Robolectric. Each test starts an
 * engine, calls init over the method channel, then asks for splash or reward ads and watches the
 * event channel. Ad loads finish on main-looper time, so every load is followed by idling the
 * looper for 200 ms. Events reach a listening list only when it was registered under the same
 * _event_token the call carries. A splash reply's viewToken ties the loaded ad to a platform view
 * that is built later under the pangle-ad-view type.
 */
package ads.pangle

import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Dart
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PanglePluginTest {
    private val ch = "fplugin/ads/pangle"
    private val ev = "fplugin/ads/pangle/event"

    /** Lets the stand-in's load time (100 ms of main-looper time) pass. */
    private fun loaded() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /**
     * Each test starts here, so a failing init stops the test before any of its own calls run.
     */
    private fun started() = Dart.start().also {
        assertEquals(true, it.call(ch, "init", mapOf("appId" to "5001121", "appName" to "mua")).value)
    }

    /**
     * Idles the looper before returning, so the reply and its events are already in when the
     * caller reads them; tests pass x1 as the posId whose load fails.
     */
    private fun reward(dart: Dart, token: String, posId: String = "945566511") =
        dart.call(ch, "reward", mapOf("_event_token" to token, "posId" to posId, "tag" to "coins")).also { loaded() }

    /**
     * Casts each event to a map, so a non-map event makes the helper throw.
     */
    private fun types(events: List<Any?>) = events.map { (it as Map<*, *>)["type"] }

    @Test
    fun initAndSupportAnswerTrue() {
        val dart = started()
        assertEquals(true, dart.call(ch, "support", null).value)
    }

    @Test
    fun splashAnswersTheViewTokenWhoseViewShowsTheAdAndSendsItsEvents() {
        val dart = started()
        val events = dart.listen(ev, "s1")
        val reply = dart.call(ch, "splash", mapOf("tag" to "open", "posId" to "887382473", "acceptWidth" to 360.0))
        loaded()
        val value = reply.value as Map<*, *>
        assertEquals(true, value["success"])
        assertEquals("Pangle", value["platform"])
        val token = value["viewToken"] as String
        val params = mapOf("viewToken" to token, "_event_token" to "s1")

        val view = dart.view("pangle-ad-view", 1, params)
        assertTrue(view is SplashPlatformView)
        // Building the view sends two events: first type 2 with event 0, then a map that holds
        // only event 2.
        assertEquals(listOf(mapOf("type" to 2, "event" to 0), mapOf("event" to 2)), events)
        view.view.performClick()
        assertEquals(mapOf("type" to 2, "event" to 1), events.last())
        // Disposing the view gives the token up.
        view.dispose()
        // Once disposed, the token no longer finds its splash, so a view built with the same
        // params is the plain AdPlatformView.
        assertTrue(dart.view("pangle-ad-view", 2, params) is AdPlatformView)
    }

    @Test
    fun rewardSendsItsEventsInOrderAndAnswersTrueAtTheReward() {
        val dart = started()
        val lines = mutableListOf<String>()
        dart.printTo { lines += it }
        val events = dart.listen(ev, "r1")
        val reply = reward(dart, "r1")
        assertEquals(true, reply.value)
        // The fifth event, of type 5, carries reward=true.
        assertEquals(listOf(0, 6, 1, 3, 5, 7), types(events))
        assertEquals(true, (events[4] as Map<*, *>)["reward"])
        // The printed channel log places the reply right after the type 5 event and right before
        // the type 7 one, so the call answers at the reward and not at the end.
        val answered = lines.indexOfFirst { it.startsWith("<< reply $ch reward") }
        assertTrue(lines[answered - 1].contains("\"type\":5"))
        assertTrue(lines[answered + 1].contains("\"type\":7"))
    }

    @Test
    fun aFailedLoadAnswersTheError() {
        val dart = started()
        val splash = dart.call(ch, "splash", mapOf("tag" to "open", "posId" to "x1"))
        loaded()
        assertEquals(false, (splash.value as Map<*, *>)["success"])
        assertEquals("unknown code id: x1", (splash.value as Map<*, *>)["message"])

        val events = dart.listen(ev, "f1")
        // For reward, a failed load answers false and sends one type -1 event whose msg holds the
        // same text as the splash's message.
        assertEquals(false, reward(dart, "f1", "x1").value)
        assertEquals(listOf(-1), types(events))
        assertEquals("unknown code id: x1", (events[0] as Map<*, *>)["msg"])
    }

    @Test
    fun eventsGoOnlyToTheSinkOfTheirToken() {
        val dart = started()
        val a = dart.listen(ev, "a")
        // Events under a token with no sink are dropped; the call still answers.
        assertEquals(true, reward(dart, "b").value)
        assertTrue(a.isEmpty())
        reward(dart, "a")
        // Six events: the whole reward sequence, once the token has a sink.
        assertEquals(6, a.size)
    }

    @Test
    fun aSplashThatOutlastsItsTimeoutAnswersTheTimeout() {
        val dart = started()
        // A timeout of 50 is shorter than the 100 ms load, so the reply is the failure map with
        // the timeout message instead of the ad.
        val reply = dart.call(ch, "splash", mapOf("tag" to "open", "posId" to "887382473", "timeout" to 50))
        loaded()
        assertEquals(mapOf("success" to false, "platform" to "Pangle", "tag" to "open", "message" to "超时"), reply.value)
    }

    @Test
    fun anUnknownViewTokenGivesTheEmptyView() {
        val dart = started()
        val events = dart.listen(ev, "e1")
        // An unknown token and null params both give an AdPlatformView that wraps a bare View, and
        // neither sends an event.
        for (params in listOf(mapOf("viewToken" to "nope", "_event_token" to "e1"), null)) {
            val view = dart.view("pangle-ad-view", 3, params)
            assertTrue(view is AdPlatformView)
            assertNotNull(view.view)
            assertEquals(View::class.java, view.view!!.javaClass)
        }
        assertFalse(events.any())
    }
}
