/*
 * Implements FlutterPlugin with empty attach and detach callbacks, so registering it sets up
 * nothing.
 */
package flutter.plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin

class EmptyFlutterPlugin : FlutterPlugin {

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }

}
