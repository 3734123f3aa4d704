/*
 * Integer codes for strap types, with conversions to a fixed numeric value and to and from the
 * names stored in JSON.
 */
package app.data;

import java.util.Objects;

public final class StrapType {

    /** Type 1, sens27 */
    public final static int SENS27 = 1;
    /** Type 2, sens46 */
    public final static int SENS46 = 2;

    /**
     * Any code other than SENS27 or SENS46 ends in a NullPointerException from throw null, as in
     * strapTypeName.
     */
    public static int strapValue(int strapType) {
        switch (strapType) {
            case SENS27: return 41;
            case SENS46: return 82;
        }
        throw null;
    }

    public static String strapTypeName(int strapType) {
        switch (strapType) {
            case SENS27: return "SENS27";
            case SENS46: return "SENS46";
        }
        throw null;
    }

    /**
     * Matching is exact and case-sensitive; a null name throws NullPointerException and any other
     * unknown name throws IllegalArgumentException.
     */
    public static int strapTypeFromName(String name) {
        Objects.requireNonNull(name, "Name is null");
        switch (name) {
            case "SENS27": return SENS27;
            case "SENS46": return SENS46;
            default: throw new IllegalArgumentException("No enum constant com.belnebex.android.tabletmeasure.data.StrapType."+name);
        }
    }

}
