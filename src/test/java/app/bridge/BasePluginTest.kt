/*
 * Tests the base channel, whose method names are routed by prefix, such as analysis:, manifest:,
 * permission:, app:, applink: and widgetkit:, to their handlers. Each test starts a fresh Dart
 * harness, optionally with a launch intent, and checks replies, started activities, broadcasts and
 * stored values. Tests that use the network start the local BackendServer and read what it
 * received. Background work is waited for by polling until a result shows. Privacy consent is the
 * gate that several tests turn on: analysis reports and the location client stay off until
 * agreePrivacy.
 */
package app.bridge

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.App
import app.device.DeviceInfoCache
import backend.BackendServer
import com.amap.api.location.AMapLocationClient
import com.tencent.mmkv.MMKV
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Dart

@RunWith(RobolectricTestRunner::class)
class BasePluginTest {
    private lateinit var dart: Dart

    /**
     * The launch intent becomes the activity's starting intent; the app-link test uses it to seed
     * initLink.
     */
    private fun start(launch: Intent? = null) {
        dart = Dart.start(launch)
    }

    private fun call(method: String, args: Any? = null) = dart.call("fplugin.base/channel", method, args)

    /**
     * Joins the bodies of all report requests the server received, so substring checks see every
     * one of them.
     */
    private fun reports() = BackendServer.received("/brimetor/report").joinToString { it.bodyText() }

    /** Lets time pass until the check holds, for at most five seconds (a busy machine). */
    private fun eventually(check: () -> Boolean) {
        // Returns without failing when time runs out, leaving the assertion that follows to report
        // the failure.
        repeat(50) { if (check()) return else Dart.waitFor(100) }
    }

    /**
     * In these tests the client's constructor fails before consent, so a successful construction
     * stands for consent given.
     */
    private fun amapLocationAllowed() = runCatching { AMapLocationClient(App.getApp()) }.isSuccess

    @Test
    fun privacyGateHoldsTheSdksUntilAgreement() {
        BackendServer.start()
        BackendServer.reset()
        start()
        assertEquals(false, call("isAgreePrivacy").value)
        // The event is accepted before consent but not reported: 600 ms later the server has no
        // open__ report, and after agreement it arrives with its page::home argument.
        assertEquals(true, call("analysis:event", mapOf("ev" to "open", "arg" to mapOf("page" to "home"))).value)
        Dart.waitFor(600)
        assertFalse(reports().contains("open__"))
        assertFalse(amapLocationAllowed())

        assertEquals(true, call("agreePrivacy").value)
        assertEquals(true, call("isAgreePrivacy").value)
        eventually { reports().contains("page::home") }
        assertTrue(reports(), reports().contains("open__") && reports().contains("page::home"))
        assertTrue(amapLocationAllowed())
    }

    @Test
    @Config(shadows = [XiaomiChannel::class])
    fun xiaomiChannelDropsAnAgreementWithoutTheCurrentPrivacyVersion() {
        start()
        // Writes the agreement flag straight into the config store, bypassing agreePrivacy.
        MMKV.mmkvWithID("app_config", MMKV.MULTI_PROCESS_MODE).encode("privacy_agree", true)
        app.AppConfig.checkPrivacyAgreement()
        assertEquals(false, call("isAgreePrivacy").value)
        call("agreePrivacy")
        app.AppConfig.checkPrivacyAgreement()
        assertEquals(true, call("isAgreePrivacy").value)
    }

    @Test
    fun analysisExceptionIsReportedAfterAgreement() {
        BackendServer.start()
        BackendServer.reset()
        start()
        call("agreePrivacy")
        assertEquals(true, call("analysis:exception", "boom").value)
        eventually { reports().contains("exception__") }
        // The reason is sent Base64 encoded; DEFAULT ends the text with a newline, which trim
        // removes before matching.
        val reason = android.util.Base64.encodeToString("boom".toByteArray(), android.util.Base64.DEFAULT)
        assertTrue(reports(), reports().contains("exception__") && reports().contains("reason::" + reason.trim()))
    }

