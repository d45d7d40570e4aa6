/*
 * Turns a resistance value into display text by handing it to the resistance formatting in Units.
 */
package core;

final class ResistanceFormatter implements ValueFormatter {
    public final String format(double resistance) {
        return Units.formatResistance(resistance);
    }
}
