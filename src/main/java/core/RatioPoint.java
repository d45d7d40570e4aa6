package core;

public final class RatioPoint implements ValueFormatter {
    public double value;
    public double target;
    public double multiplier;

    RatioPoint() {
    }

    public final String format(double ratio) {
        return Units.formatPercent(ratio);
    }

    RatioPoint(double base, double multiplier, double extra) {
        target = base;
        value = multiplier;
        this.multiplier = extra;
    }

};