    @Test
    fun manifestValuesComeBackAsDartTypes() {
        start()
        // Manifest values come back typed: applink as a map, debug as a Boolean, an absent key as
        // null.
        assertEquals(mapOf("schema" to "mua"), call("manifest:get", mapOf("key" to "applink")).value)
        assertEquals(true, call("manifest:get", mapOf("key" to "debug")).value)
        assertNull(call("manifest:get", mapOf("key" to "absent")).value)
    }

    @Test
    fun syncDeviceInfoStoresTheDeviceParams() {
        start()
        assertEquals(true, call("syncDeviceInfo").value)
        assertEquals("android", DeviceInfoCache.deviceInfo["os"])
        assertEquals(app.AppConfig.deviceId, DeviceInfoCache.deviceInfo["deviceid"])
        // With consent and the phone-state permission the IMEI is read.
        call("agreePrivacy")
        shadowOf(App.getApp()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
        shadowOf(App.getApp().getSystemService(android.telephony.TelephonyManager::class.java)).setImei("860000000000001")
        call("syncDeviceInfo")
        assertEquals("860000000000001", DeviceInfoCache.deviceInfo["imei"])
    }

    @Test
    fun oaidCertIsStoredAndABlankOneIgnored() {
        start()
        assertEquals(true, call("updateOAIDCert", "cert-1").value)
        // A blank cert still answers true but leaves the stored cert unchanged.
        assertEquals(true, call("updateOAIDCert", "  ").value)
        assertEquals("cert-1", app.AppConfig.getOaidCert())
    }

    @Test
    fun permissionRequestIsAnsweredWhenTheSettingsScreenReturns() {
        start()
        // The reply stays open (kind none) until the settings screen's result is delivered and the
        // looper idles; even with RESULT_OK the answer is false.
        val reply = call("permission:overlay:request")
        assertEquals("none", reply.kind)
        val screen = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.intent.action)
        shadowOf(dart.activity).receiveResult(screen.intent, Activity.RESULT_OK, null)
        Dart.idle()
        assertEquals(false, reply.value)
    }

