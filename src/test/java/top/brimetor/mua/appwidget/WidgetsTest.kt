/*
 * Runs the home-screen widgets as a Robolectric device does. Each test stores JSON under MatchInfo
 * or DynamicInfo in StoreHolder.mmkv, or serves it from BackendServer, then places widgets on the
 * shadow AppWidgetManager and drives them with refresh or enable/disable broadcasts. Results are
 * read three ways: the bitmap drawn into a placed widget's ImageView, the View a provider's
 * createView builds from its getData, and the workers' WorkInfo or direct Result. Native graphics
 * mode gives the drawn bitmaps real pixels, so colours and sizes can be compared. setUp clears the
 * store before every test.
 */
package top.brimetor.mua.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.widget.AppWidgetBase
import backend.BackendServer
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import mmkv.store.StoreHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.Dart
import top.brimetor.mua.R
import top.brimetor.mua.appwidget.distance.DistanceAppWidgetProvider
import top.brimetor.mua.appwidget.dynamic.MuaDynamicAppWidgetProvider
import top.brimetor.mua.appwidget.dynamic.MuaDynamicBigAppWidgetProvider
import top.brimetor.mua.appwidget.time.LoveTimeAppWidgetProvider
import top.brimetor.mua.appwidget.worker.MatchInfoWorker
import top.brimetor.mua.appwidget.worker.MuaDynamicWorker
import top.brimetor.mua.gateway.models.MuaRecordResponse
import java.io.ByteArrayOutputStream

