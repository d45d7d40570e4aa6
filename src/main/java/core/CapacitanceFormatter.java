/*
 * Turns a capacitance in farads into display text by handing it to the spaced capacitance
 * formatting in Units.
 */
package core;

final class CapacitanceFormatter implements ValueFormatter {
    public final String format(double capacitance) {
        return Units.formatCapacitanceSpaced(capacitance);
    }
}
