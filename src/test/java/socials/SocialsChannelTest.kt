/*
 * Exercises the socials: routes of fplugin.base/channel for integer platforms on a Robolectric
 * MainActivity. Each call passes its platform in the argument map, then lets 200 ms of real and
 * looper time pass for background work. Routes that open another app reply later: their Reply
 * stays "none" until result() feeds the matching request code to the engine's onActivityResult,
 * which also reports whether a listener consumed it. The qq package is faked in the shadow package
 * manager, and started activities are read back from the activity's shadow.
 */
package socials

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Dart

/** The socials:* routes of fplugin.base/channel (BasePlugin), its activity results and resumes. */
@RunWith(RobolectricTestRunner::class)
class SocialsChannelTest {
    private val channel = "fplugin.base/channel"
    private val qq = "com.tencent.mobileqq"

    private fun start(): Dart {
        val dart = Dart.start()
        // Every test begins with agreePrivacy already sent on the base channel; its reply is not
        // checked.
        dart.call(channel, "agreePrivacy", null)
        return dart
    }

    private fun Dart.socials(method: String, platform: Int?, args: Map<String, Any?> = mapOf()): Dart.Reply {
        // A null platform leaves the platform key out entirely, which is how the missing-platform
        // case is sent.
        val reply = call(channel, method, if (platform == null) args else args + ("platform" to platform))
        // Waiting instead of only idling gives replies produced on background threads time to
        // land.
        Dart.waitFor(200)
        return reply
    }

    private fun Dart.result(requestCode: Int, resultCode: Int, data: Intent? = null): Boolean {
        // True only when some registered activity-result listener consumed this request code.
        val consumed = activity.flutterEngine.onActivityResult(requestCode, resultCode, data)
        Dart.idle()
        return consumed
    }

