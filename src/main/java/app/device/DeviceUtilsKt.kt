/*
 * Context extensions that read device identifiers, the app channel, package info and screen size.
 * Each identifier reader first checks the privacy agreement and returns "" when it is not
 * accepted, whatever default was passed. Readers wrapped in runCatching fall back to the caller's
 * default when a value is missing or an exception is thrown. Because runCatching is inline, a bare
 * return inside its lambda leaves the whole function and skips fold.
 */
package app.device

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
import com.meituan.android.walle.WalleChannelReader
import com.bytedance.hume.readapk.HumeSDK
import com.kwai.monitor.payload.TurboHelper
import privacy.PrivacyManager
import java.net.NetworkInterface

/**
 * 获取Android ID
 *
 * @param default 获取失败时返回的缺省值
 */
@SuppressLint("HardwareIds")
fun Context.getAndroidId(default: String): String {
    // A null ANDROID_ID becomes the default inside the lambda; fold then also maps the invalid
    // constant and any exception to the default.
    return runCatching {
        // 没同意隐私协议，不允许获取设备id
        if (!PrivacyManager.isPrivacyAgreed()) {
            return ""
        }
        // 9774d56d682e549c 视为无效值，返回缺省值
        Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID) ?: default
    }
        .fold(
            onSuccess = { if ("9774d56d682e549c" == it) default else it },
            onFailure = { default },
        )
}

/**
 * Falls back to "unknown" when no channel is found; getChannelSuffix looks for substrings in this
 * value.
 */
fun Context.getAppChannelId(): String = WalleChannelReader.getChannel(this) ?: "unknown"

/**
 * 获取Imei
 *
 * @param default 获取失败时返回的缺省值
 */
fun Context.getImei(default: String): String {
    return runCatching {
        // 没同意隐私协议，不允许获取设备id
        if (!PrivacyManager.isPrivacyAgreed()) {
            return ""
        }
        // This return leaves the function directly, so fold only handles exceptions thrown while
        // checking the permission or reading the ids.
        return if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Tries the IMEI, then the MEID, then the default; meid gives null below API 26, so
            // older devices without an IMEI get the default.
            TelephonyManagerCompat.getImei(telephonyManager) ?: meid ?: default
        } else {
            default
        }
    }
        .fold(
            onSuccess = { it },
            onFailure = { default }
        )
}

/**
 * 获取SubscriptionId
 *
 * @param default 获取失败时返回的缺省值
 */
fun Context.getSubscriptionIdString(default: String = ""): String {
    return runCatching {
        // 没同意隐私协议，不允许获取设备id
        if (!PrivacyManager.isPrivacyAgreed()) {
            return ""
        }
        val num = TelephonyManagerCompat.getSubscriptionId(telephonyManager)
        // Int.MAX_VALUE is treated as no usable subscription and gives the default; any other id,
        // such as 1, gives "1".
        if (num != Int.MAX_VALUE) num.toString() else default
    }
        .fold(
            onSuccess = { it },
            onFailure = { default }
        )
}

/**
 * 获取Mac地址
 *
 * @param default 获取失败时返回的缺省值
 */
fun Context.getMacAddress(default: String): String {
    return runCatching {
        // 没同意隐私协议，不允许获取设备id
        if (!PrivacyManager.isPrivacyAgreed()) {
            return ""
        }
        // Picks the first interface named wlan0 in any letter case and prints its bytes as
        // uppercase hex joined by colons, as in "02:00:00:00:00:00". A missing interface or a null
        // hardware address gives the default.
        NetworkInterface
            .getNetworkInterfaces()
            .toList()
            .firstOrNull { itv -> itv.name.equals("wlan0", ignoreCase = true) }
            ?.hardwareAddress
            ?.mapIndexed { index, b ->
                if (index == 0) String.format("%02X", b)
                else String.format(":%02X", b)
            }
            ?.joinToString("")
            ?: default
    }
        .fold(
            onSuccess = { it },
            onFailure = { default }
        )
}

/**
 * Returns "" rather than null when privacy is declined and null below API 26. Reading it needs
 * READ_PHONE_STATE, which getImei checks before it gets here.
 */
val Context.meid: String?
    @SuppressLint("MissingPermission")
    get() {
        // 没同意隐私协议，不允许获取设备id
        if (!PrivacyManager.isPrivacyAgreed()) {
            return ""
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return telephonyManager.meid
        return null
    }

/**
 * 获取SIM卡运营商信息
 *
 * @param default 获取失败时返回的缺省值
 */
fun Context.getSimOperator(default: String = ""): String {
    return runCatching {
        // 没同意隐私协议，不允许获取设备id
        if (!PrivacyManager.isPrivacyAgreed()) {
            return ""
        }
        // simOperator is the MCC+MNC of the SIM provider, so a device without a SIM usually yields
        // an empty string.
        telephonyManager.simOperator ?: default
    }
        .fold(
            onSuccess = { it },
            onFailure = { default }
        )
}

val Context.packageInfo: PackageInfo
    get() = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)

val Context.telephonyManager: TelephonyManager
    get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

// 按渠道号读取对应SDK的分包渠道，返回 "-渠道" 形式的后缀
fun Context.getChannelSuffix(appChannelId: String): String {
    // "ks" is checked before "douyin", so a channel id that contains both uses TurboHelper. A null
    // or blank SDK channel and any Throwable give "".
    return try {
        // 没同意隐私协议，不允许获取设备id
        if (!PrivacyManager.isPrivacyAgreed()) {
            return ""
        }
        if (appChannelId.contains("ks")) {
            val channel = TurboHelper.getChannel(this)
            // The leading dash lets callers append the result straight after the channel id.
            if (!channel.isNullOrBlank()) "-$channel"
            else ""
        } else if (appChannelId.contains("douyin")) {
            val channel = HumeSDK.getChannel(this)
            if (!channel.isNullOrBlank()) "-$channel"
            else ""
        } else {
            ""
        }
    } catch (ignore: Throwable) {
        ""
    }
}

val Context.windowManager: WindowManager get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager
val Context.screenBounds: Rect
    get() {
        // API 30 and above read the bounds of the largest possible window; older releases fill
        // DisplayMetrics from the default display.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowManager.maximumWindowMetrics.bounds
        } else {
            val v = DisplayMetrics()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getMetrics(v)
            // Starting at 0,0 makes width() and height() equal the pixel size.
            Rect(0, 0, v.widthPixels, v.heightPixels)
        }
    }
