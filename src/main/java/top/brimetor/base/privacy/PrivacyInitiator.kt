package top.brimetor.base.privacy

import app.App

interface PrivacyInitiator {
    fun applyPrivacy(app: App, shouldUpdate: Boolean)
    fun checkProcess(process: String, shouldUpdate: Boolean): Boolean = true
    fun grantPrivacy(app: App)
    fun getOrder(): Int
}
