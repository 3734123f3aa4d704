/*
 * Length units with a display symbol, which toString returns, and a scale factor relative to MM's
 * 1.
 */
package app.data;

public enum LengthUnit {

    MM("mm", 1f),
    MIL("mil", 39.37f);

    public final String symbol;
    public final float factor;

    LengthUnit(String symbol, float factor) {
        this.symbol = symbol;
        this.factor = factor;
    }

    @Override
    public final String toString() {
        return symbol;
    }
}
