/*
 * Hit builder whose hit type parameter &t is preset to exception.
 */
package app.analytics;

public final class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {

    public ExceptionBuilder()
    {
        set("&t", "exception");
    }
}
