package top.brimetor.third.stepcounter

import app.App
import app.stepcounter.StepCounterManager
import top.brimetor.base.privacy.PrivacyInitiator

class StepCounterInitiator : PrivacyInitiator {
    override fun grantPrivacy(app: App) {
        StepCounterManager.onPrivacyAgreed()
    }

    override fun applyPrivacy(app: App, agreed: Boolean) {
        // Declining is a no-op; only agreement reaches grantPrivacy and starts step counting.
        if (agreed) grantPrivacy(app)
    }

    override fun shouldInit(process: String, enabled: Boolean): Boolean = enabled

    override fun getOrder(): Int = 100
}
