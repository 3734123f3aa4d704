/*
 * Holds a mutable string map and builds copies of it with prefixed keys on demand; the held map is
 * left unchanged, and toString formats it through MapFormatter.
 */
package app.keymap;

import java.util.HashMap;
import java.util.Map;

import analytics.MapFormatter;

public final class PrefixedMapCopy {
    public final HashMap<String, String> map = new HashMap<>();

    public HashMap<String, String> getPrefixedMap(String prefix) {
        final HashMap<String, String> prefixed = new HashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // With prefix "k.", the key "x" becomes "k.x" and keeps its value; an empty map yields
            // an empty result.
            prefixed.put(prefix.concat(String.valueOf(entry.getKey())), entry.getValue());
        }
        return prefixed;
    }

    @Override
    public String toString() {
        return MapFormatter.format(map);
    }
}
