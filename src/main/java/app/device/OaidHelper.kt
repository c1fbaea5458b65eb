/*
 * Initializes the OAID identifier SDK and stores the advertising ids it reports. init clears the
 * certificate flag and calls initSdk. initSdk loads the certificate from AppConfig only while the
 * flag is false, then sets a global timeout and starts the SDK with this object as listener.
 * Failures are caught and logged, never thrown. The SDK later calls onSupport with the
 * identifiers.
 */
package app.device

import android.content.Context
import android.util.Log
import app.AppConfig
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier

object OaidHelper : IIdentifierListener {
    /**
     * Becomes true only when InitCert returns true, so every initSdk call retries the certificate
     * until one succeeds.
     */
    private var certReady = false

    fun oaidCert(context: Context): String = AppConfig.getOaidCert() ?: ""

    fun init(context: Context) {
        // 重置证书状态，强制重新初始化
        certReady = false
        initSdk(context)
    }

    fun initSdk(context: Context) {
        if (!certReady) {
            Log.d("OAIDHelper", "init oaid cert")
            runCatching {
                certReady = MdidSdkHelper.InitCert(context, oaidCert(context))
            }.onFailure {
                Log.e("OAIDHelper", "init cert failed", it)
            }
            if (!certReady) {
                Log.w("OAIDHelper", "cert init failed")
            }
        }
        runCatching {
            MdidSdkHelper.setGlobalTimeout(5000)
        }.onFailure {
            it.printStackTrace()
        }

        runCatching {
            MdidSdkHelper.InitSdk(context, false, true, true, true, this)
        }.onFailure {
            it.printStackTrace()
        }
    }

    /**
     * A null supplier saves nothing; otherwise oaid, vaid and aaid are written to DeviceInfoCache
     * together.
     */
    override fun onSupport(supplier: IdSupplier?) {
        supplier?.let {
            DeviceInfoCache.saveAdIds(it.oaid, it.vaid, it.aaid)
        }
    }

}
