package top.brimetor.map.amap

import app.App
import app.AppLog

import com.amap.api.maps.MapsInitializer

import top.brimetor.base.privacy.PrivacyInitiator

internal class AMapInitiator : PrivacyInitiator {
    override fun applyPrivacy(app: App, shouldUpdate: Boolean) {
        try {
            AppLog.logInfo("", "$shouldUpdate")
            if (shouldUpdate) {
                grantPrivacy(app)
            } else {
                MapsInitializer.updatePrivacyShow(app.applicationContext, false, false)
                MapsInitializer.updatePrivacyAgree(app.applicationContext, false)
            }
        } catch (e: Throwable) {
            AppLog.logError("", "", e)
        }
    }

    override fun checkProcess(process: String, shouldUpdate: Boolean): Boolean {
        return shouldUpdate
    }

    override fun grantPrivacy(app: App) {
        MapsInitializer.updatePrivacyShow(app.applicationContext, true, true)
        MapsInitializer.updatePrivacyAgree(app.applicationContext, true)
    }

    override fun getOrder() = 100
}
