// Stand-in for the Flutter embedding (not served by any registry): where plugins register their view factories.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** Returns false, registering nothing, when the view type already has a factory. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
