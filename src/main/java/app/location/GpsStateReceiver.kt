/*
 * Reports changes to the device's location setting, counting it as on when either the GPS or the
 * network provider is enabled. Callers register the singleton dynamically and set a listener.
 * onReceive then forwards a change only when the result differs from the last state it reported.
 */
package app.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import app.AppLog

/**
 * 广播接收器，监听gps开关状态。使用动态注册的方式
 *
 */
object GpsStateReceiver : BroadcastReceiver() {
  /**
   * This is null until the first broadcast, so the first result is always forwarded.
   */
  private var lastState: Boolean? = null
  private var listener: GpsStateListener? = null
  private var registered = false
  /**
   * 查询手机的GPS设置是否打开，查询的是GPS与网络两种定位方式
   * @param context 上下文
   * @return 任一方式打开时为true
   */
  fun isGpsEnabled(context: Context): Boolean {
    val locationManager =
      context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    val netEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    val isOpen = gpsEnabled || netEnabled
    if (isOpen) {
      AppLog.logInfo(tag = "GPSOnOffReceiver", message = "GPS开关打开，通过GPS$gpsEnabled, 通过网络$netEnabled")
    } else {
      AppLog.logInfo(tag = "GPSOnOffReceiver", message = "GPS开关关闭")
    }
    return isOpen
  }

  override fun onReceive(context: Context, intent: Intent) {
    if (LocationManager.PROVIDERS_CHANGED_ACTION == intent.action) {
      // 检查定位功能是否打开
      val isOpen = isGpsEnabled(context)
      if (lastState == isOpen) {
        AppLog.logInfo(tag = "GPSOnOffReceiver", message = "GPS状态并未改变，不上传到flutter")
        return
      }
      lastState = isOpen
      // A listener must be set before any real change arrives, because a null listener here throws
      // NullPointerException.
      listener!!.onGpsSwitchChanged(isOpen)
    }
  }

  fun register(context: Context) {
    // The flag keeps repeated calls from registering the receiver twice, and it lets unregister do
    // nothing when the receiver is not registered.
    if (registered) return
    context.registerReceiver(this, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    registered = true
  }

  fun unregister(context: Context) {
    if (registered) {
      context.unregisterReceiver(this)
      registered = false
    }
  }

  fun setListener(listener: GpsStateListener?) {
    this.listener = listener
  }
}
