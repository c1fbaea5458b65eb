/*
 * Collects device, app and ad identifiers into an in-memory map and mirrors each one into the
 * multi-process MMKV store "device_info". saveDeviceInfo writes build, app version and screen
 * values on every call. Only after privacy consent does it read hardware and SIM identifiers
 * through saveValue, which falls back to the last stored string when a fresh read is blank.
 * saveAdIds and savePushToken add values as they arrive.
 */
package app.device

import android.os.Build
import app.core.App
import app.core.AppConfig
import app.privacy.PrivacyManager
import com.tencent.mmkv.MMKV

/**
 * 设备信息
 */
object DeviceInfo {
    val store = MMKV.mmkvWithID("device_info", MMKV.MULTI_PROCESS_MODE)
    
    /**
     * Written only by putValue and saveValue; getValues returns this same map, so callers see
     * later writes.
     */
    val data: MutableMap<String, Any?> by lazy {
        mutableMapOf()
    }

    fun getValues(): Map<String, Any?> {
        return data
    }
    
    // 有内容则保存，无内容则使用已缓存的值
    private fun saveValue(store: MMKV, key: String, value: String?) {
        // valueType is fixed to String, so only the String branch of each when below runs.
        val valueType: Class<*> = String::class.java
        if (value.isNullOrBlank()) {
            // A blank read, such as "" from getDeviceId, is replaced by the stored value, or by ""
            // if none exists, and that value is written back.
            val sval = store.decodeString(key) ?: ""
            data[key] = sval
            when(valueType){
                Int::class.java -> store.encode(key, sval as Int)
                String::class.java -> store.encode(key, sval)
                Long::class.java -> store.encode(key, sval as Long)
                else -> throw RuntimeException("not support type with $valueType")
            }
        } else {
            data[key] = value
            when(valueType){
                Int::class.java -> store.encode(key, value as Int)
                String::class.java -> store.encode(key, value)
                Long::class.java -> store.encode(key, value as Long)
                else -> throw RuntimeException("not support type with $valueType")
            }
        }
    }

    // 写入内存和MMKV，不做空值处理
    private inline fun <reified T : Any> putValue(store: MMKV, key: String, value: T?) {
        data[key] = value
        // T is resolved at each call site: brand is String, osv is Int and appc is Long; any other
        // type throws.
        when (T::class) {
            Int::class -> store.encode(key, value as Int)
            String::class -> store.encode(key, value as String)
            Long::class -> store.encode(key, value as Long)
            else -> throw RuntimeException("not support type with ${T::class.java}")
        }
    }
    
    fun saveAdIds(oaid: String?, vaid: String?, aaid: String?) {
        // Null ids become "", so T stays String.
        putValue(store, "oaid", oaid ?: "")
        putValue(store, "vaid", vaid ?: "")
        putValue(store, "aaid", aaid ?: "")
    }

    fun savePushToken(token: String) {
        putValue(store, "pushtoken", token)
    }

    fun saveDeviceInfo(app: App) {
        putValue(store, "brand", Build.BRAND)
        putValue(store, "model", Build.MODEL)
        putValue(store, "from", getAppChannelId(app))
        putValue(store, "deviceid", AppConfig.getDeviceId())
        putValue(store, "os", "android")
        val osv = Build.VERSION.SDK_INT
        putValue(store, "osv", osv)
        val pkginfo = getPackageInfo(App.getApp())
        putValue(store, "appv", pkginfo.versionName)
        // longVersionCode exists from API 28 (P); older devices widen the int versionCode.
        val appc =
            if (osv >= Build.VERSION_CODES.P) pkginfo.longVersionCode else pkginfo.versionCode.toLong()
        putValue(store, "appc", appc)
        val screenSize = getScreenBounds(App.getApp())
        putValue(store, "sw", screenSize.width())
        putValue(store, "sh", screenSize.height())
        // Without consent these keys stay out of data, though earlier values remain in MMKV.
        if (PrivacyManager.isPrivacyAgreed()){
            OaidHelper.initSdk(app)

            val oapp = App.getApp()
            saveValue(store, "imei", getDeviceId(oapp, ""))
            saveValue(store, "aid", getAndroidId(oapp, ""))
            saveValue(store, "mac", getMacAddress(oapp, ""))
            saveValue(store, "imsi", getSubscriptionId(oapp))
            saveValue(store, "oper", getSimOperator(oapp))
        }
    }
}
