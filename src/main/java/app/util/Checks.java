package app.util;

/**
 * Argument checks shared by the analytics and sign-in code.
 */
public final class Checks {

    /**
     * Returns the reference, or throws NullPointerException when it is null.
     */
    public static <T> T checkNotNull(T reference) {
        // Fails here, at the call, rather than at a later dereference.
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
