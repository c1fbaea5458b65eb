/*
 * Runs the device's location tracking on top of the AMap location client. startLocating checks
 * privacy consent, pairing, permission and foreground or background state, then restarts the
 * client. onLocationChanged drops fixes with a rejected location type or the exact coordinates of
 * the previous fix, then caches, broadcasts and passes on the rest. In the background, tracking
 * runs in short bursts: a main-looper handler timer (schedulePlan) ends a burst after a delay, and
 * an exact AlarmManager alarm (scheduleAlarm) fires the track broadcast for the next round. Counts
 * of fast, slow and repeated fixes, all held in this singleton, set the sleep length when a burst
 * ends and are then reset.
 */
package app.track

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.AlarmManagerCompat
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.beust.klaxon.Klaxon
import com.tencent.mmkv.MMKV
import java.util.Calendar
import app.App
import app.AppLog
import privacy.PrivacyManager
import app.util.AppConfigStore
import app.core.AuthStore
import app.core.NotificationHelper
import app.widget.AppWidgetBase
import top.brimetor.mua.appwidget.distance.DistanceAppWidgetProvider
import top.brimetor.mua.track.GpsManager
import top.brimetor.mua.track.GpsTrackService

/**
 * Acts as the client's listener, so every fix from locationClient arrives in onLocationChanged; as
 * an object, its counters and flags are shared by all callers in the process.
 */
object GpsTrackLogic: AMapLocationListener {
    /**
     * Last fix that passed both the type filter and the duplicate check; it is the reference for
     * the next duplicate test and the fix onPlanDue plans from.
     */
    private var lastLocation: AMapLocation? = null

    // 状态相关
    private var receiverRegistered = false
    // 高德 mark标志  缓存点也只是用来判断情况，并不作为真实的判断（按理说GPS达到一定的精度之后，也不用太在意坐标点 反而是通过判断速度之类的）
    private val VALID_LOCATION_TYPES = setOf(7, 1, 11, 6, 5, 8)
    /** 判断坐标是否重复的数据类型（感觉可以根据精度来合并）  当定位失败的时候会返回上一次成功的定位结果数据（缓存但是并不算成功数据所以结果与上次定位成功之后的数据重复）
     * 2,4 如果获取的这个数据并不是真实的数据（GPS只是为了激活），那么同样需要按照无效数据的方式进行处理
     * 4 LOCATION_TYPE_FIX_CACHE 是通过上一次定位记录的gps数据 也属于无效数据
     * 9 LOCATION_TYPE_LAST_LOCATION_CACHE 是通过手机已有的最后一次定位记录的GPS缓存 有可能是超级久远地点 时间
     * 3 LOCATION_TYPE_FAST是网络状态不好情况下并且开启了gps，融合定位结果则会有GPS坐标和网络定位结果，会造成有位移但是无效的数据
     *    保留点没啥意义？
     * */
    private val REPEAT_LOCATION_TYPES = setOf(2, 3, 4, 9)
    /**
     * Subset of the repeat types (same request, fix cache) that is still forwarded to the UI even
     * though it is rejected; types 3 and 9 only add to the repeat count.
     */
    private val CACHED_LOCATION_TYPES = setOf(2, 4)

    /**
     * Grows by one for each repeat-type fix or exact coordinate repeat and is zeroed by a new
     * coordinate or a fast repeat; it lengthens the retry delay and, when fast fixes don't
     * dominate, the sleep after a burst.
     */
    private var repeatCount = 0 // 重复点计数器 一些奇怪的环境会一些奇怪的定位错误
    /**
     * Set by a fast fix and cleared by a slow one, or by resetMovingRunnable five seconds after a
     * fast fix that tips the counts toward fast; it decides between extending the burst and ending
     * it with an alarm.
     */
    private var moving = false // 是否处理移动中 最后一个点在设定时间前后5秒有速度大于设定值

