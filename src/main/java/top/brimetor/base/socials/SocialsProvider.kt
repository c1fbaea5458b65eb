/*
 * Base for social-platform integrations: applyPrivacy registers the provider with SocialsManager
 * under its getPlatform value, whatever the consent flag, and checkProcess answers true only for
 * the main process. Every feature defaults to a refusal, so a subclass overrides just what its
 * platform supports.
 */
package top.brimetor.base.socials

import android.app.Activity
import android.content.Intent

import app.App

import share.LoginResult
import share.PayResult
import share.ShareData
import share.ShareState

import socials.Platform
import socials.SocialsManager

import top.brimetor.base.privacy.PrivacyInitiator

abstract class SocialsProvider : PrivacyInitiator {
    override fun applyPrivacy(app: App, agreed: Boolean) {
        SocialsManager.register(getPlatform(), this)
    }

    override fun checkProcess(process: String, isMainProcess: Boolean): Boolean {
        return isMainProcess
    }

    abstract fun getPlatform(): Platform

    /**
     * The default calls back once with an unsupported result, so callers get an answer without a
     * separate capability check.
     */
    open fun login(activity: Activity?, callback: (LoginResult) -> Unit) {
        callback(LoginResult.unsupported())
    }

    open fun logout() = Unit

    open fun share(
        activity: Activity?,
        data: ShareData,
        socialsPlatform: Platform,
        callback: (ShareState) -> Unit
    ) {
        callback(ShareState.unsupported())
    }

    /**
     * These Boolean defaults return false, meaning the action was not handled.
     */
    open fun joinGroup(activity: Activity?, joinStr: String): Boolean = false

    open fun openChat(activity: Activity?, chatStr: String): Boolean = false

    open fun openApp(app: App): Boolean = false

    open fun isAppInstalled(app: App): Boolean = false

    open fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, intent: Intent?): Boolean = false

    open fun pay(activity: Activity?, payString: String, callback: (PayResult) -> Unit) {
        callback(PayResult.unsupported())
    }
}
