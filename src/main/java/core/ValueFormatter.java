/*
 * Turns a double into display text, and the capacitance, frequency, resistance and general
 * formatters implement it.
 */
package core;

public interface ValueFormatter {

    String format(double value);

}