    /**
     * Installing only a PackageInfo makes the package visible; launcher = true also adds a
     * MAIN/LAUNCHER activity to it.
     */
    private fun Dart.installQq(launcher: Boolean = false) {
        val pm = shadowOf(activity.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = qq })
        if (launcher) {
            val main = ComponentName(qq, "$qq.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    private fun Dart.Reply.map() = value as Map<*, *>

    private fun qqResponse(json: String) = Intent().putExtra("response", json)

    @Test
    fun authReachesEachProvider() {
        val dart = start()
        // Platform 1 fails at once with -3 before the qq package is installed. After installQq,
        // platform 2 instead waits for an activity result.
        assertEquals(-3, dart.socials("socials:auth", 1).map()["errCode"])
        dart.installQq()
        assertEquals(
            mapOf("success" to false, "errCode" to -3, "code" to "", "accessToken" to "", "openId" to "", "unionId" to "", "msg" to "授权失败"),
            dart.socials("socials:auth", 0).value
        )
        assertEquals(-3, dart.socials("socials:auth", 3).map()["errCode"])
        assertEquals(-1, dart.socials("socials:auth", 4).map()["errCode"])

        val reply = dart.socials("socials:auth", 2)
        // No reply yet: the auth for platform 2 is pending on request code 11101 until the result
        // below arrives.
        assertEquals("none", reply.kind)
        val sent = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(11101, sent.requestCode)
        assertEquals(qq, sent.intent.`package`)
        // The response extra's openid and access_token come back as openId and accessToken, with
        // success true.
        assertTrue(dart.result(11101, Activity.RESULT_OK, qqResponse("""{"openid":"o1","access_token":"t1","expires_in":"7776000"}""")))
        assertEquals(true, reply.map()["success"])
        assertEquals("o1", reply.map()["openId"])
        assertEquals("t1", reply.map()["accessToken"])
    }

    @Test
    fun payNeverAnswersPaid() {
        val dart = start()
        val wechatPay = """{"appid":"wx1","prepayid":"p","noncestr":"n","package":"Sign=WXPay","partnerid":"1","timestamp":"1","sign":"s"}"""
        // Platform 0 answers -3 even though the payString carries every field shown, with status
        // and data null.
        assertEquals(mapOf("success" to false, "errCode" to -3, "msg" to "参数不完整", "status" to null, "data" to null),
            dart.socials("socials:pay", 0, mapOf("payString" to wechatPay)).value)
        assertEquals(-1, dart.socials("socials:pay", 1, mapOf("payString" to "x")).map()["errCode"])
        val alipay = dart.socials("socials:pay", 4, mapOf("payString" to "app_id=1&biz_content={}&sign=s"))
        // Two seconds of real time let the SDK's own answer come back from its thread.
        Dart.waitFor(2000)
        // The Alipay SDK answers itself (resultStatus), never 9000 paid.
        assertEquals(false, alipay.map()["success"])
        assertTrue(alipay.map()["status"] != null && alipay.map()["status"] != "9000")
    }

    @Test
    fun shareReachesEachProvider() {
        val dart = start()
        val link = mapOf("data" to mapOf("type" to 2, "url" to "https://a.example", "targetUrl" to "https://a.example", "summary" to "s"))
        assertEquals(mapOf("success" to false, "errorCode" to -3, "msg" to "分享失败"), dart.socials("socials:share", 0, link).value)
        assertEquals(-3, dart.socials("socials:share", 3, link).map()["errorCode"])
        assertEquals(-1, dart.socials("socials:share", 4, link).map()["errorCode"])
        // Without a data map, platform 1 answers -3 with a different message, even before the qq
        // package is installed.
        assertEquals(mapOf("success" to false, "errorCode" to -3, "msg" to "参数不完整"), dart.socials("socials:share", 1).value)

        dart.installQq()
        val toQq = dart.socials("socials:share", 1, link)
        val sent = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(10103, sent.requestCode)
        // The link (type 2) sent to platform 1 goes out with cflag 2 and req_type 1 on request
        // code 10103.
        assertEquals(2, sent.intent.getIntExtra("cflag", 0))
        assertEquals(1, sent.intent.getIntExtra("req_type", 0))
        // A blank title falls back to the app's name.
        assertEquals(dart.activity.applicationInfo.loadLabel(dart.activity.packageManager), sent.intent.getStringExtra("title"))
        assertTrue(dart.result(10103, Activity.RESULT_OK))
        assertEquals(mapOf("success" to true, "errorCode" to 0, "msg" to "分享成功"), toQq.value)

        // QZone keeps its own platform at the shared QQ provider.
        dart.socials("socials:share", 2, mapOf("data" to mapOf("type" to 1, "picture" to "https://a.example/p.png")))
        val zone = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(10104, zone.requestCode)
        // For platform 2, an image share (type 1) uses request code 10104 and cflag 1, and passes
        // the picture as imageUrl.
        assertEquals(1, zone.intent.getIntExtra("cflag", 0))
        assertEquals("https://a.example/p.png", zone.intent.getStringExtra("imageUrl"))
    }

    @Test
    fun appChecks() {
        val dart = start()
        assertEquals(false, dart.socials("socials:isInstall", 0).value)
        assertEquals(false, dart.socials("socials:isInstall", 1).value)
        // Before installQq, platforms 0 and 1 report not installed while platform 4 reports
        // installed, yet pullApp answers false for all three.
        assertEquals(true, dart.socials("socials:isInstall", 4).value)
        assertEquals(false, dart.socials("socials:pullApp", 0).value)
        assertEquals(false, dart.socials("socials:pullApp", 1).value)
        assertEquals(false, dart.socials("socials:pullApp", 4).value)
        dart.installQq(launcher = true)
        assertEquals(true, dart.socials("socials:isInstall", 2).value)
        // pullApp for platform 1 answers true here, with the package installed together with a
        // launcher activity.
        assertEquals(true, dart.socials("socials:pullApp", 1).value)
        // WeChat calls its entry at <package>.wxapi.WXEntryActivity.
        val entry = dart.activity.packageManager.getActivityInfo(ComponentName(dart.activity, "top.brimetor.mua.wxapi.WXEntryActivity"), 0)
        assertEquals("top.brimetor.third.wechat.WXEntryActivity", entry.targetActivity)
    }

    @Test
    fun joinGroupAndStartChatOpenQq() {
        val dart = start()
        assertEquals(true, dart.socials("socials:joinGroup", 1, mapOf("joinStr" to "k1")).value)
        val join = shadowOf(dart.activity).nextStartedActivity.dataString!!
        // The join link ends with the URL-encoded form of &k=k1, the joinStr nested inside the url
        // parameter.
        assertTrue(join, join.startsWith("mqqopensdkapi://bizAgent/qm/qr?url=") && join.endsWith("%26k%3Dk1"))
        assertEquals(true, dart.socials("socials:startChat", 2, mapOf("chatStr" to "123")).value)
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=123", shadowOf(dart.activity).nextStartedActivity.dataString)
        assertEquals(false, dart.socials("socials:joinGroup", 0, mapOf("joinStr" to "k1")).value)
        assertEquals(false, dart.socials("socials:startChat", 4, mapOf("chatStr" to "123")).value)
    }

    @Test
    fun missingOrUnknownPlatformIsAnError() {
        val dart = start()
        listOf(null, -1, 5).forEach {
            val reply = dart.socials("socials:auth", it)
            assertEquals("error", reply.kind)
            assertEquals("not found platform", reply.code)
        }
        // The platform is checked before the method name. Platform 9 with an unknown method is an
        // error, while platform 0 with the same method is notImplemented.
        assertEquals("error", dart.socials("socials:nope", 9).kind)
        assertEquals("notImplemented", dart.socials("socials:nope", 0).kind)
    }

    @Test
    fun activityResultCodesReachTheirListenerOnce() {
        val dart = start()
        dart.installQq()
        val login = dart.socials("socials:auth", 1)
        // With only the platform 1 login pending on 10102, a result for 10103 or for an unknown
        // code is not consumed.
        assertFalse(dart.result(10103, Activity.RESULT_OK))
        assertFalse(dart.result(12345, Activity.RESULT_OK))
        assertTrue(dart.result(10102, Activity.RESULT_CANCELED))
        assertEquals(mapOf(-2 to "授权取消"), mapOf(login.map()["errCode"] to login.map()["msg"]))
        // Nothing is waiting on 11101 once the login has been answered, so this result is not
        // consumed either.
        assertFalse(dart.result(11101, Activity.RESULT_OK))

        val share = dart.socials("socials:share", 2, mapOf("data" to mapOf("type" to 0, "summary" to "s")))
        assertFalse(dart.result(11101, Activity.RESULT_OK))
        // A result code that is neither OK nor CANCELED (7) still consumes the pending share and
        // answers -3. A second 10104 then finds no listener.
        assertTrue(dart.result(10104, 7))
        assertEquals(-3, share.map()["errorCode"])
        assertFalse(dart.result(10104, Activity.RESULT_OK))
    }

    @Test
    fun releaseCancelsPendingCallbacks() {
        val dart = start()
        dart.installQq()
        val login = dart.socials("socials:auth", 1)
        val share = dart.socials("socials:share", 1, mapOf("data" to mapOf("type" to 2, "title" to "t")))
        assertEquals("none", login.kind)
        // The plugin's activity resuming releases the providers.
        dart.controller.pause().resume()
        Dart.idle()
        // The release answers both pending replies with -2, and results arriving afterwards are no
        // longer consumed.
        assertEquals(-2, login.map()["errCode"])
        assertEquals(mapOf("success" to false, "errorCode" to -2, "msg" to "分享取消"), share.value)
        assertFalse(dart.result(11101, Activity.RESULT_OK))
        assertFalse(dart.result(10103, Activity.RESULT_OK))
    }
}
