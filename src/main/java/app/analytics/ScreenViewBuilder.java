package app.analytics;

@Deprecated
public final class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

    /**
     * "&t" is the hit-type parameter; this builder sends screenview hits.
     */
    public ScreenViewBuilder() {
        set("&t", "screenview");
    }
}
