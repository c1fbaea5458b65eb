/*
 * Tests the device record pipeline. Records come from the Dart channel and from the network,
 * location and battery monitors. The DeviceRecordManager singleton stores them, uploads them in
 * batches and deletes them. @Before clears the singleton's instance field so each test's app
 * builds a new manager. Most tests swap in an uploader that notes batch sizes and answers a chosen
 * code, and records() reads stored records back as the descriptions of one event type.
 */
package devicerecord

import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import app.db.DeviceRecordManager
import app.db.RecordSwitch
import app.entity.RecordEntry
import app.event.EventType
import app.upload.RecordUploader
import app.upload.UploadCallback
import backend.BackendServer
import device.monitor.NetworkMonitor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import testing.Dart

@RunWith(RobolectricTestRunner::class)
class DeviceRecordTest {
    private val manager get() = DeviceRecordManager.getInstance()
    /**
     * isEnabled returns true, keeping the switch on in every test that passes it.
     */
    private val on = object : RecordSwitch {
        override fun isEnabled() = true
    }

    @Before
    fun newManager() {
        // a process-wide singleton: each test's app starts its own
        DeviceRecordManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Each stored entry's data is a JSON object with Type and Des; 1000 is the load limit, more
     * than any test stores.
     */
    private fun records(type: EventType) = manager.loadRecords(1000).map { JSONObject(it.data) }
        .filter { it.getInt("Type") == type.type }.map { it.getString("Des") }

    @Test
    fun reportedAndForcedRecordsAreUploadedThenDeleted() {
        BackendServer.start()
        BackendServer.reset()
        val dart = Dart.start()
        shadowOf(dart.activity.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87)
        assertEquals("Android 15", dart.call("cf_device_record", "getPlatformVersion", null).value)
        assertEquals(true, dart.call("cf_device_record", "report", """{"Type":5,"Des":"steps 100"}""").value)
        // Malformed JSON is answered as not implemented rather than false.
        assertEquals("notImplemented", dart.call("cf_device_record", "report", "not json").kind)
        assertEquals(true, dart.call("cf_device_record", "forceUploadNetworkState", null).value)
        assertEquals(true, dart.call("cf_device_record", "forceUploadBatteryState", null).value)
        Dart.waitFor(3500) // one upload at a time: the records saved meanwhile follow 2 s after it
        // Records can be split across several requests, so the set merges all bodies.
        val sent = BackendServer.received("/device/records").flatMap { r ->
            JSONArray(r.bodyText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        }.map { "${it.getInt("Type")} ${it.getString("Des")}" }.toSet()
        // A battery capacity of 87 is recorded as d:87:f, and the network record carries whatever
        // type NetworkMonitor reports.
        assertTrue(sent.toString(), sent.containsAll(listOf("5 steps 100", "1 ${NetworkMonitor.getNetworkType()}", "2 d:87:f")))
        assertEquals(listOf<RecordEntry>(), manager.loadRecords(100))
    }

    @Test
    fun uploadsInBatchesOf100KeepsRecordsOnErrorsAndDropsThemOn90001() {
        Dart.start()
        val batches = mutableListOf<Int>()
        var code = 500
        manager.setListeners(object : RecordUploader {
            override fun upload(callback: UploadCallback, list: List<RecordEntry>) {
                batches += list.size
                callback.onResult(code, "")
            }
        }, on)
        // Counts only this test's records, whose keys start with a number of at least 1000 before
        // the underscore.
        fun stored() = manager.loadRecords(1000).count { it.key.substringBefore("_").toInt() >= 1000 }
        manager.saveRecord(1000, "r")
        // Code 500 makes the upload retry three times at once, each time with the single record.
        assertEquals(listOf(1, 1, 1, 1), batches) // the first try and three retries
        (1001 until 1150).forEach { manager.saveRecord(it, "r") }
        assertEquals(150, stored())
        // Retries continue with each save, and no batch is larger than 100.
        assertEquals(100, batches.max())
        batches.clear()
        code = 200
        manager.saveRecord(1150, "r")
        Dart.waitFor(2500)
        // With code 200, the 151 stored records go out as 100 and then 51, the second batch about
        // 2 s after the first, and are deleted.
        assertEquals(listOf(100, 51), batches)
        assertEquals(0, stored())
        code = 90001
        // Code 90001 drops the record instead of keeping it for a retry.
        manager.saveRecord(1151, "r")
        assertEquals(0, stored())
    }

    @Test
    fun anUploadInFlightHoldsBackTheNext() {
        Dart.start()
        val batches = mutableListOf<Int>()
        manager.setListeners(object : RecordUploader {
            // The callback is never answered, so the first upload stays in flight.
            override fun upload(callback: UploadCallback, list: List<RecordEntry>) { batches += list.size }
        }, on)
        manager.saveRecord(2000, "a")
        manager.saveRecord(2001, "b")
        // While the first upload is unanswered, the second save starts no upload.
        assertEquals(listOf(1), batches)
    }

    @Test
    fun monitorsStoreARecordOnlyOnARealChange() {
        val dart = Dart.start()
        manager.setListeners(object : RecordUploader {
            override fun upload(callback: UploadCallback, list: List<RecordEntry>) {}
        }, on)
        val app = dart.activity.application
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The single network callback the monitor registered.
        val network = connectivity.networkCallbacks.single()
        fun networkChanged(caps: NetworkCapabilities) = ShadowNetwork.newInstance(1).let {
            connectivity.setNetworkCapabilities(it, caps)
            network.onCapabilitiesChanged(it, caps)
        }
        val wifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        val none = ShadowNetworkCapabilities.newInstance()
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home") })
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        val batteryLevel = shadowOf(app.getSystemService(BatteryManager::class.java))
        fun gps(on: Boolean) {
            location.setProviderEnabled(LocationManager.GPS_PROVIDER, on)
            location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
            app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
            Dart.idle()
        }
        fun battery(level: Int) {
            batteryLevel.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level)
            app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))
            Dart.idle()
        }
        location.setLocationEnabled(true)
        val before = records(EventType.NETWORK) // the state at start, unless an earlier test saw it
        // Of these three changes, only the first is expected to be stored.
        listOf(wifi, wifi, none).forEach { networkChanged(it) } // w[Home] closes the window after 3 s
        gps(true)
        gps(true)
        battery(87)
        battery(87)
        Dart.waitFor(3100) // each type's 3 s merge window ends
        // After the window, wifi is stored again even though the last recorded value was also
        // w[Home].
        networkChanged(wifi)
        gps(false)
        battery(40)
        assertEquals(before + listOf("w[Home]", "w[Home]"), records(EventType.NETWORK))
        assertEquals("w[Home]", NetworkMonitor.getNetworkType())
        // Losing the network sets the type to n.
        network.onLost(ShadowNetwork.newInstance(1))
        assertEquals("n", NetworkMonitor.getNetworkType())
        assertEquals(listOf("打开了系统定位"), records(EventType.GPS_ON))
        assertEquals(listOf("关闭了系统定位"), records(EventType.GPS_OFF))
        // Each pair of identical gps or battery calls gives one record, and each change after the
        // window gives one more.
        assertEquals(listOf("d:87:f", "d:40:f"), records(EventType.BATTERY))
    }
}
