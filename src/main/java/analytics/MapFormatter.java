package analytics;

import java.util.Map;
import java.util.TreeMap;

/**
 * Formats a parameter map as text for logs, keys in sorted order.
 */
public final class MapFormatter {

    /**
     * For example {"b" -> "2", "a" -> "1"} gives "{a=1, b=2}".
     */
    public static String format(Map<String, String> map) {
        // Copying into a TreeMap sorts by key without touching the caller's map; a null key throws
        // NullPointerException.
        return new TreeMap<>(map).toString();
    }
}
