/*
 * Feeds the user's privacy decision to the AMap SDK through MapsInitializer: consent marks the
 * terms shown and accepted, refusal sets those flags false. Any error from the SDK is logged
 * instead of propagated, and checkProcess reports only the main process as eligible.
 */
package top.brimetor.map.amap

import app.App
import app.AppLog

import com.amap.api.maps.MapsInitializer

import top.brimetor.base.privacy.PrivacyInitiator

internal class AMapInitiator : PrivacyInitiator {
    override fun applyPrivacy(app: App, agreed: Boolean) {
        try {
            AppLog.logInfo("", "$agreed")
            // The consent path reuses grantPrivacy so both routes set the same flags.
            if (agreed) {
                grantPrivacy(app)
            } else {
                MapsInitializer.updatePrivacyShow(app.applicationContext, false, false)
                MapsInitializer.updatePrivacyAgree(app.applicationContext, false)
            }
        } catch (e: Throwable) {
            AppLog.logError("", "", e)
        }
    }

    override fun checkProcess(process: String, isMainProcess: Boolean): Boolean {
        return isMainProcess
    }

    override fun grantPrivacy(app: App) {
        MapsInitializer.updatePrivacyShow(app.applicationContext, true, true)
        MapsInitializer.updatePrivacyAgree(app.applicationContext, true)
    }

    override fun getOrder() = 100
}
