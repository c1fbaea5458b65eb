package resource

import io.flutter.embedding.engine.plugins.FlutterPlugin
import map.amap.LifecycleProvider
import top.brimetor.map.amap.platform.MuaMapViewFactory

/**
 * Registers the map's platform view type with the engine of each binding.
 */
class PluginRegistry private constructor() {

    fun register(binding: FlutterPlugin.FlutterPluginBinding, lifecycleProvider: LifecycleProvider) {
        binding.platformViewRegistry.registerViewFactory(
            MuaMapViewFactory.VIEW_TYPE,
            MuaMapViewFactory(binding.binaryMessenger, lifecycleProvider)
        )
    }

    companion object {
        val registry = PluginRegistry()
    }
}
