/*
 * Keeps app settings in a multi-process MMKV store named app_config: a lazily generated device id,
 * an OAID certificate and a privacy-consent flag with a version marker. Consent granted through
 * setPrivacyAgreed(true) also writes version "1". For one channel id, checkPrivacyAgreement clears
 * consent whenever that marker is not "1", which forces a new agreement.
 */
package app

import app.device.getAppChannelId
import com.tencent.mmkv.MMKV
import java.util.Locale
import java.util.UUID

object AppConfig {
    /**
     * The getter reopens the store on every access; multi-process mode lets other processes of the
     * app see the same values.
     */
    private val mmkv: MMKV get() = MMKV.mmkvWithID("app_config", MMKV.MULTI_PROCESS_MODE)

    val deviceId by lazy {
        var id = mmkv.decodeString("device_id")
        if (id.isNullOrBlank()) {
            // Yields 32 lowercase hex characters; it is persisted once, so later launches reuse
            // it.
            id = UUID.randomUUID().toString().replace("-", "").lowercase()
            mmkv.encode("device_id", id)
        }
        id
    }


    fun getOaidCert(): String? {
        return mmkv.decodeString("oaid_cert", null)
    }

    fun isPrivacyAgreed(): Boolean {
        return mmkv.decodeBool("privacy_agree", false)
    }


    fun checkPrivacyAgreement() {
        if (App.getApp().getAppChannelId() == "xiaomi") {
            // For example, an install that agreed before the version marker existed has no
            // "privacy_version", so it reads "" and consent is reset to false.
            if (mmkv.getString("privacy_version", "") != "1") {
                setPrivacyAgreed(false)
            }
        }

    }


    fun setOaidCert(cert: String?) {
        mmkv.encode("oaid_cert", cert)
        oaidCert = cert
    }

    fun setPrivacyAgreed(agreed: Boolean) {
        mmkv.encode("privacy_agree", agreed)
        if (agreed) {
            mmkv.encode("privacy_version", "1")
        }
        privacyAgreed = agreed
    }

    private var privacyAgreed: Boolean = false


    private var oaidCert: String? = null
}