    @Test
    fun autostartFallsBackToTheAppDetailsScreen() {
        start()
        // Answers true and opens the application details settings for this package.
        assertEquals(true, call("permission:autostart:open").value)
        val started = shadowOf(App.getApp()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:top.brimetor.mua", started.dataString)
    }

    @Test
    fun pathsPointIntoTheFilesDir() {
        start()
        val files = App.getApp().filesDir.absolutePath
        assertEquals(files, call("path:document").value)
        assertEquals("$files/shared", call("path:shared").value)
        // After the call, the shared directory exists under the files dir.
        assertTrue(java.io.File(files, "shared").isDirectory)
    }

    @Test
    fun downloadReportsProgressAndCompletionThenInstalls() {
        BackendServer.start()
        // 20000 bytes are served, so the progress counts can be checked exactly.
        BackendServer.put("/app-2.apk", ByteArray(20000) { it.toByte() })
        start()
        val events = dart.listen("app.upgrade/events", null)
        // Before any download finishes, install answers false.
        assertEquals(false, call("app:install").value)
        assertEquals(true, call("app:download", mapOf("url" to "http://127.0.0.1:18080/app-2.apk", "version" to "2")).value)
        // Events run s 0 at start, s 1 for progress with c bytes of t, and s 2 when done with the
        // file path in f; the last progress event shows all 20000 bytes.
        eventually { (events.lastOrNull() as? Map<*, *>)?.get("s") == 2 }
        @Suppress("UNCHECKED_CAST") val maps = events as List<Map<String, Any?>>
        assertEquals(0, maps.first()["s"])
        assertEquals(mapOf("s" to 1, "c" to 20000, "t" to 20000), maps[maps.size - 2])
        val apk = java.io.File(maps.last()["f"] as String)
        assertEquals(2, maps.last()["s"])
        assertEquals(20000L, apk.length())
        assertEquals(true, call("app:install").value)
        val install = shadowOf(App.getApp()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Install opens the file through a content URI whose file name carries the version.
        assertEquals("content://top.brimetor.mua.fileprovider/cache/upgrade/app_upgrade_2.apk", install.dataString)
    }

    @Test
    fun downloadErrorAndCancelAreEvents() {
        BackendServer.start()
        start()
        val events = dart.listen("app.upgrade/events", null)
        call("app:download", mapOf("url" to "http://127.0.0.1:18080/missing.apk", "version" to "3"))
        eventually { events.isNotEmpty() && events.last() != mapOf("s" to 0) }
        // A 404 ends with s -2 and the message HTTP 404; a download call without a url then
        // answers false.
        assertEquals(mapOf("s" to -2, "m" to "HTTP 404"), events.last())
        assertEquals(false, call("app:install").value)
        assertEquals(false, call("app:download", mapOf("version" to "3")).value)
        // A listening socket that never replies keeps the download waiting, so cancel arrives in
        // time; cancel sends s -1 right after the start event.
        ServerSocket(0).use { silent ->
            call("app:download", mapOf("url" to "http://127.0.0.1:${silent.localPort}/a.apk", "version" to "4"))
            eventually { events.lastOrNull() == mapOf("s" to 0) }
            assertEquals(true, call("app:cancel").value)
            Dart.waitFor(300)
        }
        assertEquals(listOf(mapOf("s" to 0), mapOf("s" to -1)), events.takeLast(2))
    }

    @Test
    fun appLinksFollowTheLaunchAndNewIntentsOfTheSchema() {
        // Launching with a schema link makes that link the initial one.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("mua://appwidget?from=time")))
        val events = dart.listen("app.link/events", null)
        assertEquals("mua://appwidget?from=time", call("applink:initLink").value)
        // a link of the schema opened in another app reaches MainActivity
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("mua://chat")).addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest routes a browsable link of the schema to the test's activity class.
        assertEquals(dart.activity.javaClass.name, dart.activity.packageManager.resolveActivity(link, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo.name)
        dart.controller.newIntent(link)
        // Only the schema link becomes an event and the latest link; the https one is ignored, and
        // initLink keeps the launch link.
        dart.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/x")))
        Dart.idle()
        assertEquals(listOf("mua://chat"), events)
        assertEquals("mua://chat", call("applink:latestLink").value)
        assertEquals("mua://appwidget?from=time", call("applink:initLink").value)

        // After a configuration change, a link is written back to the new activity's intent.
        val engine = dart.activity.flutterEngine!!
        val recreated = Robolectric.buildActivity(Activity::class.java).get()
        // Moves the engine to a new activity as in a configuration change; onNewIntent then writes
        // the link into that activity's intent.
        engine.detachFromActivityForConfigChanges()
        engine.attachToActivity(recreated, dart.activity.lifecycle)
        engine.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mua://me")))
        assertEquals("mua://me", recreated.intent.dataString)
    }

    @Test
    fun widgetKitStoresWidgetDataAndRefreshesTheProviders() {
        start()
        assertEquals(true, call("widgetkit:save", mapOf("key" to "MatchInfo", "value" to "{}")).value)
        // The data is stored in the widget.store MMKV under the given key.
        assertEquals("{}", MMKV.mmkvWithID("widget.store").decodeString("MatchInfo"))
        val provider = ComponentName(App.getApp(), "top.brimetor.mua.appwidget.Sample")
        shadowOf(AppWidgetManager.getInstance(App.getApp())).addInstalledProvider(AppWidgetProviderInfo().also { it.provider = provider })
        // Refresh answers the number of providers it reached, here the one installed, through an
        // explicit broadcast that carries the ui flag.
        assertEquals(1, call("widgetkit:refresh", mapOf("ui" to true)).value)
        val refresh = shadowOf(App.getApp()).broadcastIntents.last()
        assertEquals("brimetor.appwidget.refresh", refresh.action)
        assertEquals(provider, refresh.component)
        assertTrue(refresh.getBooleanExtra("ui", false))
    }

    @Test
    fun socialsAndPushRoutesReachTheirHandlers() {
        start()
        // Platform 0 reports as not installed, unknown platform 9 fails with its error code, and
        // push:set_alias with a plain number answers -666.
        assertEquals(false, call("socials:isInstall", mapOf("platform" to 0)).value)
        assertEquals("not found platform", call("socials:share", mapOf("platform" to 9)).code)
        assertEquals(-666, call("push:set_alias", 7).value)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        start()
        // Unknown names answer notImplemented, whether bare or under a known prefix.
        assertEquals("notImplemented", call("nope").kind)
        assertEquals("notImplemented", call("app:nope").kind)
        assertEquals("notImplemented", call("permission:nope").kind)
    }
}
