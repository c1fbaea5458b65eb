/*
 * Converts between JSON text and the Java values the harness compares. parse builds nested maps
 * and lists, narrowing int-sized numbers. write renders replies and arguments as compact JSON with
 * map keys sorted, so logged lines are stable to compare as strings.
 */
package testing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** JSON as the Dart side's standard codec hands it over: Integer (Long when too big), Map, List. */
public final class Json {
    private Json() {
    }

    public static Object parse(String text) {
        // Null or whitespace-only text parses to null rather than failing.
        if (text == null || text.trim().isEmpty()) return null;
        try {
            return convert(new JSONTokener(text.trim()).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad JSON: " + text, e);
        }
    }

    private static Object convert(Object v) throws JSONException {
        if (v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            // A key of digits alone stands for a Dart int key, which JSON cannot write.
            Map<Object, Object> map = new HashMap<>();
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                // At most nine digits always fits an int: "42" becomes 42, while "1234567890"
                // stays a string key.
                map.put(k.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(k) : k, convert(o.get(k)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(convert(a.get(i)));
            return list;
        }
        // Numbers inside the int range are narrowed to Integer; larger ones keep their Long.
        if (v instanceof Long && (Long) v >= Integer.MIN_VALUE && (Long) v <= Integer.MAX_VALUE) {
            return ((Long) v).intValue();
        }
        return v;
    }

    public static String write(Object v) {
        if (v == null) return "null";
        if (v instanceof String) return quote((String) v);
        if (v instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            // Keys are stringified and sorted by a TreeMap, so a map of b=1 and a=2 always writes
            // as {"a":2,"b":1}.
            for (Map.Entry<?, ?> e : new java.util.TreeMap<>(stringKeys((Map<?, ?>) v)).entrySet()) {
                if (b.length() > 1) b.append(',');
                b.append(quote(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (v instanceof Collection || v instanceof Object[]) {
            Collection<?> c = v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v);
            StringBuilder b = new StringBuilder("[");
            for (Object o : c) {
                if (b.length() > 1) b.append(',');
                b.append(write(o));
            }
            return b.append(']').toString();
        }
        // Byte arrays print only their length, e.g. <3 bytes>.
        if (v instanceof byte[]) return "<" + ((byte[]) v).length + " bytes>";
        return String.valueOf(v);
    }

    private static String quote(String s) {
        // Removes the backslash that JSONObject.quote puts before '/', so URLs print as written.
        return JSONObject.quote(s).replace("\\/", "/");
    }

    private static Map<String, Object> stringKeys(Map<?, ?> m) {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), e.getValue());
        return out;
    }
}
