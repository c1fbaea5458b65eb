/*
 * Registers as a Flutter plugin but does nothing when attached to or detached from an engine.
 */
package app.qq

import io.flutter.embedding.engine.plugins.FlutterPlugin

class NoopFlutterPlugin : FlutterPlugin {
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }
}
