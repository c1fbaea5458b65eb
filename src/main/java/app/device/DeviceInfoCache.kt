/*
 * Gathers device, app and identifier values into an in-memory map and writes each one to a
 * multi-process MMKV store as well. saveDeviceInfo first records build, package and screen values.
 * Only after the privacy agreement is accepted does it add identifiers from the Context helpers
 * and rewrite "from" with the channel suffix. Nothing here reloads the map from MMKV, so
 * deviceInfo is empty until a save call runs in this process.
 */
package app.device

import android.os.Build
import app.App
import app.AppConfig
import com.tencent.mmkv.MMKV
import privacy.PrivacyManager

object DeviceInfoCache {

    // 启用多进程模式
    private val store = MMKV.mmkvWithID("device_info", MMKV.MULTI_PROCESS_MODE)

    private val infoMap by lazy { mutableMapOf<String, Any>() }

    /**
     * Returns the live map itself, so readers see later writes and can also change it.
     */
    val deviceInfo get() = infoMap

    // 写入内存缓存，并按类型持久化到MMKV
    private inline fun <reified T : Any> MMKV.putValue(key: String, value: T) {
        infoMap[key] = value
        when (T::class) {
            Int::class -> encode(key, value as Int)
            String::class -> encode(key, value as String)
            Long::class -> encode(key, value as Long)
            else -> throw RuntimeException("not support type with ${T::class.java}")
        }
    }

    // 值为空白时沿用MMKV中已缓存的值
    fun MMKV.putStringOrCache(key: String, value: String) {
        if (value.isNotBlank()) {
            putValue(key, value)
        } else {
            val cacheValue = decodeString(key) ?: ""
            putValue(key, cacheValue)
        }
    }

    fun saveAdIds(oaid: String?, vaid: String?, aaid: String?) {
        // Null ids are stored as "" and replace any stored value, unlike putStringOrCache.
        store.putValue("oaid", oaid ?: "")
        store.putValue("vaid", vaid ?: "")
        store.putValue("aaid", aaid ?: "")
    }

    fun saveDeviceInfo(app: App) {
        store.putValue("brand", Build.BRAND)
        store.putValue("model", Build.MODEL)
        store.putValue("from", app.getAppChannelId())
        store.putValue("deviceid", AppConfig.deviceId)
        store.putValue("os", "android") // 系统
        val sdkInt = Build.VERSION.SDK_INT
        store.putValue("osv", sdkInt)
        val packageInfo = App.getApp().packageInfo

        store.putValue("appv", packageInfo.versionName ?: "") // app版本
        // longVersionCode needs API 28, and the older branch widens to Long, so "appc" is always
        // encoded as a Long.
        if (sdkInt >= Build.VERSION_CODES.P) {
            store.putValue("appc", packageInfo.longVersionCode) // app 版本code
        } else {
            @Suppress("DEPRECATION")
            store.putValue("appc", packageInfo.versionCode.toLong()) // app 版本code
        }
        val screenBounds = App.getApp().screenBounds
        store.putValue("sw", screenBounds.width())
        store.putValue("sh", screenBounds.height())

        // 同意隐私协议后才采集设备标识
        if (PrivacyManager.isPrivacyAgreed()) {
            OaidHelper.initSdk(app)
            App.getApp().run {
                with(store) {
                    putStringOrCache("imei", getImei(""))
                    putStringOrCache("aid", getAndroidId(""))
                    putStringOrCache("mac", getMacAddress(""))
                    putStringOrCache("imsi", getSubscriptionIdString())
                    putStringOrCache("oper", getSimOperator())
                    // Replaces the "from" written above, so channel "ks01" with suffix "-abc"
                    // becomes "ks01-abc".
                    putValue(
                        "from",
                        "${app.getAppChannelId()}${getChannelSuffix(app.getAppChannelId())}"
                    )
                }
            }
        }
    }
}
