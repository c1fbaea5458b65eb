// Stand-in for the Flutter embedding (not served by any registry): the engine without a Dart VM. It holds
// the messenger (DartExecutor), the platform view registry and the plugins, and connects them to the
// host activity.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import androidx.lifecycle.Lifecycle;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistryImpl;

public class FlutterEngine {
    private final Context applicationContext;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistryImpl platformViewRegistry = new PlatformViewRegistryImpl();
    private final FlutterEngineConnectionRegistry pluginRegistry;

    public FlutterEngine(Context context) {
        Context app = context.getApplicationContext();
        this.applicationContext = app != null ? app : context;
        this.pluginRegistry = new FlutterEngineConnectionRegistry(new FlutterPlugin.FlutterPluginBinding(
                applicationContext, this, dartExecutor, platformViewRegistry));
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewRegistryImpl getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    public void attachToActivity(Activity activity, Lifecycle lifecycle) {
        pluginRegistry.attachToActivity(activity, lifecycle);
    }

    public void detachFromActivityForConfigChanges() {
        pluginRegistry.detachFromActivityForConfigChanges();
    }

    public void detachFromActivity() {
        pluginRegistry.detachFromActivity();
    }

    /** Hands the result to the plugins' listeners until one returns true; returns whether one did. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return pluginRegistry.onActivityResult(requestCode, resultCode, data);
    }

    /** Hands the intent to the plugins' listeners until one returns true; returns whether one did. */
    public boolean onNewIntent(Intent intent) {
        return pluginRegistry.onNewIntent(intent);
    }

    /** Detaches the plugins from the activity, then from the engine. */
    public void destroy() {
        pluginRegistry.destroy();
    }
}
