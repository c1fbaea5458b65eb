/*
 * Starts step counting once the user agrees to the privacy terms: it records the agreement,
 * attaches StepCountReporter as the listener, then starts the step service, in the main process
 * only.
 */
package top.brimetor.third.stepcounter

import app.App
import app.stepcounter.StepCounterManager
import top.brimetor.base.privacy.PrivacyInitiator
import tracking.StepCountReporter

class StepCounterInitiator : PrivacyInitiator {
    override fun grantPrivacy(app: App) {
        StepCounterManager.onPrivacyAgreed()
        StepCounterManager.setListener(StepCountReporter)
        StepCounterManager.startStepService()
    }

    override fun applyPrivacy(app: App, agreed: Boolean) {
        if (agreed) grantPrivacy(app)
    }

    override fun checkProcess(process: String, isMainProcess: Boolean): Boolean = isMainProcess

    override fun getOrder(): Int = 100
}
