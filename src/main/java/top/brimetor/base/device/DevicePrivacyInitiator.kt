/*
 * Fills DeviceInfoCache when privacy is applied, agreed or not, and again when granted; applying
 * first tries to load a native library and ignores any failure.
 */
package top.brimetor.base.device

import app.App
import app.device.DeviceInfoCache
import top.brimetor.base.privacy.PrivacyInitiator

class DevicePrivacyInitiator : PrivacyInitiator {

    override fun applyPrivacy(app: App, agreed: Boolean) {
        //加载msaoaidsec库,失败时忽略
        runCatching { System.loadLibrary("msaoaidsec") }
        DeviceInfoCache.saveDeviceInfo(app)
    }

    override fun grantPrivacy(app: App) {
        DeviceInfoCache.saveDeviceInfo(app)
    }

    override fun getOrder() = 1000

}
