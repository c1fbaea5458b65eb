/*
 * Tests the log level thresholds, the external log setup and the size-based backup rule. Before
 * each test the LogManager singleton's context, writer and ids are cleared, so setup from an
 * earlier test does not carry over, and then a fresh harness starts.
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

/** The log rules beside the default logger (XLog is set up once per process, so it has its own class). */
@RunWith(RobolectricTestRunner::class)
class LogRulesTest {
    private lateinit var dart: Dart

    @Before
    fun start() {
        LogManager.getInstance().apply { context = null; logWriter = null; bizId = null; deviceId = null }
        dart = Dart.start()
    }

    @Test
    fun levelsFollowTheThresholds() {
        // 0 and 899 give INFO, 900 gives WARNING and 5000 gives ERROR.
        assertEquals(LogLevel.INFO, LogLevel.fromValue(0))
        assertEquals(LogLevel.INFO, LogLevel.fromValue(899))
        assertEquals(LogLevel.WARNING, LogLevel.fromValue(900))
        assertEquals(LogLevel.ERROR, LogLevel.fromValue(5000))
    }

    @Test
    fun setupExtSwitchesToNamedFilesAndTheBackupRuleHoldsBySize() {
        // Without namePrefix and logDir the setup answers false.
        assertFalse(dart.call("cf_base_log", "setup_cflog_ext", hashMapOf("cacheDir" to "x")).value as Boolean)
        val dir = File(dart.activity.filesDir, "logs")
        assertTrue(dart.call("cf_base_log", "setup_cflog_ext", hashMapOf("namePrefix" to "p", "logDir" to dir.path)).value as Boolean)
        dart.call("cf_base_log", "cflog", "named")
        LogManager.getInstance().logWriter.canUpload(listOf("a@b.c"), "b", "d")
        // Flushed and renamed to "<package>_<prefix>_<time>.xlog" for the upload or mail.
        val file = dir.listFiles()!!.single { it.name.startsWith("top.brimetor.mua_p_") }
        assertTrue(file.readText().contains("named"))
        // With 10 first and 1 MB for both other arguments, pick answers 1 MB.
        assertEquals(1024 * 1024L, FileLogger.pick(10L, 1024 * 1024L, 1024 * 1024L))
        // With a limit of 10, a 5-byte file is not backed up and an 11-byte file is; backup names
        // join the prefix, a date-time and .log, without the .tmp ending.
        val policy = SizeRetentionPolicy("pkg", 10)
        val small = File(dir, "s").apply { writeText("12345") }
        val big = File(dir, "b").apply { writeText("12345678901") }
        assertFalse(policy.shouldBackup(small))
        assertTrue(policy.shouldBackup(big))
        assertTrue(policy.getBackupFileName(".log.tmp", 1).matches(Regex("pkg-\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d:\\d\\d\\.log")))
    }
}
