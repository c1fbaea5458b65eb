/*
 * Context extension helpers that read device identifiers, the app's package info, a distribution
 * channel suffix and the screen size. The id and channel helpers catch failures and return the
 * caller's default or an empty string instead of throwing. getImei tries the IMEI first, then the
 * MEID, then the default. The telephonyManager and windowManager getters fetch the system service
 * again on each access.
 */
package app.device2

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.telephony.TelephonyManagerCompat
import com.bytedance.hume.readapk.HumeSDK
import com.kwai.monitor.payload.TurboHelper

@SuppressLint("HardwareIds")
fun Context.getAndroidId(default: String): String {
	// Any exception from the settings lookup turns into the default.
	return kotlin.runCatching {
        val id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: default
        // An id equal to this fixed value is replaced by the default, just as a null id is.
        if (id == "9774d56d682e549c") default else id
	}.getOrDefault(default)
}

fun Context.getImei(default: String): String {
    return try {
        var imei = default
        // If READ_PHONE_STATE is not granted, the telephony service is never queried and the
        // default is returned.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager . PERMISSION_GRANTED) {
            imei = TelephonyManagerCompat.getImei(telephonyManager) ?: meid ?: default
        }
        imei
    } catch (e: Throwable) {
        default
    }
}

@get:androidx.annotation.RequiresApi(Build.VERSION_CODES.LOLLIPOP)
@get:SuppressLint("HardwareIds")
val Context.meid: String?
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        telephonyManager.meid
    } else {
        null
    }

/**
 * A missing package throws NameNotFoundException, which callers must handle.
 */
@get:Throws(PackageManager.NameNotFoundException::class)
val Context.packageInfo: PackageInfo
    get() {
        return packageManager.getPackageInfo(
            packageName,
            PackageManager.GET_META_DATA
        )
    }

val Context.telephonyManager: TelephonyManager
    get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

/**
 * A suffix is built only for ids containing "ks" or "douyin". "ks" is checked first, so an id with
 * both uses TurboHelper. For example, "douyin_main" with channel "abc" gives "-abc". A blank
 * channel or a failure gives "".
 */
fun Context.getChannelSuffix(appChannelId: String): String {
    return kotlin.runCatching {
        when {
            appChannelId.contains("ks") -> {
                val channel = TurboHelper.getChannel(this)
                if (channel.isNullOrBlank()) {
                    ""
                } else {
                    "-$channel"
                }
            }

            appChannelId.contains("douyin") -> {
                val channel = HumeSDK.getChannel(this)
                if (channel.isNullOrBlank()) {
                    ""
                } else {
                    "-$channel"
                }
            }

            else -> {
                ""
            }
        }
    }.getOrDefault("")
}

/**
 * 获取屏幕宽高
 */
fun Context.getScreenBounds(): Rect {
	// On API 30 and later, the bounds come from the maximum window metrics. Older versions fall
	// back to display metrics.
	return if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		windowManager.maximumWindowMetrics.bounds
    } else {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(metrics)
        // Left and top stay 0, so width() and height() equal the pixel counts.
        Rect().apply { right = metrics.widthPixels; bottom = metrics.heightPixels }
    }
}

val Context.windowManager get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager
