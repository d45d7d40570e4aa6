/*
 * Turns an arbitrary number into display text through the general formatting in Units.
 */
package core;

final class GeneralFormatter implements ValueFormatter {
    public final String format(double value) {
        return Units.formatGeneral(value);
    }
}
