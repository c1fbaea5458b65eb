// Stand-in for the Flutter embedding (not served by any registry): one method call coming from Dart.
package io.flutter.plugin.common;

import java.util.Map;
import org.json.JSONObject;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        if (method == null) {
            throw new IllegalArgumentException("Parameter method must not be null.");
        }
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** The value under key when the arguments are a Map or a JSONObject; null otherwise. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        if (arguments instanceof JSONObject) {
            Object value = ((JSONObject) arguments).opt(key);
            return value == JSONObject.NULL ? null : (T) value;
        }
        return null;
    }

    public boolean hasArgument(String key) {
        if (arguments instanceof Map) {
            return ((Map<?, ?>) arguments).containsKey(key);
        }
        if (arguments instanceof JSONObject) {
            return ((JSONObject) arguments).has(key);
        }
        return false;
    }

    @Override
    public String toString() {
        return "MethodCall(" + method + ", " + arguments + ")";
    }
}
