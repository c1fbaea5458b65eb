/*
 * Runs one process-wide location tracker that registers itself with Android's LocationManager
 * under one of two request strategies and filters each incoming fix before passing it on. launch
 * must run first, because it stores the context and callback that every later step reads.
 * setLocationMode then starts monitoring for Always or stops it for any other mode, and
 * startAlwaysMonitor picks the move or stay strategy from the current moveState. Each accepted fix
 * in onLocationChanged becomes lastLocation, reaches the callback and calls updateMoveState. That
 * method's main-thread handler switches moveState to STAY after a quiet minute and calls
 * refreshLocationMode on LocationRuntime.locationManagerHolder.
 */
package brimetor.top.cf_contin_loca

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import model.LocationCallback
import model.LocationMode
import model.MoveState
import model.NotifyData
import model.StateNames
import core.LocationRuntime
import core.ServiceLocator
import geo.CoordinateConverter2
import app.log.LogManager
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The same object is passed as the listener in every request, so removeUpdates(this) in
 * stopMonitor cancels all providers at once.
 */
class LocationTracker : LocationListener {


    /**
     * Newest accepted fix. launch seeds it from the GPS provider's last known location, and
     * onLocationChanged compares each new fix against it.
     */
    var lastLocation: Location? = null
        private set
    /**
     * Mode last accepted by setLocationMode; a rejected request leaves it unchanged.
     */
    private var locationMode: LocationMode? = null
    /**
     * Gate for onLocationChanged. It becomes true only when a start method registered at least one
     * provider, and false only through disableMonitoring, so stopMonitor alone leaves it true.
     */
    private var isMonitoring: Boolean = false
    /**
     * Set by launch. Most methods that reach LocationManager dereference it with !!, so launch
     * must run before any monitoring starts.
     */
    var context: Context? = null
        private set
    var notifyData: NotifyData = NotifyData(0, 0, "", "", "")
        private set
    /**
     * Interval and distance for the move strategy. The constructor reads them from the config
     * once.
     */
    private var minTime: Long
    private var minDistance: Float

    /**
     * Created only on API 24 (N) and later; on older releases it stays null and every GNSS
     * register or unregister step is skipped.
     */
    private var gnssStatusListener: GnssStatusListener? = null

    /**
     * Receives fixes and stop notices; while it is null, setLocationMode refuses every mode
     * change.
     */
    var listener: LocationCallback? = null
        private set

    /**
     * Chooses between startMoveMonitor and startStayMonitor. It starts as MOVE and changes in
     * updateMoveState and in the handler.
     */
    private var moveState: MoveState

    /**
     * Main-looper handler whose messages carry a MoveState value in what. A STAY or MOVE message
     * sets moveState and calls refreshLocationMode; any other value is only logged.
     */
    private var handler: Handler

    fun setLocationMode(lm: LocationMode) {
        listener?.let {
            // The callback must exist, and any mode other than NoLoc also needs isLocationAllowed
            // to return true. Otherwise the mode is not stored and monitoring is left as it is.
            if (lm != LocationMode.NoLoc && !it.isLocationAllowed()) {
                logWithTag("CFLocation", "设置定位失败---定位模式是定位但业务层不让定位")
                return
            }
        } ?: run {
            logWithTag("CFLocation", "设置定位失败---mLocationmanager为空")
            return
        }

        logInfo("设置定位模式:${lm.name}")
        locationMode = lm
        // Only Always starts listening. Every other mode removes all updates and clears
        // isMonitoring, so any fix still delivered is dropped.
        if (lm == LocationMode.Always) {
            startAlwaysMonitor()
        } else {
            stopMonitor()
            disableMonitoring()
        }
    }

    fun launch(context: Context?, notifyData: NotifyData, callback: LocationCallback?) {
        logInfo("didLaunch")

        // Stores the context and callback before anything else, since the start methods
        // dereference context.
        this.context = context
        this.notifyData = notifyData
        listener = callback

        if (hasCoarsePermission()) {
            val locationManager = this.context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Needs only the coarse-permission check above. The result may be null when GPS has no
            // cached fix.
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        }
    }

    /**
     * Returns false while no context is stored, otherwise the coarse-location grant state.
     */
    fun hasCoarsePermission(): Boolean {
        return this.context?.let {
            val per = "android.permission.ACCESS_COARSE_LOCATION"
            return ContextCompat.checkSelfPermission(it, per) == PackageManager.PERMISSION_GRANTED
        } ?: false
    }

