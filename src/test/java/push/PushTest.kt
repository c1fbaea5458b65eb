/*
 * Drives the push routes and the push SDK's broadcasts through the Dart harness. Method calls go
 * to jpush/channel, or to the same handler under fplugin.base/channel, and their answers are read
 * from the harness's Reply. Broadcasts go explicitly to the app's own package, and the main looper
 * is idled so the receiver has run before the checks. Outcomes are read in three places:
 * DeviceInfo.cache, the events a test AnalysisProvider records, and the lines the harness logs for
 * native-to-Dart invocations.
 */
package push

import android.content.Intent
import app.App
import app.device2.DeviceInfo
import cn.jpush.android.api.JPushInterface
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.brimetor.base.analysis.AnalysisProvider
import top.brimetor.push.JGPushReceiver
import testing.Dart

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Test
    fun initAndSetAliasAnswerTheSdkCode() {
        val dart = Dart.start()
        assertEquals(true, dart.call("jpush/channel", "push:init", null).value)
        assertEquals(0, dart.call("jpush/channel", "push:set_alias", "user_42").value)
        assertEquals(6003, dart.call("jpush/channel", "push:set_alias", "no spaces").value)
        // The base channel's push: routes are the same handler, the activity as context.
        assertEquals(0, dart.call("fplugin.base/channel", "push:set_alias", "user_42").value)
    }

    @Test
    fun badAliasOrNoContextAnswersMinus666() {
        val dart = Dart.start()
        // A non-string alias (the Int 42) answers -666, the same code the handler gives when it
        // has no context.
        assertEquals(-666, dart.call("jpush/channel", "push:set_alias", 42).value)
        assertEquals("notImplemented", dart.call("jpush/channel", "push:nope", null).kind)
        // The base channel's route with no activity attached: no context.
        var answer: Any? = null
        // Calling the handler directly with null as its first argument models the base channel
        // with no activity attached. answer is read without idling, so the reply has to arrive
        // inside onMethodCall.
        PushHandler.onMethodCall(null, MethodCall("push:set_alias", "user_42"), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(code: String, message: String?, details: Any?) {}
            override fun notImplemented() {}
        })
        assertEquals(-666, answer)
    }

    @Test
    fun registrationIdReachesTheTokenStoreAndDart() {
        val dart = Dart.start()
        jpush(JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.EXTRA_REGISTRATION_ID to "reg-1")
        assertEquals("reg-1", DeviceInfo.cache["pushtoken"])
        // The harness logs each invocation as channel, method and the Json.write form of its
        // arguments, so a string argument appears quoted.
        assertTrue(dart.invoked.contains("jpush/channel onRegisterIdReceived: \"reg-1\""))
    }

    @Test
    fun arrivedAndOpenedMessagesReachAnalyticsAndDart() {
        val dart = Dart.start()
        val events = mutableListOf<String>()
        object : AnalysisProvider() {
            override fun getName() = "test"
            // Records each event as its name followed by the Kotlin map text of its params, e.g.
            // PushMessageArrived {mid=m1}.
            override fun reportEvent(app: App, name: String, params: Map<String, String>?) { events += "$name $params" }
            override fun reportException(app: App, exception: String) {}
            override fun grantPrivacy(app: App) {}
        }.applyPrivacy(App.getApp(), true)
        jpush(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_MSG_ID to "m1", JPushInterface.EXTRA_ALERT to "hi")
        jpush(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_MSG_ID to "m1")
        assertEquals(listOf("PushMessageArrived {mid=m1}", "PushMessageOpened {mid=m1}"), events)
        assertTrue(dart.invoked.any { it.startsWith("jpush/channel onNotificationArrived: ") && "\"notificationContent\":\"hi\"" in it })
        assertTrue(dart.invoked.any { it.startsWith("jpush/channel onNotificationOpened: ") && "\"msgId\":\"m1\"" in it })
    }

    @Test
    fun withTheListenerUnsetTheTokenIsStillSavedAndABlankOneIsNot() {
        val dart = Dart.start()
        // Tearing the activity down clears JGPushReceiver.pushListener, which the next line checks
        // before any broadcast is sent.
        dart.controller.pause().stop().destroy()
        assertEquals(null, JGPushReceiver.pushListener)
        val before = dart.invoked.size
        jpush(JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.EXTRA_REGISTRATION_ID to "reg-2")
        // A blank registration id must leave the stored reg-2 in place. Like the first broadcast,
        // it must add no Dart invocation while no listener is set.
        jpush(JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.EXTRA_REGISTRATION_ID to " ")
        assertEquals("reg-2", DeviceInfo.cache["pushtoken"])
        assertEquals(before, dart.invoked.size)
    }

    private fun jpush(action: String, vararg extras: Pair<String, String>) {
        val app = App.getApp()
        // setPackage makes the broadcast explicit to this app so its receiver gets it, and each
        // pair becomes a string extra. Idling afterwards runs the receiver before the caller
        // asserts.
        app.sendBroadcast(Intent(action).setPackage(app.packageName).apply { extras.forEach { putExtra(it.first, it.second) } })
        Dart.idle()
    }
}
