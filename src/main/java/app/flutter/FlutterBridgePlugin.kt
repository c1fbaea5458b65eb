/*
 * Registers as a Flutter plugin whose attach and detach callbacks both have empty bodies.
 */
package app.flutter

import io.flutter.embedding.engine.plugins.FlutterPlugin

class FlutterBridgePlugin : FlutterPlugin {

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding)   {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }
}