    /**
     * Sleep length chosen at the end of the last burst, after capping.
     */
    private var planSeconds = 0 // 计划睡眠时间
    /**
     * Fast and slow fixes in the current burst; both are zeroed when a burst ends, and comparing
     * them decides whether repeat penalties are added to the next sleep.
     */
    private var highSpeedCount = 0 // 高速点计数器
    private var lowSpeedCount = 0 // 低速点计数器
    var speedThreshold = 50.0f // 速度阈值，单位为m/s


    /**
     * Log names for the location type codes; a code missing here is also outside the valid set, so
     * isValidLocation logs it and then rejects it.
     */
    private val locationTypeNames = mapOf(
        8 to "LOCATION_TYPE_OFFLINE",
        5 to "LOCATION_TYPE_WIFI",
        6 to "LOCATION_TYPE_CELL",
        11 to "LOCATION_TYPE_COARSE_LOCATION",
        1 to "LOCATION_TYPE_GPS",
        7 to "LOCATION_TYPE_AMAP",
        4 to "LOCATION_TYPE_FIX_CACHE",
        9 to "LOCATION_TYPE_LAST_LOCATION_CACHE",
        2 to "LOCATION_TYPE_SAME_REQ",
        3 to "LOCATION_TYPE_FAST",
    )
    private fun getLocationTypeName(type: Int): String? {
        return locationTypeNames[type]
    }

