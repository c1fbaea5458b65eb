/*
 * Captures deep-link URIs from the activity's intents, keeps the first and the most recent, and
 * makes them available to Dart. Each accepted link is pushed out through sendEvent, and both
 * stored values can be read through onMethodCall. onAttachedToActivity registers for new intents
 * and sends the launching intent through the same onNewIntent path, so a cold-start link becomes
 * initialLink. dispose clears both values.
 */
package applink

import android.app.Activity
import android.content.Intent
import app.config.AppConfig
import app.eventsink.EventStreamHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.json.JSONObject

class AppLinkPlugin(binding: FlutterPlugin.FlutterPluginBinding) :
    EventStreamHandler(binding, "app.link/events"),
    PluginRegistry.NewIntentListener {

    /**
     * Set only by the first accepted link and kept until dispose; later links update latestLink
     * alone.
     */
    private var initialLink: String? = null
    private var latestLink: String? = null
    private var activity: Activity? = null

    override fun dispose(binding: FlutterPlugin.FlutterPluginBinding) {
        super.dispose(binding)
        initialLink = null
        latestLink = null
    }

    fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The listener is registered before the launch intent is handled, so every later intent
        // reaches onNewIntent.
        binding.addOnNewIntentListener(this)
        activity = binding.activity
        val intent = activity?.intent ?: return
        // An intent restored from the recent tasks list is not a new link
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY !=
            Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
        ) {
            onNewIntent(intent)
        }
    }

    fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    fun onDetachedFromActivity() {
        activity = null
    }

    fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "applink:initLink" -> result.success(initialLink)
            "applink:latestLink" -> result.success(latestLink)
            else -> result.notImplemented()
        }
    }

    fun onReattachedToActivityForConfigChanges(
        binding: ActivityPluginBinding
    ) {
        binding.addOnNewIntentListener(this)
        activity = binding.activity
    }

    /**
     * Returning false leaves the intent to other listeners, and returning true marks it as
     * handled. A missing config object counts as having no schema, so every scheme passes.
     */
    override fun onNewIntent(intent: Intent): Boolean {
        val config = AppConfig.getObject("applink") ?: JSONObject()
        // When a schema is configured, only links with that scheme are handled
        if (!config.optString("schema").isNullOrBlank()
            && intent.scheme != config.optString("schema")
        ) {
            return false
        }
        // Intents without a data URI are ignored and never touch the stored links.
        val uri: String = intent.dataString ?: return false
        if (initialLink == null) {
            initialLink = uri
        }
        latestLink = uri
        sendEvent(null, uri)
        // Stores the handled intent on the activity, so activity.intent reflects the latest link.
        activity?.intent = intent
        return true
    }
}
