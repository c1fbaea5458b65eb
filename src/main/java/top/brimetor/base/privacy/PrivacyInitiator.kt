/*
 * Contract for components set up once privacy consent is decided; checkProcess allows every
 * process unless overridden.
 */
package top.brimetor.base.privacy

import app.App

interface PrivacyInitiator {
    fun applyPrivacy(app: App, agreed: Boolean)
    fun checkProcess(process: String, isMainProcess: Boolean): Boolean = true
    fun grantPrivacy(app: App)
    fun getOrder(): Int
}
