// Stand-in for the Flutter embedding (not served by any registry): the engine's plugin registry. It attaches
// each plugin to the engine and, for ActivityAware plugins, to the host activity, and hands the activity's
// results and new intents to the listeners the plugins registered.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Intent;
import androidx.lifecycle.Lifecycle;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlutterEngineConnectionRegistry implements PluginRegistry {
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private ActivityBinding activityBinding;
    private boolean waitingForReattachment;

    public FlutterEngineConnectionRegistry(FlutterPlugin.FlutterPluginBinding pluginBinding) {
        this.pluginBinding = pluginBinding;
    }

    @Override
    public void add(FlutterPlugin plugin) {
        if (has(plugin.getClass())) {
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware && activityBinding != null) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    @Override
    public void add(Set<FlutterPlugin> plugins) {
        for (FlutterPlugin plugin : plugins) {
            add(plugin);
        }
    }

    @Override
    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    @Override
    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    @Override
    public void remove(Class<? extends FlutterPlugin> pluginClass) {
        FlutterPlugin plugin = plugins.get(pluginClass);
        if (plugin == null) {
            return;
        }
        if (plugin instanceof ActivityAware && activityBinding != null) {
            ((ActivityAware) plugin).onDetachedFromActivity();
        }
        plugin.onDetachedFromEngine(pluginBinding);
        plugins.remove(pluginClass);
    }

    @Override
    public void removeAll() {
        for (Class<? extends FlutterPlugin> pluginClass : new ArrayList<>(plugins.keySet())) {
            remove(pluginClass);
        }
    }

    /**
     * Attaches the ActivityAware plugins to the activity through one new binding: onAttachedToActivity,
     * or onReattachedToActivityForConfigChanges after detachFromActivityForConfigChanges. An activity
     * still attached is detached first.
     */
    public void attachToActivity(Activity activity, Lifecycle lifecycle) {
        detachFromActivity();
        boolean reattach = waitingForReattachment;
        waitingForReattachment = false;
        activityBinding = new ActivityBinding(activity, lifecycle);
        for (ActivityAware plugin : activityAwarePlugins()) {
            if (reattach) {
                plugin.onReattachedToActivityForConfigChanges(activityBinding);
            } else {
                plugin.onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivityForConfigChanges() {
        if (activityBinding == null) {
            return;
        }
        waitingForReattachment = true;
        for (ActivityAware plugin : activityAwarePlugins()) {
            plugin.onDetachedFromActivityForConfigChanges();
        }
        activityBinding = null;
    }

    public void detachFromActivity() {
        if (activityBinding == null) {
            return;
        }
        for (ActivityAware plugin : activityAwarePlugins()) {
            plugin.onDetachedFromActivity();
        }
        activityBinding = null;
    }

    public boolean isAttachedToActivity() {
        return activityBinding != null;
    }

    /** Offers the result to the listeners in the order they were added, until one returns true. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityBinding binding = activityBinding;
        if (binding == null) {
            return false;
        }
        // Stops at the first listener that returns true, so later listeners never see the result;
        // Flutter's binding calls every listener and returns whether any of them consumed it.
        for (io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener
                : new ArrayList<>(binding.resultListeners)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }

    /** Offers the intent to the listeners in the order they were added, until one returns true. */
    public boolean onNewIntent(Intent intent) {
        ActivityBinding binding = activityBinding;
        if (binding == null) {
            return false;
        }
        // Same first-true stop as for results; Flutter's binding offers the intent to every
        // listener and returns whether any returned true.
        for (io.flutter.plugin.common.PluginRegistry.NewIntentListener listener
                : new ArrayList<>(binding.newIntentListeners)) {
            if (listener.onNewIntent(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Detaches from the activity, then every plugin from the engine. */
    public void destroy() {
        detachFromActivity();
        removeAll();
    }

    private List<ActivityAware> activityAwarePlugins() {
        List<ActivityAware> result = new ArrayList<>();
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                result.add((ActivityAware) plugin);
            }
        }
        return result;
    }

    /**
     * Only result and new-intent listeners exist in this stub; Flutter's binding also keeps
     * request-permissions, user-leave-hint and saved-state listeners.
     */
    private static final class ActivityBinding implements ActivityPluginBinding {
        private final Activity activity;
        private final Lifecycle lifecycle;
        /**
         * Lists keep insertion order and duplicates, so a listener added twice is called twice;
         * Flutter's binding holds its listeners in sets with no fixed order.
         */
        final List<io.flutter.plugin.common.PluginRegistry.ActivityResultListener> resultListeners =
                new ArrayList<>();
        final List<io.flutter.plugin.common.PluginRegistry.NewIntentListener> newIntentListeners =
                new ArrayList<>();

        ActivityBinding(Activity activity, Lifecycle lifecycle) {
            this.activity = activity;
            this.lifecycle = lifecycle;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addActivityResultListener(
                io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener) {
            resultListeners.add(listener);
        }

        @Override
        public void removeActivityResultListener(
                io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener) {
            resultListeners.remove(listener);
        }

        @Override
        public void addOnNewIntentListener(io.flutter.plugin.common.PluginRegistry.NewIntentListener listener) {
            newIntentListeners.add(listener);
        }

        @Override
        public void removeOnNewIntentListener(
                io.flutter.plugin.common.PluginRegistry.NewIntentListener listener) {
            newIntentListeners.remove(listener);
        }

        /**
         * Returns the Lifecycle itself; Flutter returns a HiddenLifecycleReference wrapping it,
         * which FlutterLifecycleAdapter unwraps, so only this stub lets callers cast the value
         * straight to Lifecycle.
         */
        @Override
        public Object getLifecycle() {
            return lifecycle;
        }
    }
}
