/*
 * Registers itself with the shared PluginRegistry when attached to an engine, and exposes the
 * current activity's Lifecycle. The lifecycle is set on activity attach and reattach and cleared
 * on both detach paths, so it is null while no activity is bound.
 */
package map.amap

import androidx.lifecycle.Lifecycle
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter
import resource.PluginRegistry

class MapPlugin : FlutterPlugin, ActivityAware, LifecycleProvider {

    override var lifecycle: Lifecycle? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        lifecycle = FlutterLifecycleAdapter.getActivityLifecycle(binding)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        PluginRegistry.registry.register(flutterPluginBinding, this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }


    override fun onDetachedFromActivity() {
        lifecycle = null
    }

    /**
     * A config-change detach is treated like a full detach; reattaching reloads the lifecycle.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }
}
