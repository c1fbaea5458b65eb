// Stand-in for the Flutter embedding (not served by any registry): what an ActivityAware plugin gets of the host activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry;

public interface ActivityPluginBinding {
    Activity getActivity();

    void addActivityResultListener(PluginRegistry.ActivityResultListener listener);

    void removeActivityResultListener(PluginRegistry.ActivityResultListener listener);

    void addOnNewIntentListener(PluginRegistry.NewIntentListener listener);

    void removeOnNewIntentListener(PluginRegistry.NewIntentListener listener);

    /** The activity's androidx.lifecycle.Lifecycle; read it through FlutterLifecycleAdapter. */
    Object getLifecycle();
}
