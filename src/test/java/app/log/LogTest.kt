/*
 * Drives the log channel end to end under Robolectric. Messages sent through the Dart harness must
 * land in the xlog temp file and be echoed back to Dart. Mail must be refused until device and biz
 * ids are set, and uploads must reach the fake backend with those ids in the query. start() clears
 * the log singleton before the backend is reset and the activity that sets the singleton up again
 * is launched.
 */
package app.log

import android.content.Context
import android.content.Intent
import backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Dart
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogTest {
    private lateinit var dart: Dart

    @Before
    fun start() {
        // LogManager is a process-wide singleton: each test starts it afresh.
        LogManager.getInstance().apply { context = null; logWriter = null; bizId = null; deviceId = null }
        BackendServer.start()
        BackendServer.reset()
        dart = Dart.start()
    }

    private fun xlogDir() = File(dart.activity.getDir("xlog", Context.MODE_PRIVATE).path)

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), and rereads the file each time because the
     * logger writes it on its own; a missing file counts as empty. After the last try it returns
     * whatever is there, so a failing assertion prints the real content.
     */
    private fun waitForText(file: () -> File?, text: String): String {
        repeat(100) {
            val content = file()?.takeIf { it.exists() }?.readText() ?: ""
            if (content.contains(text)) return content
            Dart.waitFor(50)
        }
        return file()?.takeIf { it.exists() }?.readText() ?: ""
    }

    @Test
    fun cflogReachesTheFileAndDartThenUploadAndMailNeedTheIds() {
        // XLog is set up once per process, so the default logger's jobs share one test.
        dart.call("cf_base_log", "cflog", "hello file")
        dart.call("cf_base_log", "cflogWithLevel", hashMapOf("msg" to "careful", "level" to 950, "tag" to "t"))
        val text = waitForText({ File(xlogDir(), ".log.tmp") }, "careful")
        assertTrue(text, text.contains("hello file") && text.contains("t: careful"))
        // A plain cflog is passed on at level 800, and the level 950 given to cflogWithLevel comes
        // back as 900.
        assertEquals(
            listOf("cf_base_log logLevel: {\"level\":800,\"msg\":\"hello file\"}", "cf_base_log logLevel: {\"level\":900,\"msg\":\"careful\"}"),
            dart.invoked
        )
        // With no ids set, this upload is expected to send nothing, which the single() check
        // further down relies on.
        dart.call("cf_base_log", "uploadLog", hashMapOf<String, Any>())
        assertFalse(dart.call("cf_base_log", "sendWithMail", hashMapOf("toRecipients" to listOf("a@b.c"))).value as Boolean)
        assertTrue(dart.invoked.last().contains("not send email due to no biz or deviceId"))

        dart.call("cf_base_log", "setup_cflog", hashMapOf("deviceID" to "dev-9", "bizID" to "mua"))
        assertTrue(dart.call("cf_base_log", "sendWithMail", hashMapOf("toRecipients" to listOf("dev@x.y"))).value as Boolean)
        val chooser = shadowOf(dart.activity.application).nextStartedActivity
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf("dev@x.y"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertTrue(File(dart.activity.getExternalFilesDir(null), "logs.zip").length() > 0)

        dart.call("cf_base_log", "uploadLog", hashMapOf("uid" to "u7", "fromMQ" to true))
        // Waits up to about 5 s for the upload request to arrive.
        repeat(100) { if (BackendServer.received("/clog/upload").isEmpty()) Dart.waitFor(50) }
        val request = BackendServer.received("/clog/upload").single()
        assertEquals("deviceid=dev-9&biz=mua&uid=u7", request.query)
        assertTrue(request.bodyText().contains("careful"))
        // A file is deleted once it is uploaded.
        val uploaded = { xlogDir().listFiles { f -> f.name.endsWith(".log") }!!.isEmpty() }
        repeat(40) { if (!uploaded()) Dart.waitFor(50) }
        assertTrue(uploaded())

        // A fresh lock file means another upload runs: this one fails at once and sends nothing.
        dart.call("cf_base_log", "cflog", "later")
        waitForText({ File(xlogDir(), ".log.tmp") }, "later")
        File(xlogDir(), ".uploading").createNewFile()
        dart.call("cf_base_log", "uploadLog", hashMapOf<String, Any>())
        // A fixed wait, because a refused upload leaves nothing to poll for.
        Dart.waitFor(500)
        assertEquals(1, BackendServer.received("/clog/upload").size)
    }
}