/** The widgets as Android runs them: placed, updated by broadcasts, fed by their WorkManager workers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    // the placeholder colours of the layouts and drawables
    private val distanceBackground = 0xFFE3F2FD.toInt()
    private val loveTimeBackground = 0xFFFCE4EC.toInt()
    private val muaDefault = 0xFFF8BBD0.toInt()
    private val mua = 0xFFE91E63.toInt()
    private val appLogoGray = 0xFF9E9E9E.toInt()
    private val appLogo = 0xFFC62828.toInt()
    private val beiguang = 0xFFFFB300.toInt()

    @Before
    fun setUp() {
        // Clearing the store matters because each provider falls back to its placeholder or
        // default layout when its key is missing.
        BackendServer.start()
        BackendServer.reset()
        StoreHolder.mmkv.clearAll()
    }

    /**
     * A null lat or lng is written as JSON null: matchInfo(null, null) yields
     * "Lat":null,"Lng":null, the partner-without-location case.
     */
    private fun matchInfo(lat: Double?, lng: Double?, time: Int = 520) =
        """{"NickName":"she","Lat":$lat,"Lng":$lng,"Time":$time}"""

    /**
     * button = null writes "Button":null instead of a quoted string, and the default img is an
     * empty string, the no-image case.
     */
    private fun record(id: Int, type: Int, img: String = "", button: String? = "回答", appV: Int = 0) =
        """{"code":200,"data":{"ID":$id,"MuaType":$type,"Img":"$img","Question":"今天吃什么?",""" +
                """"Button":${button?.let { "\"$it\"" }},"AppV":$appV}}"""

    private fun place(provider: Class<out AppWidgetProvider>, id: Int) =
        widgets.bindAppWidgetId(id, ComponentName(app, provider))

    private fun broadcast(provider: Class<out AppWidgetProvider>, action: String) {
        app.sendBroadcast(Intent(action).setComponent(ComponentName(app, provider)))
        Dart.idle()
    }

    /** The refresh broadcast that re-draws the placed widgets of the provider. */
    private fun refresh(provider: Class<out AppWidgetBase<*>>) {
        AppWidgetBase.sendRefresh(app, provider, true)
        Dart.idle()
    }

    private fun until(what: String, check: () -> Boolean) {
        // Polls up to 600 times, 50 ms apart, about 30 s of waited time, before failing with the
        // label.
        repeat(600) { if (check()) return; Dart.waitFor(50) }
        fail("timed out waiting for $what")
    }

    /** The bitmap the provider drew into the placed widget. */
    private fun bitmapOf(id: Int): Bitmap {
        // Polls until a BitmapDrawable is present, since drawing can finish after the refresh call
        // returns.
        until("widget $id") { widgets.getViewFor(id)?.findViewById<ImageView>(R.id.image)?.drawable is BitmapDrawable }
        return (widgets.getViewFor(id).findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap
    }

    private fun clickUri(id: Int): String? {
        // The click fires the widget's pending intent, and the started activity is read from the
        // application's shadow.
        widgets.getViewFor(id).findViewById<ImageView>(R.id.image).performClick()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString
    }

    /**
     * Builds the view straight from the provider's stored data, with no placement or broadcast;
     * runBlocking runs the suspending calls on the test thread.
     */
    private fun <T> viewOf(provider: AppWidgetBase<T>): View = runBlocking { provider.createView(app, provider.getData()) }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.imageColor() = (findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap.getPixel(1, 1)

    /**
     * setRunAttemptCount lets a single run act as a later retry, which is how the attempt limit is
     * tested.
     */
    private fun <W : ListenableWorker> runWorker(worker: Class<W>, attempt: Int = 0): ListenableWorker.Result =
        TestListenableWorkerBuilder.from(app, worker).setRunAttemptCount(attempt).build().startWork().get()

    /**
     * Work is looked up as unique work named by the worker's full class name.
     */
    private fun work(worker: Class<out ListenableWorker>) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(worker.name).get()

    @Test
    fun distanceWidgetShowsTheDistanceToThePartner() {
        StoreHolder.mmkv.encode("MatchInfo", matchInfo(31.23, 121.48))
        MMKV.mmkvWithID("device.location", MMKV.MULTI_PROCESS_MODE).run { encode("lat", 31.25); encode("lon", 121.50) }
        place(DistanceAppWidgetProvider::class.java, 1)
        refresh(DistanceAppWidgetProvider::class.java)
        val bitmap = bitmapOf(1)
        assertEquals(150, bitmap.width)
        assertEquals(distanceBackground, bitmap.getPixel(75, 10))
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0))) // rounded corners
        assertEquals("mua://appwidget?from=distance", clickUri(1))
        val view = viewOf(DistanceAppWidgetProvider())
        // Points 0.02° apart in both latitude and longitude come out as 2 with unit KM.
        assertEquals("2" to "KM", view.text(R.id.distance) to view.text(R.id.unit))
        assertEquals(View.VISIBLE, view.findViewWithTag<View>("sy").visibility)
    }

    @Test
    fun distanceUnitsAndMissingLocations() {
        val provider = DistanceAppWidgetProvider()
        assertNull("nothing stored: placeholder", viewOf(provider).findViewById(R.id.distance))
        // 1000 m and less stay in metres
        val location = MMKV.mmkvWithID("device.location", MMKV.MULTI_PROCESS_MODE)
        location.encode("lat", 31.2345); location.encode("lon", 121.48)
        StoreHolder.mmkv.encode("MatchInfo", matchInfo(31.23, 121.48))
        var view = viewOf(provider)
        assertEquals("M", view.text(R.id.unit))
        // 0.0045° of latitude is roughly 500 m, hence the 450..550 range.
        assertTrue(view.text(R.id.distance).toInt() in 450..550)
        // the partner has no location
        StoreHolder.mmkv.encode("MatchInfo", matchInfo(null, null))
        view = viewOf(provider)
        assertEquals("未找到对方位置\n请让对方开启定位", view.text(R.id.title))
        assertEquals("", view.text(R.id.distance))
        // no stored own location: the system's last GPS fix, converted to the map's coordinates
        location.clearAll()
        StoreHolder.mmkv.encode("MatchInfo", matchInfo(31.23, 121.48))
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.23; longitude = 121.48 }
        // The fix is set as the passive provider's last known location, and no own location is
        // stored now.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix)
        view = viewOf(provider)
        assertEquals("M", view.text(R.id.unit))
        assertTrue("GCJ-02 lies some hundred metres off GPS", view.text(R.id.distance).toInt() in 100..1000)
    }

    @Test
    fun loveTimeWidgetShowsTheDays() {
        val provider = LoveTimeAppWidgetProvider()
        assertNull("nothing stored: default layout", viewOf(provider).findViewById(R.id.tv_love_time_days))
        StoreHolder.mmkv.encode("MatchInfo", matchInfo(null, null, time = 520))
        place(LoveTimeAppWidgetProvider::class.java, 2)
        refresh(LoveTimeAppWidgetProvider::class.java)
        assertEquals(loveTimeBackground, bitmapOf(2).getPixel(75, 10))
        assertEquals("mua://appwidget?from=lovetime", clickUri(2))
        val view = viewOf(provider)
        assertEquals("520" to "天", view.text(R.id.tv_love_time_days) to view.text(R.id.tv_love_time_unit))
        StoreHolder.mmkv.encode("MatchInfo", "not json")
        assertNull("unreadable store: default layout", viewOf(provider).findViewById(R.id.tv_love_time_days))
    }

    @Test
    fun dynamicWidgetShowsTheLatestRecordImageQuestionAndButton() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        BackendServer.put("/img/42.png", png)
        StoreHolder.mmkv.encode("DynamicInfo", record(42, 3, img = "http://127.0.0.1:18080/img/42.png"))
        place(MuaDynamicAppWidgetProvider::class.java, 3)
        refresh(MuaDynamicAppWidgetProvider::class.java)
        // The 20×20 green PNG downloaded from the server covers the drawn bitmap at (75, 75).
        assertEquals(Color.GREEN, bitmapOf(3).getPixel(75, 75))
        // The click URI carries the record's ID and MuaType.
        assertEquals("mua://appwidget?from=dynamic&muaId=42&muaType=3", clickUri(3))
        StoreHolder.mmkv.encode("DynamicInfo", record(42, 3))
        val view = viewOf(MuaDynamicAppWidgetProvider())
        assertEquals("今天吃什么?" to "回答", view.text(R.id.text) to view.text(R.id.button))
        assertEquals(View.VISIBLE to View.VISIBLE, view.findViewById<View>(R.id.text).visibility to view.findViewById<View>(R.id.button).visibility)
        assertEquals("no image: beiguang", beiguang, view.imageColor())
    }

    @Test
    fun dynamicImagesForDefaultUpdateAndBigWidget() {
        val small = MuaDynamicAppWidgetProvider()
        val big = MuaDynamicBigAppWidgetProvider()
        assertNull("nothing stored: placeholder", viewOf(small).findViewById(R.id.button))
        assertEquals(320, viewOf(big).layoutParams.width)
        StoreHolder.mmkv.encode("DynamicInfo", record(1, 0))
        assertEquals(muaDefault to mua, viewOf(small).imageColor() to viewOf(big).imageColor())
        // Although record(1, 0) carries the button text, the type 0 record leaves the button
        // INVISIBLE.
        assertEquals(View.INVISIBLE, viewOf(small).findViewById<View>(R.id.button).visibility)
        // a record for a newer app (AppV above the manifest's muaVer) shows the update image
        StoreHolder.mmkv.encode("DynamicInfo", record(2, 3, appV = 1))
        assertEquals(appLogoGray to appLogo, viewOf(small).imageColor() to viewOf(big).imageColor())
        // a question without a button text hides the button
        StoreHolder.mmkv.encode("DynamicInfo", record(3, 3, button = null))
        val view = viewOf(big)
        assertEquals(View.VISIBLE to View.INVISIBLE, view.findViewById<View>(R.id.text).visibility to view.findViewById<View>(R.id.button).visibility)
        val intent = Intent().also { small.fillIntent(it, small.createDefault()) }
        // The default data has no record, so both query values are written as null.
        assertEquals("mua://appwidget?from=dynamic&muaId=null&muaType=null", intent.dataString)
    }

    @Test
    fun matchInfoWorkerRunsForThePlacedWidgetsAndRefreshesThem() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        BackendServer.put("/match/info", """{"code":200,"msg":"ok","data":${matchInfo(31.2, 121.4, time = 7)}}""")
        place(LoveTimeAppWidgetProvider::class.java, 4)
        // Enabling the provider enqueues MatchInfoWorker. The test WorkManager runs it, it stores
        // the server's MatchInfo, and the placed widget is redrawn with Time 7.
        broadcast(LoveTimeAppWidgetProvider::class.java, AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        until("MatchInfo stored") { StoreHolder.mmkv.containsKey("MatchInfo") }
        assertEquals(loveTimeBackground, bitmapOf(4).getPixel(75, 10))
        assertEquals("7", viewOf(LoveTimeAppWidgetProvider()).text(R.id.tv_love_time_days))
        // The single unique work entry is ENQUEUED again after its run, and disabling the provider
        // cancels it.
        assertEquals(WorkInfo.State.ENQUEUED, work(MatchInfoWorker::class.java).single().state)
        broadcast(LoveTimeAppWidgetProvider::class.java, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertEquals(WorkInfo.State.CANCELLED, work(MatchInfoWorker::class.java).single().state)
    }

    @Test
    fun workersClearOnSessionCodesAndRetryTenTimes() {
        BackendServer.put("/match/info", """{"code":30008,"msg":"logged out"}""")
        StoreHolder.mmkv.encode("MatchInfo", matchInfo(1.0, 1.0))
        // Session code 30008 ends the work successfully but removes the stored MatchInfo.
        assertEquals(ListenableWorker.Result.success(), runWorker(MatchInfoWorker::class.java))
        assertFalse(StoreHolder.mmkv.containsKey("MatchInfo"))
        BackendServer.put("/match/info", """{"code":200,"msg":"ok"}""")
        StoreHolder.mmkv.encode("MatchInfo", matchInfo(1.0, 1.0))
        assertEquals("200 without data clears", ListenableWorker.Result.success(), runWorker(MatchInfoWorker::class.java))
        assertFalse(StoreHolder.mmkv.containsKey("MatchInfo"))
        BackendServer.put("/discovery/recommend", """{"code":90001}""")
        StoreHolder.mmkv.encode("DynamicInfo", record(1, 3))
        // Code 90001 from the recommend endpoint clears DynamicInfo the same way.
        assertEquals(ListenableWorker.Result.success(), runWorker(MuaDynamicWorker::class.java))
        assertFalse(StoreHolder.mmkv.containsKey("DynamicInfo"))
        // other codes and unreadable answers retry, up to the tenth attempt
        BackendServer.put("/match/info", """{"code":500,"msg":"busy"}""")
        // The run attempt count is zero-based: counts up to 9 answer retry and count 10 answers
        // failure.
        assertEquals(ListenableWorker.Result.retry(), runWorker(MatchInfoWorker::class.java, attempt = 9))
        assertEquals(ListenableWorker.Result.failure(), runWorker(MatchInfoWorker::class.java, attempt = 10))
        BackendServer.put("/discovery/recommend", "<html>")
        // An HTML body that is not JSON is handled like a failing code: retry, then failure at
        // count 10.
        assertEquals(ListenableWorker.Result.retry(), runWorker(MuaDynamicWorker::class.java))
        assertEquals(ListenableWorker.Result.failure(), runWorker(MuaDynamicWorker::class.java, attempt = 10))
    }

    @Test
    fun dynamicWorkerRunsOnARefreshAndStoresTheWholeResponse() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        BackendServer.put("/discovery/recommend", record(9, 3))
        AppWidgetBase.sendRefresh(app, MuaDynamicAppWidgetProvider::class.java, false)
        Dart.idle()
        assertTrue("no widget placed: no work", work(MuaDynamicWorker::class.java).isEmpty())
        place(MuaDynamicBigAppWidgetProvider::class.java, 5)
        AppWidgetBase.sendRefresh(app, MuaDynamicBigAppWidgetProvider::class.java, false)
        Dart.idle()
        until("DynamicInfo stored") { StoreHolder.mmkv.containsKey("DynamicInfo") }
        // The worker stores the whole response, code included, not only its data.
        val stored = StoreHolder.gson.fromJson(StoreHolder.mmkv.getString("DynamicInfo", null), MuaRecordResponse::class.java)
        assertEquals(200 to 9, stored.code to stored.data?.iD)
        assertEquals(320, bitmapOf(5).width)
        // The single request the worker sent carries a brand parameter in its query.
        assertTrue(BackendServer.received("/discovery/recommend").single().query.contains("brand="))
    }

    @Test
    fun widgetKitOnTheBaseChannelFeedsAndRefreshesTheWidgets() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val dart = Dart.start()
        // the system's list of the manifest's providers, and one placed widget
        listOf(DistanceAppWidgetProvider::class.java, LoveTimeAppWidgetProvider::class.java,
            MuaDynamicAppWidgetProvider::class.java, MuaDynamicBigAppWidgetProvider::class.java).forEach { provider ->
            widgets.addInstalledProvider(AppWidgetProviderInfo().also { it.provider = ComponentName(app, provider) })
        }
        place(LoveTimeAppWidgetProvider::class.java, 6)
        // widgetkit:save writes the value under its key in the store the providers read, as the 99
        // days shown below confirm.
        val save = dart.call("fplugin.base/channel", "widgetkit:save", mapOf("key" to "MatchInfo", "value" to matchInfo(null, null, time = 99)))
        assertEquals(true, save.value)
        // With ui true the answer is 4, the number of providers added to the installed list above,
        // though only one widget is placed.
        assertEquals(4, dart.call("fplugin.base/channel", "widgetkit:refresh", mapOf("ui" to true)).value)
        assertEquals(loveTimeBackground, bitmapOf(6).getPixel(75, 10))
        assertEquals("99", viewOf(LoveTimeAppWidgetProvider()).text(R.id.tv_love_time_days))
        // without ui only the placed widget's worker is scheduled
        dart.call("fplugin.base/channel", "widgetkit:refresh", mapOf("ui" to false))
        assertEquals(1, work(MatchInfoWorker::class.java).size)
        assertTrue(work(MuaDynamicWorker::class.java).isEmpty())
    }
}
