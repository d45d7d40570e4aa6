/*
 * Walks a series table upward from a start entry, multiplying each entry by a decade that grows
 * tenfold whenever the index wraps past the end.
 */
package core;

public final class SeriesIterator {

    private final double[] values;
    private final int startIndex;
    private int index;
    private double decade;

    SeriesIterator(double[] theValues, int theIndex, double theDecade) {
        values = theValues;
        startIndex = theIndex;
        index = theIndex;
        decade = theDecade;
    }

    public final double current() {
        return values[index] * decade;
    }

    /**
     * Advances one entry and returns false once the index is back at the start, so a loop on step
     * covers one decade: for E3 from 47 it reaches 100 and 220, then returns false at 470.
     */
    public final boolean step() {
        if (++index >= values.length) {
            decade *= 10.0;

            index = 0;
        }

        if (index != startIndex) {
            return true;
        }

        return false;
    }

    /**
     * Returns the current value, then advances; unlike step, it never signals an end.
     */
    public final double next() {
        double aVal = values[index] * decade;

        if (++index >= values.length) {
            decade *= 10.0;

            index = 0;
        }

        return aVal;
    }
}
