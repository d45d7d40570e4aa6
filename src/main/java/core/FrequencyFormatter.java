/*
 * Turns a frequency value into display text by handing it to the frequency formatting in Units.
 */
package core;

final class FrequencyFormatter implements ValueFormatter {
    public final String format(double frequency) {
        return Units.formatFrequency(frequency);
    }
}
