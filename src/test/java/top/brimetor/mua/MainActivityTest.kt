/*
 * Starts the app through the Dart harness and checks what MainActivity sets up: the Application
 * class, the Flutter plugins on its engine, the foreground flag that pausing clears, and the
 * answers of the mmkv and uikit channels. Unknown methods on those channels, and a channel with no
 * handler at all, reach the harness as notImplemented.
 */
package top.brimetor.mua

import app.App
import app.flutter.FlutterBridgePlugin
import app.qq.NoopFlutterPlugin
import app.uikit.UikitPlugin
import flutter.plugin.EmptyFlutterPlugin
import mmkv.plugin.MmkvPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plugin.EnginePlugin
import testing.Dart

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun appStartsAndMainActivityRegistersItsPlugins() {
        val dart = Dart.start()
        assertTrue(dart.activity.application is App)
        val plugins = dart.activity.flutterEngine.plugins
        listOf(
            MmkvPlugin::class.java, UikitPlugin::class.java, EnginePlugin::class.java,
            EmptyFlutterPlugin::class.java, FlutterBridgePlugin::class.java, NoopFlutterPlugin::class.java
        ).forEach { assertTrue(it.simpleName, plugins.has(it)) }
        assertTrue(MainActivity.isInForeground())
        dart.controller.pause()
        assertFalse(MainActivity.isInForeground())
    }

    @Test
    fun mmkvFilesDirAndUikitVersionAnswer() {
        val dart = Dart.start()
        assertEquals(dart.activity.filesDir.absolutePath, dart.call("cf_base_mmkv", "filesDir", null).value)
        assertEquals("Android 15", dart.call("cf_uikit", "getPlatformVersion", null).value)
    }

    @Test
    fun unknownMethodAndChannelAreNotImplemented() {
        val dart = Dart.start()
        assertEquals("notImplemented", dart.call("cf_base_mmkv", "nope", null).kind)
        assertEquals("notImplemented", dart.call("cf_uikit", "nope", null).kind)
        // A channel nobody registered still gets a reply, so the harness reports notImplemented
        // rather than none.
        assertEquals("notImplemented", dart.call("no.such/channel", "x", null).kind)
    }
}
