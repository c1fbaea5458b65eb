/*
 * Base class for analytics backends. Subclasses send events and exceptions, and applying privacy
 * registers the backend with AnalysisDispatcher under its name.
 */
package top.brimetor.base.analysis

import analytics.AnalysisDispatcher
import app.App
import top.brimetor.base.privacy.PrivacyInitiator

/**
 * 分析提供者
 */
abstract class AnalysisProvider : PrivacyInitiator {

    /**
     * 分析提供者名称
     */
    abstract fun getName(): String

    abstract fun reportEvent(
        app: App,
        name: String,
        params: Map<String, String>?
    )

    /**
     * 上报异常信息
     * @param exception 异常信息
     */
    abstract fun reportException(app: App, exception: String)

    /**
     * Registers whatever agreed is, so a backend is registered even when consent is refused.
     */
    override fun applyPrivacy(app: App, agreed: Boolean) {
        //注册分析后端
        AnalysisDispatcher.registerProvider(getName(), this)
    }

    override fun getOrder() = 100
}
