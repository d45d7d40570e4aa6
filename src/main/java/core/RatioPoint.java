/*
 * One ratio-match candidate from findClosestValues: the chosen series value, the value the ratio
 * required, and the base it scaled.
 */
package core;

public final class RatioPoint implements ValueFormatter {
    public double required;
    public double actual;
    public double base;

    RatioPoint() {
    }

    public final String format(double ratio) {
        return Units.formatPercent(ratio);
    }

    RatioPoint(double actual, double required, double base) {
        this.actual = actual;
        this.required = required;
        this.base = base;
    }

};
