/*
 * Tests the device-info, app-icon and launch-report channels. A syncDeviceInfo reply can arrive
 * later on the main thread, so answer polls the reply every 50 ms, for up to 3 s, until its kind
 * is no longer none. DeviceInfo.cache is shared across calls, which lets the second sync show what
 * it keeps from the first.
 */
package app.device2

import android.content.pm.PackageManager
import app.App
import appicon.AppIconManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Dart

@RunWith(RobolectricTestRunner::class)
class DevicePluginsTest {

    private fun sync(dart: Dart, args: Map<String, Any>) = answer(dart.call("cf_base_deviceinfo", "syncDeviceInfo", args))

    /**
     * After 3 s the reply is returned as it stands, even if still unanswered, and the caller's
     * assertion fails.
     */
    private fun answer(reply: Dart.Reply): Dart.Reply {
        var waited = 0
        while (reply.kind == "none" && waited < 3000) {
            Dart.waitFor(50)
            waited += 50
        }
        return reply
    }

    @Test
    fun syncDeviceInfoFillsTheStoreAndMigratesOnlyAValidId() {
        val dart = Dart.start()
        assertEquals("Android 15", dart.call("cf_base_deviceinfo", "getPlatformVersion", null).value)
        // The old id is trimmed before use, and the given channel becomes the from value.
        assertEquals(true, sync(dart, mapOf("oldDeviceId" to " abc123 ", "defaultChannel" to "official")).value)
        val c = DeviceInfo.cache
        assertEquals("abc123", c["deviceid"])
        assertEquals("official", c["from"])
        assertEquals("android", c["os"])
        assertEquals("1.0.0", c["appv"])
        // Screen width and height only have to be positive.
        assertEquals(listOf(true, true), listOf(c["sw"] as Int > 0, c["sh"] as Int > 0))
        for (key in listOf("brand", "model", "locale", "account_country_code", "aid")) assertTrue(key, c.containsKey(key))
        // an id of only zeros and dashes is no id; without a channel the channel is "unknown"
        assertEquals(true, sync(dart, mapOf("oldDeviceId" to "0000-0000")).value)
        assertEquals("abc123", c["deviceid"])
        assertEquals("unknown", c["from"])
        assertEquals("unknown", DeviceInfo.getChannelName())
        // arguments that are no map fail the sync, and the false comes back on the main thread
        assertEquals(false, answer(dart.call("cf_base_deviceinfo", "syncDeviceInfo", "official")).value)
    }

    @Test
    fun syncStopsWaitingForTheOaidAfterItsTimeLimit() {
        val dart = Dart.start()
        // the OAID SDK stand-in answers only after its 5 s global timeout; the sync waits 500 ms
        val reply = dart.call("cf_base_deviceinfo", "syncDeviceInfo", mapOf("oaidCert" to "CERT"))
        // Right after the call the reply is still open; within the 3 s wait it answers true, and
        // the cache has no oaid key.
        assertEquals("none", reply.kind)
        assertEquals(true, answer(reply).value)
        assertFalse(DeviceInfo.cache.containsKey("oaid"))
    }

    @Test
    fun changeAppiconLeavesExactlyOneIconEnabled() {
        val dart = Dart.start()
        val pm = dart.activity.packageManager
        val icons = AppIconManager.getIconComponents(App.getApp(), "top.brimetor.mua")
        // Short class names of the icon components the package manager reports as enabled.
        fun enabled() = icons.filter { pm.getComponentEnabledSetting(it) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED }.map { it.shortClassName }
        assertEquals(0, dart.call("cffluter/appicon", "getAppIconId", null).value)
        // Id 3 leaves .icon3 as the only enabled component; id 0 leaves only .MainActivity
        // enabled.
        assertEquals(true, dart.call("cffluter/appicon", "changeAppicon", mapOf("id" to 3)).value)
        assertEquals(3, dart.call("cffluter/appicon", "getAppIconId", null).value)
        assertEquals(listOf(".icon3"), enabled())
        assertEquals("top.brimetor.mua.icon3", AppIconManager.getActiveActivityName())
        assertEquals(true, dart.call("cffluter/appicon", "changeAppicon", mapOf("id" to 0)).value)
        assertEquals(0, dart.call("cffluter/appicon", "getAppIconId", null).value)
        assertEquals(listOf(".MainActivity"), enabled())
    }

    @Test
    fun garrevexReportsTheLaunch() {
        val dart = Dart.start()
        assertEquals("Android 15", dart.call("cf_as_garrevex_platform", "getPlatformVersion", null).value)
        // report answers an empty string.
        assertEquals("", dart.call("cf_as_garrevex_platform", "report", null).value)
    }
}
