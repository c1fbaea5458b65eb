/*
 * Declares a Flutter plugin whose attach and detach callbacks are empty, so it registers no
 * channels and holds no state.
 */
package plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin

class EnginePlugin : FlutterPlugin {
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
