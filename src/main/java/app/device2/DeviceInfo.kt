/*
 * Collects device, app, screen, channel and system details and writes each one to an MMKV store
 * named "device_info", mirroring it into an in-memory map. initDeviceInfo is the main entry point.
 * It fills in app info, screen size, Android ID, channel string, device ID and system info, in
 * that order. The device ID lookup reads values that saveIds and migrateDeviceId may have stored
 * earlier, so calling those first changes which ID is chosen. Both the store and the map are
 * created lazily on first access.
 */
package app.device2

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.tencent.mmkv.MMKV
import com.meituan.android.walle.WalleChannelReader
import mmkv.plugin.MmkvPlugin

/**
 * 设备信息采集与 MMKV 持久化
 *
 * 负责收集设备的标识、应用版本、系统信息等数据，
 * 并将结果写入 MMKV 及内存缓存。
 */
object DeviceInfo {

    /**
     * The store is opened on first use, not when the object is loaded.
     */
    private val mmkvLazy = lazy { MmkvPlugin.getMmkv("device_info") }
    private val cacheLazy = lazy { mutableMapOf<String, Any?>() }

    private val mmkv: MMKV get() = mmkvLazy.value

    /**
     * 已采集字段的内存缓存
     */
    val cache: MutableMap<String, Any?> get() = cacheLazy.value

    // -------------------------------------------------------------------------
    // 辅助方法
    // -------------------------------------------------------------------------

    private fun storeValue(m: MMKV, key: String, value: String) {
        // A blank value keeps whatever was stored before, or an empty string if nothing was, so a
        // missing value never erases an earlier one; in both cases the cache is refreshed.
        if (value.isNotBlank()) {
            cache[key] = value
            m.encode(key, value)
        } else {
            val existing = m.decodeString(key) ?: ""
            cache[key] = existing
            m.encode(key, existing)
        }
    }

    private fun isValidId(id: String?): Boolean {
        if (id.isNullOrBlank()) return false
        // Rejects IDs made only of zeros and dashes: "0000-0000" strips to "" and fails, while
        // "00a0" leaves "a" and passes.
        val stripped = id.replace("-", "").replace("0", "")
        return stripped.isNotBlank()
    }

