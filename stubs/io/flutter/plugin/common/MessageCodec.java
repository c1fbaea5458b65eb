// Stand-in for the Flutter embedding (not served by any registry): codec marker type; messages pass
// between the stand-in messenger and its callers as plain Java objects, so nothing is encoded.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
