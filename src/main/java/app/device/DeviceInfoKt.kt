/*
 * Adds Context extensions that read app and device identifiers, system services and screen bounds.
 * Each identifier reader first checks PrivacyManager.isPrivacyAgreed and returns an empty string
 * when it is false. Otherwise it queries telephony, secure settings or network interfaces. Most
 * readers turn a null result or a thrown failure into the caller's default. The service getters
 * cast getSystemService results, and the readers and screen code go through them.
 */
package app.device

import android.Manifest.permission
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.provider.Settings
import android.provider.Settings.Secure.ANDROID_ID
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.telephony.TelephonyManagerCompat
import app.privacy.PrivacyManager
import com.meituan.android.walle.WalleChannelReader
import java.net.NetworkInterface
import java.util.Collections

/** Android ID value that is ignored in favour of the default. */
private const val EMULATOR_ANDROID_ID = "9774d56d682e549c"

val Context.packageInfo: PackageInfo
  get() = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)

/**
 * Falls back to "unknown" when WalleChannelReader finds no channel.
 */
val Context.AppChannelId: String
  get() = WalleChannelReader.getChannel(this) ?: "unknown"

val Context.windowManager: WindowManager
  get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

val Context.telephonyManager: TelephonyManager
  get() = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

val Context.wifiManager: WifiManager
  get() = this.getSystemService(Context.WIFI_SERVICE) as WifiManager

val Context.connectivityManager: ConnectivityManager
  get() = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

/**
 * Returns null below API 26 so that getDeviceId moves on to its default, but returns an empty
 * string before agreement.
 */
fun Context.getMeid(): String? = if (PrivacyManager.isPrivacyAgreed()) {
  if (VERSION.SDK_INT >= VERSION_CODES.O)
    telephonyManager.meid
  else null
} else {
  ""
}

/**
 * The IMEI is tried first, then the MEID, then the default, and only when READ_PHONE_STATE is
 * granted. Any Throwable, such as a SecurityException from the telephony calls, also yields the
 * default.
 */
fun Context.getDeviceId(default: String): String = try {
  if (PrivacyManager.isPrivacyAgreed()) {
    ContextCompat.checkSelfPermission(
      this, permission.READ_PHONE_STATE
    ).let { result ->
      if (result == PackageManager.PERMISSION_GRANTED) {
        TelephonyManagerCompat.getImei(telephonyManager) ?: getMeid() ?: default
      } else {
        default
      }
    }
  } else {
    ""
  }
} catch (throwable: Throwable) {
  default
}

/**
 * A subscription id of 3 comes back as "3".
 */
fun Context.getSubscriptionId(default: String = ""): String = try {
  if (PrivacyManager.isPrivacyAgreed()) {
    TelephonyManagerCompat.getSubscriptionId(telephonyManager).let { subscriptionId ->
      // Int.MAX_VALUE means no subscription id is available
      if (subscriptionId != Int.MAX_VALUE) {
        subscriptionId.toString()
      } else {
        default
      }
    }
  } else {
    ""
  }
} catch (throwable: Throwable) {
  default
}

/**
 * A thrown failure becomes the default through getOrDefault, and a null operator also becomes the
 * default.
 */
fun Context.getSimOperator(default: String = "") = kotlin.runCatching {
  if (PrivacyManager.isPrivacyAgreed()) {
    telephonyManager.simOperator ?: default
  } else {
    ""
  }
}.getOrDefault(default)

@SuppressLint("HardwareIds")
fun Context.getAndroidId(default: String) = kotlin.runCatching {
  // Before agreement this yields "", which never matches the constant below, so the empty string
  // is returned unchanged.
  if (PrivacyManager.isPrivacyAgreed()) {
    Settings.Secure.getString(contentResolver, ANDROID_ID) ?: default
  } else {
    ""
  }.let { androidId ->
    if (EMULATOR_ANDROID_ID == androidId) {
      // A matching ID is swapped for the caller's default.
      default
    } else {
      androidId
    }
  }
}.getOrDefault(default)

/**
 * Takes the interface named wlan0, ignoring case, and formats each hardware address byte as two
 * uppercase hex digits. Bytes after the first get a leading colon, so 0x0A and 0x1B give "0A:1B".
 * A missing interface or a null address yields the default.
 */
fun Context.getMacAddress(default: String) = kotlin.runCatching {
  if (PrivacyManager.isPrivacyAgreed()) {
    Collections.list(NetworkInterface.getNetworkInterfaces())
      .firstOrNull { networkInterface -> networkInterface.name.equals("wlan0", true) }
      ?.hardwareAddress?.mapIndexed { index, byte -> String.format("${if (index == 0) "" else ":"}%02X", byte) }
      ?.joinToString("")
  } else {
    ""
  } ?: default
}.getOrDefault(default)


/**
 * On API 30 and later this uses the maximum window bounds. Older versions fill a rect at the
 * origin from the default display's pixel size.
 */
fun Context.getScreenBounds(): Rect = if (VERSION.SDK_INT >= VERSION_CODES.R) {
  windowManager.maximumWindowMetrics.bounds
} else {
  Rect().also { rect ->
    DisplayMetrics().also { metrics ->
      windowManager.defaultDisplay.getMetrics(metrics)
    }.let { metrics ->
      rect.set(0, 0, metrics.widthPixels, metrics.heightPixels)
    }
  }
}