    fun getChannelName(): String {
        // Gets the application through reflection so the channel can be read without a
        // caller-supplied Context; any failure gives null and therefore "unknown".
        val app = runCatching {
            Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null) as Context
        }.getOrNull()
        return app?.let { getChannel(it) } ?: "unknown"
    }

    private fun getChannel(context: Context, default: String = "unknown"): String =
        runCatching {
            // A null channel and a thrown exception both fall back to the default, and each is
            // logged under the "DeviceSync" tag.
            WalleChannelReader.getChannel(context) ?: run {
                getLogger().logMessageWithTag("DeviceSync", "WalleChannelReader.getChannel() return null")
                default
            }
        }.onFailure { getLogger().logMessageWithTag("DeviceSync", it.stackTraceToString()) }
            .getOrDefault(default)

    // -------------------------------------------------------------------------
    // 设备 ID 获取
    // -------------------------------------------------------------------------

    private fun getDeviceId(context: Context): String {
        // The order of choice is the stored device ID, then the stored OAID, then the Android ID,
        // then a new random UUID. The first that passes isValidId is saved as "deviceid", so later
        // calls return it directly.
        val deviceId = mmkv.getString("deviceid", null) ?: ""
        if (isValidId(deviceId)) return deviceId

        val oaid = mmkv.getString("oaid", null) ?: ""
        if (isValidId(oaid)) {
            cache["deviceid"] = oaid
            mmkv.encode("deviceid", oaid)
            return oaid
        }

        val aid = context.getAndroidId("")
        if (isValidId(aid)) {
            cache["deviceid"] = aid
            mmkv.encode("deviceid", aid)
            return aid
        }

        // Produces a 32-character lowercase hex string: the UUID with its four dashes removed.
        val newId = java.util.UUID.randomUUID().toString().replace("-", "").lowercase()
        cache["deviceid"] = newId
        mmkv.encode("deviceid", newId)
        return newId
    }

    // -------------------------------------------------------------------------
    // 地区 & 语言
    // -------------------------------------------------------------------------

    private fun getCountryCode(): String {
        val country = java.util.Locale.getDefault().country
        return country.uppercase(java.util.Locale.ROOT)
    }

    private fun getLocale(): String {
        val locale = java.util.Locale.getDefault()
        val language = locale.language.ifEmpty { "unknown" }
        val region = locale.country
        // Any Chinese language maps to a script tag. Region TW or HK gives "zh_Hant", and every
        // other region, including none, gives "zh_Hans_CN". Other languages return only the
        // language code, for example "en".
        return if (language.startsWith("zh")) {
            when (region.uppercase(java.util.Locale.ROOT)) {
                "TW", "HK" -> "zh_Hant"
                else -> "zh_Hans_CN"
            }
        } else {
            language
        }
    }

    // -------------------------------------------------------------------------
    // MMKV 更新
    // -------------------------------------------------------------------------

    /**
     * 迁移老用户数据
     */
    fun migrateDeviceId(oldDeviceId: String) {
        // Trimmed input that fails isValidId is ignored, so an all-zero old ID cannot replace the
        // current one.
        val id = oldDeviceId.trim().takeIf(::isValidId) ?: return
        storeValue(mmkv, "deviceid", id)
    }

    /**
     * 存储广告 ID
     */
    fun saveIds(oaid: String?, vaid: String?, aaid: String?) {
        // OAIDs that are blank or start with five zeros are stored as empty, so getDeviceId skips
        // them. vaid and aaid are stored as given, with null turned into an empty string.
        if (oaid.isNullOrBlank() || oaid.startsWith("00000")) {
            mmkv.encode("oaid", "").also { cache["oaid"] = "" }
        } else {
            mmkv.encode("oaid", oaid).also { cache["oaid"] = oaid }
        }
        mmkv.encode("vaid", vaid ?: "").also { cache["vaid"] = vaid ?: "" }
        mmkv.encode("aaid", aaid ?: "").also { cache["aaid"] = aaid ?: "" }
    }

    /**
     * 存储推送 Token
     */
    fun savePushToken(token: String) {
        mmkv.encode("pushtoken", token).also { cache["pushtoken"] = token }
    }

    /**
     * 收集并更新应用信息
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun updateAppInfo(context: Context) {
        val info = context.applicationContext.packageInfo
        mmkv.encode("appv", info.versionName ?: "unknown").also { cache["appv"] = info.versionName ?: "unknown" }

        // longVersionCode exists from Android P onward; older releases widen the int versionCode
        // to Long, so "appc" is always stored as a Long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mmkv.encode("appc", info.longVersionCode).also { cache["appc"] = info.longVersionCode }
        } else {
            @Suppress("DEPRECATION")
            mmkv.encode("appc", info.versionCode.toLong())
                .also { cache["appc"] = info.versionCode.toLong() }
        }

        mmkv.encode("packageName", info.packageName).also { cache["packageName"] = info.packageName }
    }

    /**
     * 更新系统信息
     */
    fun updateSystemInfo() {
        mmkv.encode("brand", Build.BRAND ?: "unknown").also { cache["brand"] = Build.BRAND ?: "unknown" }
        mmkv.encode("model", Build.MODEL ?: "unknown").also { cache["model"] = Build.MODEL ?: "unknown" }
        mmkv.encode("os", "android").also { cache["os"] = "android" }
        mmkv.encode("osv", Build.VERSION.SDK_INT).also { cache["osv"] = Build.VERSION.SDK_INT }
        mmkv.encode("locale", getLocale()).also { cache["locale"] = getLocale() }
        mmkv.encode("account_country_code", getCountryCode()).also { cache["account_country_code"] = getCountryCode() }
    }

    // -------------------------------------------------------------------------
    // 初始化入口
    // -------------------------------------------------------------------------

    @Throws(PackageManager.NameNotFoundException::class)
    fun initDeviceInfo(context: Context, defaultChannel: String) {
        val app = context.applicationContext

        // If the package lookup throws, initialization stops before any screen, channel or ID
        // value is written.
        updateAppInfo(context)

        val bounds = app.getScreenBounds()

        mmkv.encode("sw", bounds.width()).also { cache["sw"] = bounds.width() }
        mmkv.encode("sh", bounds.height()).also { cache["sh"] = bounds.height() }

        // Uses storeValue, so an empty Android ID keeps the previously stored "aid".
        storeValue(mmkv, "aid", app.getAndroidId(""))

        val channel = getChannel(app, defaultChannel)
        // The "from" value is the channel followed by whatever suffix getChannelSuffix returns for
        // that channel.
        val from = channel + app.getChannelSuffix(channel)
        mmkv.encode("from", from).also { cache["from"] = from }

        // getDeviceId writes only newly chosen IDs; this write also puts an already stored ID,
        // returned early without a cache update, into the cache.
        val deviceId = getDeviceId(context)
        mmkv.encode("deviceid", deviceId).also { cache["deviceid"] = deviceId }

        updateSystemInfo()
    }

    /**
     * 获取 MMKV 中已存储的安卓 ID
     */
    fun getAid(): String? = mmkv.getString("aid", "")
}
