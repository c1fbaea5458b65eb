// Stand-in for the Flutter embedding (not served by any registry): maps Flutter asset names to APK asset paths.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    /** Flutter bundles its assets under "flutter_assets/" in the APK's assets. */
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