    fun startAlwaysMonitor() {
        val per = "android.permission.ACCESS_COARSE_LOCATION"
        // Checks coarse permission only; fine permission is checked later, around the GNSS
        // callback.
        if (ContextCompat.checkSelfPermission(context!!, per) != PackageManager.PERMISSION_GRANTED) {
            logInfo("no permission.return.")
            return
        }

        // Removes every existing request first, so switching strategy replaces the old intervals
        // instead of adding a second set of registrations.
        stopMonitor()
        // Any other MoveState value starts nothing, so the tracker has no requests after the stop
        // above.
        when (moveState) {
            MoveState.MOVE -> startMoveMonitor()
            MoveState.STAY -> startStayMonitor()
            else -> {

            }
        }
    }

    /**
     * Move strategy. It registers with the best enabled fine, high-power provider, the fused
     * provider on API 31+, GPS when enabled, and the passive provider, all using the configured
     * minTime and minDistance. A provider can be requested twice, such as GPS when it is also the
     * best provider, and then usedProvider lists it twice.
     */
    fun startMoveMonitor() {
        logInfo("移动策略")
        val locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val usedProvider = mutableListOf<String>()

        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_FINE
        criteria.powerRequirement = Criteria.POWER_HIGH
        // Passing true limits the search to enabled providers; a null result skips this step.
        val providerName = locationManager.getBestProvider(criteria, true)
        providerName?.let {
            locationManager.requestLocationUpdates(it, minTime, minDistance, this, Looper.getMainLooper())

            usedProvider.add(it)
            logInfo("best provider:$it")
        }

        // Passing false lists providers whether or not they are enabled, so the checks below also
        // see disabled ones.
        val allProvider = locationManager.getProviders(false)
        logInfo("all providers $allProvider")

        if (allProvider.contains(LocationManager.FUSED_PROVIDER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, minTime, minDistance, this, Looper.getMainLooper())
            usedProvider.add(LocationManager.FUSED_PROVIDER)
        }

        if (allProvider.contains(LocationManager.GPS_PROVIDER)) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    // The callback is unregistered before it is registered again. Without fine
                    // permission it stays unregistered, while GPS updates are still requested.
                    gnssStatusListener?.let {
                        locationManager.unregisterGnssStatusCallback(it)

                        if (ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                            locationManager.registerGnssStatusCallback(gnssStatusListener!!, Handler(Looper.getMainLooper()))
                        }
                    }

                }

                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this, Looper.getMainLooper())
                usedProvider.add(LocationManager.GPS_PROVIDER)
            } else {
                logInfo("no permission for gps provider.")
            }
        } else {
            //无GPS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                gnssStatusListener?.let {
                    logInfo("unregisterGnssStatusCallback")
                    locationManager.unregisterGnssStatusCallback(it)
                }

            }
        }

        if (allProvider.contains(LocationManager.PASSIVE_PROVIDER)) {
            // This overload takes no Looper, so callbacks arrive on the calling thread's looper.
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, this)
            usedProvider.add(LocationManager.PASSIVE_PROVIDER)
        }

        logInfo("startMonitorAlwaysLocation + $usedProvider")

        // 设置标志位
        if (usedProvider.size > 0 ) {
            isMonitoring = true
        }
    }

    /**
     * Stay strategy. It uses the same provider set as startMoveMonitor, but with 60 000 ms and 0
     * m, so updates are requested about once a minute with no distance threshold.
     */
    fun startStayMonitor() {
        logInfo("停留策略")

        val locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val usedProvider = mutableListOf<String>()

        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_FINE
        criteria.powerRequirement = Criteria.POWER_HIGH
        val providerName = locationManager.getBestProvider(criteria, true)
        providerName?.let {
            locationManager.requestLocationUpdates(it, 1000 * 60, 0f, this, Looper.getMainLooper())

            usedProvider.add(it)
            logInfo("best provider:$it")
        }

        val allProvider = locationManager.getProviders(false)
        logInfo("all providers $allProvider")

        if (allProvider.contains(LocationManager.FUSED_PROVIDER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 1000 * 60, 0f, this, Looper.getMainLooper())
            usedProvider.add(LocationManager.FUSED_PROVIDER)
        }

        if (allProvider.contains(LocationManager.GPS_PROVIDER)) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    gnssStatusListener?.let {
                        locationManager.unregisterGnssStatusCallback(it)

                        if (ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                            locationManager.registerGnssStatusCallback(gnssStatusListener!!, Handler(Looper.getMainLooper()))
                        }
                    }

                }

                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * 60, 0f, this, Looper.getMainLooper())
                usedProvider.add(LocationManager.GPS_PROVIDER)
            } else {
                logInfo("no permission for gps provider.")
            }
        } else {
            //无GPS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                gnssStatusListener?.let {
                    logInfo("unregisterGnssStatusCallback")
                    locationManager.unregisterGnssStatusCallback(it)
                }

            }
        }

        if (allProvider.contains(LocationManager.PASSIVE_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000 * 60, 0f, this)
            usedProvider.add(LocationManager.PASSIVE_PROVIDER)
        }

        logInfo("startMonitorAlwaysLocation + $usedProvider")

        // 设置标志位
        if (usedProvider.size > 0 ) {
            isMonitoring = true
        }
    }

    /**
     * Private, so the lazy instance in the companion is the only tracker, and the config is read
     * through ServiceLocator on first access to instance.
     */
    private constructor() {
        minTime = ServiceLocator.getInstance().getConfig().getLocationConfig().getMinTime()
        minDistance = ServiceLocator.getInstance().getConfig().getLocationConfig().getMinDistance().toFloat()
        moveState = MoveState.MOVE
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg : Message) {
                super.handleMessage(msg)
                logInfo("定位状态改变:" + StateNames.get(msg.what))
                // A STAY message comes either from the 60 000 ms timer or from a direct switch; a
                // MOVE message comes only from a direct switch in updateMoveState.
                if (msg.what == MoveState.STAY.get()) {
                    moveState = MoveState.STAY
                    LocationRuntime.locationManagerHolder.refreshLocationMode()
                    return
                }
                if (msg.what == MoveState.MOVE.get()) {
                    moveState = MoveState.MOVE
                    LocationRuntime.locationManagerHolder.refreshLocationMode()
                    return
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssStatusListener = GnssStatusListener()
        }
    }

    /**
     * Each call first cancels any pending state message, so only the newest report counts.
     * Repeating the current state schedules STAY in 60 000 ms; a switch is posted at once, and a
     * switch to MOVE also schedules STAY in 60 000 ms.
     * So 60 s with no accepted fix moves the tracker to STAY.
     */
    fun updateMoveState(state : MoveState) {
        handler.removeMessages(MoveState.STAY.get())
        handler.removeMessages(MoveState.MOVE.get())
        // Compares the int values from get(), not the enum objects.
        if (state.get() == this.moveState.get()) {
            handler.sendEmptyMessageDelayed(MoveState.STAY.get(), 60000)
        }else {
            // moveState changes here at once; the handler sets it again when the message runs and
            // then calls refreshLocationMode.
            this.moveState = state
            when (state) {
                MoveState.MOVE -> {
                    handler.sendEmptyMessage(state.get())
                    handler.sendEmptyMessageDelayed(MoveState.STAY.get(), 60000)
                }
                MoveState.STAY -> {
                    handler.sendEmptyMessage(state.get())
                }
                else -> {

                }
            }
        }
    }

    /**
     * Inner class, so its callbacks reach the tracker's listener and stopMonitor directly.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    inner class GnssStatusListener: GnssStatus.Callback() {
        override fun onFirstFix(ttffMillis: Int) {
            logInfo("Gps onFirstFix + $ttffMillis")
        }

        override fun onSatelliteStatusChanged(status: GnssStatus) {
        }

        override fun onStarted() {
            logInfo("Gnss onStarted")
        }

        override fun onStopped() {
            logInfo("Gnss onStopped")

            // When the engine stops, the callback is told, then all location updates and this GNSS
            // callback are removed, then refreshLocationMode runs. isMonitoring is not reset here.
            listener?.onStop()

            stopMonitor()
            LocationRuntime.locationManagerHolder.refreshLocationMode()
        }
    }

    fun disableMonitoring() {
        isMonitoring = false
    }

    /**
     * Does nothing before launch. Otherwise it unregisters the GNSS callback and removes every
     * provider request for this listener, leaving isMonitoring and moveState unchanged.
     */
    fun stopMonitor() {
        if (context == null) {
            return
        }

        logInfo("stopMonitorlocation")
        val locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssStatusListener?.let {
                locationManager.unregisterGnssStatusCallback(it)
            }
        }
        locationManager.removeUpdates(this)
    }


    /**
     * The filters run in order: the monitoring gate, coordinate conversion, completeness on API
     * 33+, the near-zero check, then comparison with lastLocation. Only a fix that passes them all
     * becomes lastLocation.
     */
    override fun onLocationChanged(loc: Location) {
        if (!isMonitoring) {
            return
        }

        // convert takes longitude first and returns latitude at index 0 and longitude at index 1.
        // The fix is changed in place, so the callback sees the converted values.
        val latLng = CoordinateConverter2.convert(loc.longitude, loc.latitude)
        loc.latitude = latLng[0]
        loc.longitude = latLng[1]

        logInfo("onLocationChanged:${loc.latitude}--${loc.longitude}")

        // isComplete exists only from API 33 (TIRAMISU); older releases skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !loc.isComplete) {
            logInfo("定位未完成，忽略")
            return
        }

        // Both values must be below 1 after conversion to drop the fix, so 0.0/0.0 is dropped
        // while 0.5/30.0 passes.
        if (loc.latitude < 1 && loc.longitude < 1) {
            logInfo("经纬度同时小于1，忽略")
            return
        }

        logInfo("获取到点:$loc")
        logInfo("点的时间:" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(loc.time)))

        lastLocation?.let {
            //如果新来的点距离很近并且精度没有提升，则忽略
            if (loc.distanceTo(it) < 30 && loc.accuracy >= it.accuracy) {
                logInfo("新来的点距离太近且精度没有提升，忽略")
                return
            }
            //新来的点时间更老，则忽略
            if (loc.time < it.time) {
                logInfo("新来的点时间更老，忽略" + context!!.javaClass.name)
                return
            }
            //判断飘点
            if (it.provider == LocationManager.GPS_PROVIDER && loc.provider == LocationManager.NETWORK_PROVIDER) {
                val distance = loc.distanceTo(it)
                val time = (loc.time - it.time) / 1000f
                // Fix times are in milliseconds, so the speed is in metres per second. This guard
                // skips equal timestamps and avoids dividing by zero.
                if (time > 0) {
                    val speed = distance / time
                    if (speed > 60) {
                        logInfo("飘点了，忽略:$speed")
                        return
                    }
                }
            }
        }


        lastLocation = loc

        logInfo("实时位置更新[" + loc.provider + "]--位置时间:" + loc.time + "--" + loc)
        logInfo("经纬度:${lastLocation!!.latitude}--${lastLocation!!.longitude}")

        // Every accepted fix reports MOVE, which restarts the 60 s STAY timer.
        updateMoveState(MoveState.MOVE)

        // Runs after lastLocation is updated, so the tracker's lastLocation already holds this fix
        // when the callback reads it.
        listener?.onLocationUpdate(loc)
    }


    override fun onProviderDisabled(provider: String) {

        logInfo("onProviderDisabled：$provider")
    }

    override fun onProviderEnabled(provider: String) {

        logInfo("onProviderEnabled：$provider")
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

        logInfo("onStatusChanged：$provider---status:$status---extras:$extras")
    }

    companion object {

        private var processName: String? = null

        /**
         * Kotlin's lazy is synchronized by default, so concurrent first calls build one tracker.
         */
        private val lazyInstance: Lazy<LocationTracker> = lazy { LocationTracker() }
        val instance: LocationTracker
            get() = lazyInstance.value

        /**
         * Returns the cached value first. Otherwise it uses Application.getProcessName on API 28
         * (P) and later, or ActivityThread by reflection before that, and any exception becomes
         * null.
         */
        fun resolveProcessName(): String {
            getStoredProcessName()?.let {
                return it
            }

            val resolved = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Application.getProcessName()
                } else {
                    Class.forName(
                        "android.app.ActivityThread",
                        false,
                        Application::class.java.classLoader
                    ).let { activityThreadClass ->
                        val currentActivityThread = activityThreadClass
                            .getDeclaredMethod("currentActivityThread")
                            .invoke(null)
                        activityThreadClass
                            .getDeclaredMethod("getProcessName")
                            .invoke(currentActivityThread)
                            ?.toString()
                    }
                }
            }.getOrNull()

            // Falls back to the package name. A null result is cached too, so the next call
            // resolves again, and this call returns an empty string.
            val current = resolved ?: instance.context?.packageName
            setStoredProcessName(current)
            return current.orEmpty()
        }

        @SuppressLint("PrivateApi")
        fun getCurrentProcessName(): String {
            return resolveProcessName()
        }

        fun isMainProcess(): Boolean {
            // Returns false while no context is set, because the non-null name never equals a null
            // package name.
            return getCurrentProcessName() == instance.context?.packageName
        }

        fun getStoredProcessName(): String? {
            return processName
        }

        fun setStoredProcessName(value: String?) {
            processName = value
        }

        /**
         * 记录一些问题/提示/警告信息
         */
        fun logInfo(str: String?) {
            logWithTag("CFLocation", str)
        }

        fun logWithTag(tag: String, str: String?) {
            LogManager.getInstance().logMessageWithTag(tag, str)
        }
    }
}
