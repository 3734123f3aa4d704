package app.analytics;

/**
 * Names of numbered hit parameters.
 */
public final class ParamKeys {

    /**
     * The key for the index-th item under a prefix, counting from 1: ("&promo", 2) gives "&promo2".
     */
    public static String indexed(String prefix, int index) {
        // The index is not checked: 0 gives "&promo0" and -1 gives "&promo-1".
        return prefix + index;
    }
}
