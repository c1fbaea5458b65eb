// Stand-in for the Flutter embedding (not served by any registry): the engine's set of plugins, one per class.
package io.flutter.embedding.engine.plugins;

import java.util.Set;

public interface PluginRegistry {
    /** Attaches the plugin; a plugin whose class is already registered is ignored. */
    void add(FlutterPlugin plugin);

    void add(Set<FlutterPlugin> plugins);

    boolean has(Class<? extends FlutterPlugin> pluginClass);

    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);

    /** Detaches and drops the plugin of that class, if any. */
    void remove(Class<? extends FlutterPlugin> pluginClass);

    void removeAll();
}
