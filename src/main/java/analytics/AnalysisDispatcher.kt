/*
 * Sends analytics events and exception text to every provider registered by name, passing the
 * application context from App.getApp().
 */
package analytics

import app.App
import top.brimetor.base.analysis.AnalysisProvider

internal object AnalysisDispatcher {

    private val providers: MutableMap<String, AnalysisProvider> = mutableMapOf()

    fun registerProvider(name: String, eventConsumer: AnalysisProvider) {
        // Registering under a name already in use replaces the earlier provider.
        providers[name] = eventConsumer
    }

    fun trackEvent(name: String, map: Map<String, String>?) {
        if (name.isBlank()) {
            return
        }
        providers.values.forEach {
            it.reportEvent(App.getApp(), name, map)
        }
    }

    fun trackException(exception: String) {
        providers.values.forEach {
            it.reportException(App.getApp(), exception)
        }
    }
}