    /**
     * Resolved on first use from the application context.
     */
    private val alarmManager by lazy {
        App.getApp().getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    // 数据存储
    val cacheStore by lazy {
        // Multi-process MMKV store holding the last accepted latitude and longitude under "lat"
        // and "lon", readable from other processes of the app.
        MMKV.mmkvWithID("device.location", MMKV.MULTI_PROCESS_MODE)
    }

    // 配置相关
    private val minStartInterval = 3000L // 最小启动间隔
    /**
     * Time of the last start attempt; calls within minStartInterval of it are dropped, and each
     * dropped call also moves it forward, so calls arriving every two seconds keep being dropped.
     */
    private var lastStartTime = 0L // 上次启动时间

    private val clientOption by lazy {
        AMapLocationClientOption().apply {
            // 设置定位模式为高精度
            locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            // While the client runs, a fix arrives about every 3 s, so one burst can feed several
            // fixes into the fast and slow counts.
            interval = 3000  // 定位间隔 单位毫秒
            isNeedAddress = true // 返回逆地理地址信息
            // 网络请求超时时间 单位毫秒
            httpTimeOut = 5 * 1000L // 5s超时
            geoLanguage = AMapLocationClientOption.GeoLanguage.ZH // 设置为中文
            // 启用传感方向（有的时候GPS数据很久都没有上报，但是你可能已经在走动了）
            isSensorEnable = true
        }
    }

    /**
     * Created on first use with the options above and this object as listener; startLocating,
     * stopLocating and uploadLastKnownLocation all share this one instance.
     */
    val locationClient by lazy {
        AMapLocationClient(App.getApp()).apply {
            // 初始化定位
            setLocationOption(clientOption)
            setLocationListener(this@GpsTrackLogic)
        }
    }


    /**
     * One broadcast PendingIntent with request code 0 is reused for every alarm, so the cancel
     * calls match the alarm set earlier; the intent is limited to this package and marked
     * immutable from API 23.
     */
    val trackPendingIntent by lazy {
        val intent = Intent("mua.app.action_track")
        intent.setPackage(App.getApp().packageName)
        // 跟随请求创建
        intent.putExtra("from", "alarm")
        PendingIntent.getBroadcast(
            App.getApp(),
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )
    }

    /**
     * Both runnables are fixed instances posted on the main looper, so removeCallbacks can drop
     * the pending one before each new post.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val planRunnable = Runnable { onPlanDue() }

    /**
     * Runs when schedulePlan's delay ends and closes the burst through handleLocation's plan
     * branch with the last accepted fix; with no accepted fix it only stops the client and sets no
     * alarm.
     */
    private fun onPlanDue() {
        // 如果没有最后一个定位，停止处理
        if(lastLocation == null){
            stopLocating()
            return
        }
        handleLocation(lastLocation,true)
    }

    private val resetMovingRunnable = Runnable { resetMoving() }

    /**
     * Replaces any pending reset, so only the latest fast fix's five-second timer clears moving.
     */
    private fun scheduleResetMoving(delaySeconds: Long) {
        mainHandler.removeCallbacks(resetMovingRunnable)
        mainHandler.postDelayed(resetMovingRunnable, delaySeconds * 1000)
    }

    /**
     * Cancels both kinds of pending work: the exact alarm for the next round and the handler timer
     * that ends the current burst.
     */
    private fun cancelPlannedAlarm() {
        alarmManager.cancel(trackPendingIntent)
        mainHandler.removeCallbacks(planRunnable)
    }

    /**
     * Each call restarts the timer, so a stream of fast fixes keeps pushing the end of the burst
     * back; e.g. calls at t=0 and t=4 with 30 s end it at t=34.
     */
    private fun schedulePlan(seconds: Int) {
        mainHandler.removeCallbacks(planRunnable)
        mainHandler.postDelayed(planRunnable, seconds * 1000L)
    }

    private fun resetMoving() {
        moving = false
    }

    /**
     * 强制将最后已知的定位点上传到服务端
     */
    fun uploadLastKnownLocation() {
        // Takes the client's last known fix without the type or duplicate filters and marks
        // tracking active; when the client has no fix, nothing changes.
        locationClient.let { client ->
            val lastLocation = client.lastKnownLocation
            if (lastLocation != null) {
                AppLog.logInfo("GpsTrackLogic", "强制将最后已知的点上传到服务端: ${lastLocation.latitude},${lastLocation.longitude}@${lastLocation.address}@${lastLocation.speed}m/s@${lastLocation.accuracy} locationType:${getLocationTypeName(lastLocation.locationType)}")
                TrackStatus.setLastLocation(lastLocation)
                TrackStatus.setTracking(true)
            }
        }
    }

    fun startLocatingOnMain() {
        startLocating()
    }

    /**
     * Background-location mode is switched off before stopping, so the next start runs in
     * foreground mode unless startLocating enables it again.
     */
    private fun stopLocating() {
        AppLog.logInfo("GpsTrackLogic", "停止定位")
        locationClient.disableBackgroundLocation(true)
        // 停止
        locationClient.stopLocation()
    }


    // 启动本地定位
    fun startLocating() {
        val now = System.currentTimeMillis()
        if (now - lastStartTime < minStartInterval) {
            AppLog.logInfo("GpsTrackLogic", "ignore start tracking while in MIN_GPS_START_INTERVAL: ${minStartInterval}")
            lastStartTime = now
            return
        }
        // Client calls are made on the main thread; a call from another thread reposts itself and
        // is checked again there, without updating lastStartTime first.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mainHandler.post { startLocatingOnMain() }
            return
        }
        lastStartTime = now
        // Without privacy consent nothing is cancelled or started, so an alarm or timer already
        // set stays in place.
        if(!PrivacyManager.isPrivacyAgreed()){
            AppLog.logInfo("GpsTrackLogic","未同意隐私协议,不定位")
            return
        }
        // Only a matched session registers the battery receiver and starts the service; a failure
        // to start the service is swallowed and locating goes on.
        if(AuthStore.isMatch) {
            // 需要开启服务 💗
            // 注册接收获取电池电量功能
            registerBatteryReceiver()
            runCatching {
                GpsTrackService.start(App.getApp())
            }
        }
        // 处于后台的状态
        val isBackground =  (GpsManager.getInstance().getForegroundState() == 0)

        AppLog.logInfo("GpsTrackLogic", "[标志]---开始定位")

        AppLog.logInfo("GpsTrackLogic", "检查是否有未上报的点")

        AppLog.logInfo("GpsTrackLogic", "开始定位,当前状态 后台:$isBackground 定位模式:${AuthStore.locationSet}")

        // 定位之前取消之前的计时器
        AppLog.logInfo("GpsTrackLogic","取消未执行的计划")
        // The alarm, the burst timer and the motion check are cleared before the early returns
        // below, so a start that then fails on permission or pairing leaves no round scheduled.
        cancelPlannedAlarm()
        MotionSensorChecker.cancelCheck()

        // 检查定位权限
        if(!hasLocationPermission()){
            AppLog.logInfo("GpsTrackLogic","没有定位权限,取消")
            // 检查下最后一个有效定位点
            val lastLocation = locationClient.lastKnownLocation
            if(lastLocation != null) {
                // 同时UI也需要更新
                broadcastLocation(lastLocation)
                TrackStatus.setLastLocation(lastLocation)
            }
           return
        }
        // 后台定位需要已配对并处于实时定位模式
        if(isBackground){
            if(!AuthStore.isMatch) {
                AppLog.logInfo("GpsTrackLogic","没有配对,不进行后台定位操作")
                return
            }
            // Background tracking requires locationSet equal to 2; any other value returns with
            // nothing scheduled.
            if(AuthStore.locationSet != 2) {
                AppLog.logInfo("GpsTrackLogic","没有开启实时定位,不进行后台定位操作")
                return
            }
            /**
             * 忽略电池优化 意味着应用可以在后台运行较久
             * */
            runCatching {
                // Below API 31 the check counts as passed; a missing PowerManager yields null and
                // skips background mode, and runCatching keeps an exception here from ending the
                // start.
                val powerManager = App.getApp().getSystemService(Context.POWER_SERVICE) as? PowerManager
                // 在设备支持SDK的情况下还没有取消忽略电池优化
                val isIgnoringBatteryOptimizations = powerManager?.let { pm ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pm.isIgnoringBatteryOptimizations(App.getApp().packageName)
                    } else true
                }
                // Background mode is enabled on the client together with the notification built
                // here.
                if(isIgnoringBatteryOptimizations == true){
                    // 开启后台定位
                    locationClient.enableBackgroundLocation(1, NotificationHelper.buildNotification("Mua","轨迹记录中...").build())
                }
            }

        } else {
            /** 前台不需要后台定位任务 */
            locationClient.disableBackgroundLocation(true)
        }
        // 高德
        locationClient.stopLocation()
        // Stopping first turns this into a restart, so a client that was already running begins a
        // fresh run.
        locationClient.startLocation()
        // 后台
        if(isBackground){
            // In the background a burst lasts the delay-close time unless fast fixes extend it;
            // onPlanDue then stops the client and sets the next alarm.
            schedulePlan(AppConfigStore.getGpsDelayCloseGpsTime()) // 定位之后计划关闭GPS
        }
        AppLog.logInfo("GpsTrackLogic", "定位启动成功")
    }


    /**
     * Reads the sticky battery broadcast with a null receiver, which returns the last battery
     * intent without registering anything; the result is null when no such intent exists,
     * otherwise BatteryReceiver's parse of it.
     */
    fun getBatteryStatus(): Pair<Boolean, Int>? {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // 尝试获取电量(无需注册接收器)
        val batteryStatus = App.getApp().registerReceiver(null, intentFilter)
        return if (batteryStatus != null) {
            BatteryReceiver.parseBatteryStatus(batteryStatus)
        } else null
    }
    /**
     * 判断是否有位置权限（大致判断，没有考虑省略级别和各种各样的权限状态等）
     * */
    private fun hasLocationPermission(): Boolean {
        // Either coarse or fine location is enough to proceed.
        val hasCoarseLocation = ContextCompat.checkSelfPermission(
            App.getApp(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val hasFineLocation = ContextCompat.checkSelfPermission(
            App.getApp(),
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // 判断逻辑 粗略的位置对于有些需求是够用了
        return hasCoarseLocation || hasFineLocation
    }

    /**
     * Acts only when the foreground state is 0; each step is wrapped on its own so one failure,
     * such as unregistering a receiver that isn't registered, still lets the service and client
     * stop, and receiverRegistered is cleared only when unregistering succeeds.
     */
    fun stopTracking(){
        if(GpsManager.getInstance().getForegroundState()==0) {
            AppLog.logInfo("GpsTrackLogic", "停止定位-----因为解除 匹配")
            // 停止当前的定位
            runCatching {
                cancelPlannedAlarm()
                MotionSensorChecker.cancelCheck()
            }
            // 取消注册接收器
            runCatching {
                App.getApp().unregisterReceiver(BatteryReceiver)
                receiverRegistered = false
            }
            // 停止服务
            runCatching {
                GpsTrackService.stop(App.getApp())
            }
            // 停止定位
            runCatching {
                stopLocating()
            }
        }
    }

    /**
     * Validity is membership in VALID_LOCATION_TYPES (GPS, AMAP, COARSE, CELL, WIFI, OFFLINE), so
     * unknown codes are logged and then rejected.
     */
    fun isValidLocation(aMapLocation: AMapLocation): Boolean {
        val name = getLocationTypeName(aMapLocation.locationType)
        if (name == null) {
            AppLog.logInfo("GpsTrackLogic", "返回的LocationType没有定义${aMapLocation.locationType}")
        }
        return aMapLocation.locationType in VALID_LOCATION_TYPES
    }


    /**
     * 向Flutter发送定位数据（原始的高德数据） 前台定位才有
     */
    fun broadcastLocation(location: AMapLocation) {
        // 前台定位才有，后台定位服务不需要关心
        if (GpsManager.getInstance().getForegroundState() != 1) {
            AppLog.logInfo("GpsTrackLogic", "应用在后台,不传入 Flutter")
            return
        }
        // The payload is a JSON string in extra "data"; accuracy goes out as "radius", district as
        // "town", and "locationDescribe" is always empty.
        val context = App.getApp()
        val intent = Intent("mua.app.action.location").apply {
            setPackage(App.getApp().packageName) // 指定包名
            putExtra(
                "data", Klaxon().toJsonString(
                    mapOf(
                        "latitude" to location.latitude,
                        "longitude" to location.longitude,
                        "radius" to location.accuracy,
                        "country" to location.country,
                        "province" to location.province,
                        "city" to location.city,
                        "town" to location.district,
                        "locationDescribe" to "",
                        "address" to location.address
                    )
                )
            )
        }
        // Ordered broadcast limited to this package and to receivers holding
        // "mua.location.permission".
        context.sendOrderedBroadcast(intent, "mua.location.permission")
    }

    // 注册广播接收器
    private fun registerBatteryReceiver() {
        // Prevents a second registration while this object records the receiver as live.
        if (receiverRegistered) {
            return
        }
        // Any earlier registration is dropped first, with a failure ignored, so a registration the
        // flag missed isn't doubled.
        runCatching {
            App.getApp().unregisterReceiver(BatteryReceiver)
        }
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        App.getApp().registerReceiver(BatteryReceiver, filter)
        receiverRegistered = true
    }


    /**
     * 定位
     * plan 为 true 时关闭定位并重新规划下次定位时间
     */
    private fun handleLocation(location: AMapLocation?,plan:Boolean = false) {
        // 如果在前台，不处理
        if (GpsManager.getInstance().getForegroundState() == 1) {
            // Foreground tracking is left alone: no counting or planning happens while the state
            // is 1, so a plan that comes due in the foreground stops nothing.
            return
        }

        // 计划
        if(plan) {
            AppLog.logInfo("GpsTrackLogic","重新规划下次时间  速度:H:${highSpeedCount}-L:${lowSpeedCount}-R:${repeatCount}")
            // 关闭定位
            stopLocating()
            // Worked case: with a normal wait of 60 s, a repeat step of 30 s and 3 repeats, a
            // burst of 2 fast and 4 slow fixes sleeps 60 + 30 * 3 = 150 s, while 4 fast and 2 slow
            // sleeps 60 s; either result is then capped.
            var min = if(highSpeedCount >= lowSpeedCount && highSpeedCount > 0){
                // 有速度的点多并且没有出现大量重复点情况的时候
                AppConfigStore.getGpsWaitTimeInBgWhenNormal()
            } else {
                // 平均的速度都下来  反而这里会偏高并计算重复点情况
                AppConfigStore.getGpsWaitTimeInBgWhenNormal() + AppConfigStore.getGpsWaitTimeStepInBgWhenRepeat() * repeatCount
            }
            // Hours 0 through 7 use the night cap; e.g. a 150 s plan at 02:00 with a night cap of
            // 120 s becomes 120 s.
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            val max = if (hour >= 0 && hour < 8) {
                AppConfigStore.getGpsWaitTimeMaxInBgWhenNightMode()
            } else {
                AppConfigStore.getGpsWaitTimeMaxInBg()
            }
            planSeconds = min.coerceAtMost(max)
            // A motion check is requested with the alarm, and the counters are zeroed so the next
            // burst starts a fresh tally.
            MotionSensorChecker.requestCheck()
            scheduleAlarm(planSeconds)
            AppLog.logInfo("GpsTrackLogic", "[标志] 当次定位完成   计划${planSeconds}秒后进行下一次定位操作")
            // 重置速度计数器
            lowSpeedCount = 0
            highSpeedCount = 0
            repeatCount = 0
            return
        }
        if (location != null) {
            // 高速点判断
            if (location.hasSpeed() && location.speed >= AppConfigStore.getGpsSpeedAsMove()) {
                // The two branches cover every non-null fix: speed at or above the move threshold
                // counts as fast, and all other fixes, including those without speed, count as
                // slow.
                highSpeedCount++
                // 默认
                moving = true
                // The five-second reset only starts once fast fixes outnumber slow ones in this
                // burst.
                if(highSpeedCount > lowSpeedCount){
                    // 5秒后可以就移动状态取消
                    scheduleResetMoving(5)
                }
            } else if(!location.hasSpeed() || location.speed < AppConfigStore.getGpsSpeedAsMove()) {
                // 没有速度或者低于设定值的点
                lowSpeedCount++
                moving = false
            }
        }

        // A moving device extends the burst by the delay-close time; a still one ends it now
        // through scheduleAlarm, which stops the client in the background.
        val wait = if(moving) AppConfigStore.getGpsDelayCloseGpsTime() else AppConfigStore.getGpsWaitTimeInBgWhenNormal()
        if(moving) {
            schedulePlan(wait)
        } else {
            scheduleAlarm(wait)
        }
    }

    /**
     * 计划在指定秒数后进行下一次定位
     */
    private fun scheduleAlarm(seconds: Int) {
        // 开启下次定位之前先关闭本次定位. Only in the background: in the foreground the live
        // location keeps updating.
        if (GpsManager.getInstance().getForegroundState() != 1) stopLocating()

        AppLog.logInfo("GpsTrackLogic", "AlarmManagerCompat 计划${seconds}秒后进行下一次定位操作")
        // 取消已有的 PendingIntent
        alarmManager.cancel(trackPendingIntent)
        // Exact, idle-permitted wakeup on wall-clock time; cancelling the shared PendingIntent
        // first leaves only this alarm pending.
        AlarmManagerCompat.setExactAndAllowWhileIdle(
            alarmManager,
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + seconds * 1000,
            trackPendingIntent
        )
    }

    override fun onLocationChanged(location: AMapLocation) {
        // WGS84 coordinates are only logged; the fix is processed like any other.
        if("WGS84" == location.coordType){
            AppLog.logInfo("GpsTrackLogic","高德返回了WGS84数据${location.coordType}")
        }

        // 定位状态信息
        val locationType = location.locationType
        // Rejected fixes are not stored and not counted as fast or slow; a retry alarm is set
        // instead, with a delay that grows with repeatCount.
        if(!isValidLocation(location)) {
            AppLog.logInfo("GpsTrackLogic", "无效定位数据${getLocationTypeName(location.locationType)},尝试检查SENSOR传感器")
            if(locationType in CACHED_LOCATION_TYPES){
                // 缓存点和重复点 只不过是更加高亮你需要注意了 认为GPS不会开启了
                // 关键就是这些点的位置不真实是以前的点，需要视为无效点  其次时间已经过去很久了，甚至都没有速度这些的信息
                AppLog.logInfo("GpsTrackLogic", "缓存点和重复点同样尝试传入flutter")
                // 因为这些点特殊
                broadcastLocation(location)
            }
            // Repeat types raise repeatCount first; e.g. a start of 10 s, a step of 5 s and a
            // third repeat give min(10 + 15, max) = 25 s, while other invalid types reuse the
            // current count.
            if(locationType in REPEAT_LOCATION_TYPES) {
                // 重复点判断
                repeatCount++
            }
            // 对于无效点 只管后台定位
            val initialInterval = minOf(
                AppConfigStore.getGpsRepeatLocWaitTimeStart() + AppConfigStore.getGpsRepeatLocWaitTimeStep() * repeatCount,
                AppConfigStore.getGpsRepeatLocWaitTimeMax()
            )
            // 这里加上重复点的判断增加下次间隔
            scheduleAlarm(initialInterval)
            // A motion check is requested after the alarm is set, as at the end of a burst.
            MotionSensorChecker.requestCheck()
            return
        }


        // 确保坐标不重复
        if(lastLocation?.latitude == location.latitude && lastLocation?.longitude == location.longitude){
            // Exact equality with the last accepted fix counts as a repeat; with no accepted fix
            // yet the comparison is false, so the first valid fix passes.
            repeatCount++
            // 即使在点重复的时候 给定一个速度阈值？ 这样就不会在重复定位的时候关闭GPS
            if(location.speed > AppConfigStore.getGpsSpeedAsMove()) {
                // 如果是有速度的情况，不视为重复点
                repeatCount = 0
                // A repeat faster than the move threshold zeroes the count but is still dropped,
                // and no alarm is set, so the running client keeps delivering fixes.
                AppLog.logInfo("GpsTrackLogic", "有速度的时候重复点也不停止定位")
            } else {
                AppLog.logInfo("GpsTrackLogic", "重复点忽略...")
                // 这里重复点情况过多，增加后台点的延时
                val initialInterval = minOf(
                    AppConfigStore.getGpsRepeatLocWaitTimeStart() + AppConfigStore.getGpsRepeatLocWaitTimeStep() * repeatCount,
                    AppConfigStore.getGpsRepeatLocWaitTimeMax()
                )
                // 这里加上重复点的判断增加下次间隔
                scheduleAlarm(initialInterval)
            }
            return
        }
        // 重置重复点计数器
        repeatCount = 0

        // Past this point the fix is new and repeatCount is zero; caching, remembering,
        // broadcasting, status and counting follow in that order.
        AppLog.logInfo("GpsTrackLogic","高德定位成功:${location.latitude},${location.longitude}@${location.address}@${location.speed}m/s@${location.accuracy} locationType:${getLocationTypeName(location.locationType)}")
        // 本地存储相关数据点（单点数据必要情况下即使是运动的时候也需要记录最后定位点）
        cacheStore.encode("lat",location.latitude)
        cacheStore.encode("lon",location.longitude)

        // 应用在前台，会发送数据到Flutter端
        lastLocation = location
        // lastLocation is set before handleLocation, so a plan that comes due later works from
        // this fix.
        broadcastLocation(location)

        // 更新轨迹状态 保存最后的位置数据，然后检查上传 检查是否是运动状态
        TrackStatus.setLastLocation(location)


        // 汇集后台定位点数据
        handleLocation(location)

        // 桌面小组件
        runCatching {
            // UI小组件好像不存在数据同时问题，因为主要涉及点的判定
            AppWidgetBase.sendRefresh(App.getApp(), DistanceAppWidgetProvider::class.java, true)
        }

        // 再通过定位数据判断是否后台，因为后台是状态会改变
        if(GpsManager.getInstance().getForegroundState() == 0 && location.hasSpeed() && location.speed >= AppConfigStore.getGpsSpeedAsMove()) {
            // 应用在后台而且有速度，直接开启
            AppLog.logInfo("GpsTrackLogic", "在应用在后台而且有速度的时候重置延时关闭定位，当前速度${location.speed}")
            // The state is read again after the other steps because it can change in the meantime;
            // a fast background fix restarts the burst timer from now.
            schedulePlan(AppConfigStore.getGpsDelayCloseGpsTime())
        }
    }
}
