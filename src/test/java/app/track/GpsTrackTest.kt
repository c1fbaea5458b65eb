/*
 * Tests GPS tracking as one scenario on a single location client. It covers starting the track
 * service, valid and invalid fixes, and the retry alarms that restart locating. It also covers
 * battery broadcasts, the start throttle, and the limits that background state and time of day put
 * on waits. The @Before step marks privacy as agreed, grants location, stores a pairing with mode
 * 2, and resets static flags that would otherwise carry over. fix builds a location of a given
 * type with a fixed address, and validFix moves the latitude each call so no two valid fixes
 * repeat.
 */
package app.track

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.App
import app.AppConfig
import app.core.AuthStore
import backend.BackendServer
import com.amap.api.location.AMapLocation
import com.amap.api.maps.MapsInitializer
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Dart
import testing.Json
import top.brimetor.mua.track.GpsManager
import top.brimetor.mua.track.GpsTrackService
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class GpsTrackTest {
    private val app get() = App.getApp()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Raised by 0.01 after each valid fix, so consecutive valid fixes differ in position.
     */
    private var lat = 30.0

    /** The store AuthStore reads (the object keeps the one it opened first). */
    private val auth: MMKV get() = AuthStore::class.java.getDeclaredField("store").run { isAccessible = true; get(AuthStore) as MMKV }

    /**
     * Sets a private field by reflection; for a Kotlin object, the object itself is passed as obj.
     */
    private fun setStatic(obj: Any, name: String, value: Any) =
        obj.javaClass.getDeclaredField(name).run { isAccessible = true; set(obj, value) }

    @Before
    fun agreedPairedAndRealTime() {
        AppConfig.setPrivacyAgreed(true)
        MapsInitializer.updatePrivacyShow(app, true, true)
        MapsInitializer.updatePrivacyAgree(app, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // isMatch 1 with locationSet 2 is the only combination that gets a background alarm in the
        // loop further down.
        auth.encode("isMatch", 1)
        auth.encode("locationSet", 2)
        // Objects outlive a test under Robolectric: let this test start and register afresh.
        setStatic(GpsTrackLogic, "lastStartTime", 0L)
        setStatic(GpsTrackLogic, "receiverRegistered", false)
        setStatic(tracking.LocationReceiver, "registered", false)
    }

    private fun fix(type: Int) = AMapLocation("gps").apply {
        locationType = type; latitude = lat; longitude = 114.3; time = System.currentTimeMillis(); accuracy = 10f
        country = "中国"; province = "湖北省"; city = "武汉市"; district = "洪山区"; address = "珞喻路"
    }

    private fun validFix() = fix(1).also { lat += 0.01 }

    /** The action of the last GpsTrackService start since the last look (AMap starts its own service too). */
    private fun startedAction(): String? {
        var action: String? = null
        // Drains every queued start and keeps the action of the last one aimed at GpsTrackService.
        // It returns null when none was, which is how a dropped start is detected.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return action
            if (intent.component?.className == GpsTrackService::class.java.name) action = intent.action
        }
    }

    /**
     * Seconds from now to the next scheduled alarm, rounded to the nearest second by adding 500 ms
     * before the integer division: 4.6 s gives (4600 + 500) / 1000 = 5.
     */
    private fun alarmSeconds(): Long {
        val alarm = alarms.peekNextScheduledAlarm()!!
        return (alarm.triggerAtTime - System.currentTimeMillis() + 500) / 1000
    }

    /**
     * One test: the AMap client is made once per process, and its threads do not outlive a
     * Robolectric test, so each part below runs on the same client in turn.
     */
    @Test
    fun trackingJobsAndRules() {
        serviceStartsAndAValidFixIsStoredStreamedRecordedAndUploaded()
        invalidFixPlansTheAlarmWhoseBroadcastAndBatteryChangesRestartTracking()
        fixTypesRepeatsThrottleAndBackgroundRules()
        backgroundPlanWaitIsCappedByDayAndNight()
    }

    private fun serviceStartsAndAValidFixIsStoredStreamedRecordedAndUploaded() {
        BackendServer.start()
        val dart = Dart.start()
        // ProcessLifecycleOwner gets no activity events here (no androidx.startup): tell GpsManager.
        GpsManager.getInstance().onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_START)
        val events = dart.listen("mua/location", "me")
        // The ON_START above is read back as foreground state 1, and it starts the track service.
        assertEquals(1, GpsManager.getInstance().getForegroundState())
        assertEquals("mua.track.update", startedAction())
        // Starting the service with the intent it was asked to handle starts the location client.
        Robolectric.buildService(GpsTrackService::class.java, Intent("mua.track.update")).create().startCommand(0, 1)
        assertTrue(GpsTrackLogic.locationClient.isStarted)

        val fix = validFix()
        GpsTrackLogic.onLocationChanged(fix)
        Dart.idle()
        assertEquals(fix.latitude, GpsTrackLogic.cacheStore.decodeDouble("lat"), 0.0)
        assertEquals(114.3, GpsTrackLogic.cacheStore.decodeDouble("lon"), 0.0)
        val event = Json.parse(events.last() as String) as Map<*, *>
        assertEquals(fix.latitude, event["latitude"])
        assertEquals("洪山区", event["town"])

        var sent = BackendServer.received("/track/upload")
        // The upload happens off the test thread, so this polls for up to about 5 s.
        for (i in 0 until 100) if (sent.isEmpty()) { Dart.waitFor(50); sent = BackendServer.received("/track/upload") }
        val payload = Json.parse(sent.last().bodyText()) as Map<*, *>
        assertEquals(2, payload["LocateMode"])
        val point = (payload["Datas"] as List<*>).last() as Map<*, *>
        assertEquals(fix.latitude, point["Latitude"])
        // The address joins country, province, city and district with dashes, and loc_time is in
        // seconds.
        assertEquals("中国-湖北省-武汉市-洪山区", point["Address"])
        assertEquals(fix.time / 1000, (point["loc_time"] as Number).toLong())
    }

    private fun invalidFixPlansTheAlarmWhoseBroadcastAndBatteryChangesRestartTracking() {
        setStatic(GpsTrackLogic, "lastStartTime", 0L)
        GpsTrackLogic.startLocating()
        assertEquals("mua.track.update", startedAction())
        GpsTrackLogic.onLocationChanged(validFix())
        Dart.idle()

        // Type 4 is not among the valid types checked below, so a wake-up alarm is planned 5 s
        // ahead.
        GpsTrackLogic.onLocationChanged(fix(4))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(5, alarmSeconds())

        // Delivering the alarm's broadcast restarts locating.
        alarms.fireAlarm(alarm)
        Dart.idle()
        assertEquals("mua.track.update", startedAction())

        // The battery receiver passes a change on at most every 15 s (elapsed time).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 41)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        Dart.idle()
        assertEquals("mua.track.update", startedAction())
        // Charging at 41 of 100 is read back as true to 41, and the change restarts locating.
        assertEquals(true to 41, GpsTrackLogic.getBatteryStatus())
        // Only the stored charging flag is checked for this second change.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
        Dart.idle()
        assertEquals(false, TrackStatus::class.java.getDeclaredField("inCharge").run { isAccessible = true; get(TrackStatus) })
    }

    private fun fixTypesRepeatsThrottleAndBackgroundRules() {
        setStatic(GpsTrackLogic, "lastStartTime", 0L)
        // Of types 1 to 12, only 1, 5, 6, 7, 8 and 11 count as valid.
        assertEquals(listOf(1, 5, 6, 7, 8, 11), (1..12).filter { GpsTrackLogic.isValidLocation(fix(it)) })

        // The 3 s start throttle: a start right after another is dropped.
        GpsTrackLogic.startLocating()
        assertEquals("mua.track.update", startedAction())
        GpsTrackLogic.startLocating()
        assertNull(startedAction())
        // 3001 ms since the last start is just past the 3 s throttle.
        setStatic(GpsTrackLogic, "lastStartTime", System.currentTimeMillis() - 3001)
        GpsTrackLogic.startLocating()
        assertEquals("mua.track.update", startedAction())

        // Repeated cached fixes wait longer each time: 3 s + 2 s a repeat, at most 10 s.
        GpsTrackLogic.onLocationChanged(validFix())
        // Type 9 is the repeated cached fix, and repeat n waits 3 + 2n s: 5, 7, 9, then 11 capped
        // to 10.
        val waits = (1..5).map { GpsTrackLogic.onLocationChanged(fix(9)); alarmSeconds() }
        assertEquals(listOf(5L, 7L, 9L, 10L, 10L), waits)

        // In the background, locating needs a pairing and the real-time mode.
        GpsManager.getInstance().onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_STOP)
        // The plan (GPS off after 15 s, then the next alarm) is made only when locating started.
        for ((match, mode) in listOf(0 to 2, 1 to 1, 1 to 2)) {
            auth.encode("isMatch", match)
            auth.encode("locationSet", mode)
            setStatic(GpsTrackLogic, "lastStartTime", 0L)
            GpsTrackLogic.startLocating()
            // 16 s of looper time lets the 15 s GPS-off step run, and that step is what schedules
            // the alarm.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
            assertEquals("$match/$mode", match == 1 && mode == 2, alarms.peekNextScheduledAlarm() != null)
        }
    }

    private fun backgroundPlanWaitIsCappedByDayAndNight() {
        GpsManager.getInstance().onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_STOP)
        val zone = TimeZone.getDefault()
        try {
            // 5 s + 2 s for each of 3 repeats = 11 s: capped at 10 s by day, 40 s at night.
            for ((hour, expected) in listOf(12 to 10L, 3 to 11L)) {
                val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
                // Picks the GMT offset that makes the local hour equal hour. Example: for hour 12
                // at 5 UTC, (12 − 5 + 36) % 24 − 12 = 7, so GMT+7. The +36 keeps the remainder
                // non-negative, and the −12 keeps the offset in −12..+11.
                TimeZone.setDefault(TimeZone.getTimeZone("GMT" + "%+d".format((hour - utcHour + 36) % 24 - 12)))
                setStatic(GpsTrackLogic, "lastStartTime", 0L)
                GpsTrackLogic.startLocating()
                GpsTrackLogic.onLocationChanged(validFix())
                repeat(3) { GpsTrackLogic.onLocationChanged(fix(2)) }
                // 15 s of looper time runs the background GPS-off step, which plans the next
                // alarm.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
                assertEquals(expected, alarmSeconds())
            }
        } finally {
            // The default zone is shared by the whole process, so it is restored even when an
            // assertion fails.
            TimeZone.setDefault(zone)
        }
    }
}
