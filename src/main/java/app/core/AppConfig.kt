/*
 * Keeps app-wide settings in one MMKV store shared across processes: a device id, an OAID
 * certificate and the privacy consent flag with its version. Setting consent to true also stores
 * version "1", and checkPrivacy clears consent on the xiaomi channel whenever the stored version
 * is not "1".
 */
package app.core

import app.device.getAppChannelId
import com.tencent.mmkv.MMKV
import java.util.UUID

object AppConfig {
    private val store = MMKV.mmkvWithID("app_config", MMKV.MULTI_PROCESS_MODE)

    /**
     * Computed once per process. A missing or blank stored id is replaced by a random UUID with
     * its dashes removed, which is 32 lowercase hex characters, and that value is persisted for
     * later runs.
     */
    private val deviceIdLazy = lazy {
        var deviceId = store.decodeString("device_id")
        if (deviceId.isNullOrBlank()) {
            deviceId = UUID.randomUUID().toString().replace("-", "").lowercase()
            store.encode("device_id", deviceId)
        }
        deviceId
    }

    val deviceId: String
        get() = deviceIdLazy.value

    /**
     * The getter reads the store every time, so a value written by another process is seen.
     */
    var oaidCert: String? = null
        get() = store.decodeString("oaid_cert", null)
        set(value) {
            store.encode("oaid_cert", value)
            field = value
        }

    // 是否同意小米隐私协议
    var isPrivacyAgreed: Boolean = false
        get() = store.decodeBool("privacy_agree", false)
        set(value) {
            store.encode("privacy_agree", value)
            if (value) {
                // 设置当前的隐私协议版本号，当隐私协议设置变更的时候，版本号可只要不同，通过该版本号，即可判断是否重新同意隐私协议
                store.encode("privacy_version", "1")
            }
            field = value
        }

    fun checkPrivacy() {
        if (getAppChannelId(App.app) == "xiaomi") {
            // 判断隐私协议版本是否变更了，如果变更了，要求重新同意
            if (store.getString("privacy_version", "") != "1") {
                isPrivacyAgreed = false
            }
        }
    }
}
