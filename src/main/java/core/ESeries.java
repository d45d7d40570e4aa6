/*
 * Stores the E-series preferred-value tables and maps any positive value onto them. The tables
 * hold two-digit mantissas for E3 to E24 and three-digit mantissas for E48 to E192. Each lookup
 * first uses getDecade to scale the value by a power of ten into the table's span, then
 * indexOfNearest binary-searches the scaled value. Callers multiply table entries back by that
 * decade, carrying into the next or previous decade when the search falls off either end.
 * roundToSeries and roundToSeriesPair pick the closer neighbour, while lowerIterator and
 * upperIterator return a SeriesIterator placed just below, or at, the value.
 */
package core;

public final class ESeries {

    /**
     * Display labels in the same order as the indices getSeriesValues accepts, so position 0 is E3
     * and position 6 is E192.
     */
    public static final String seriesLabels[] = {
            "E3 20%",
            "E6 20%",
            "E12 10%",
            "E24 5%",
            "E48 2%",
            "E96 1%",
            "E192 0.5%"
    };

    /**
     * Short names matching seriesLabels position by position.
     */
    public static final String seriesShortNames[] = {
            "E3",
            "E6",
            "E12",
            "E24",
            "E48",
            "E96",
            "E192"
    };

    private static final double e3Values[] = {
            10, 22, 47
    };

    private static final double e6Values[] = {
            10, 15, 22, 33, 47, 68
    };

    private static final double e12Values[] = {
            10, 12, 15, 18, 22, 27, 33, 39, 47, 56, 68, 82
    };

    private static final double e24Values[] = {
            10, 11, 12, 13, 15, 16, 18, 20,
            22, 24, 27, 30, 33, 36, 39, 43,
            47, 51, 56, 62, 68, 75, 82, 91
    };

    /**
     * From E48 upward a decade spans 100 to below 1000 rather than 10 to below 100; getDecade
     * works from each table's own first and last entry, so callers need no special case.
     */
    private static final double e48Values[] = {
            100, 105, 110, 115, 121, 127, 133, 140, 147, 154, 162,
            169, 178, 187, 196, 205, 215, 226, 237, 249, 261, 274,
            287, 301, 316, 332, 348, 365, 383, 402, 422, 442, 464,
            487, 511, 536, 562, 590, 619, 649, 681, 715, 750, 787,
            825, 866, 909, 953
    };

    private static final double e96Values[] = {
            100, 102, 105, 107, 110, 113, 115, 118, 121, 124, 127,
            130, 133, 137, 140, 143, 147, 150, 154, 158, 162, 165, 169,
            174, 178, 182, 187, 191, 196, 200, 205, 210, 215, 221, 226,
            232, 237, 243, 249, 255, 261, 267, 274, 280, 287, 294, 301,
            309, 316, 324, 332, 340, 348, 357, 365, 374, 383, 392, 402,
            412, 422, 432, 442, 453, 464, 475, 487, 499, 511, 523, 536,
            549, 562, 576, 590, 604, 619, 634, 649, 665, 681, 698, 715,
            732, 750, 768, 787, 806, 825, 845, 866, 887, 909, 931, 953, 976
    };

    private static final double e192Values[] = {
            100, 101, 102, 104, 105, 106, 107, 109, 110, 111, 113, 114, 115, 117, 118, 120, 121,
            123, 124, 126, 127, 129, 130, 132, 133, 135, 137, 138, 140, 142, 143, 145, 147, 149,
            150, 152, 154, 156, 158, 160, 162, 164, 165, 167, 169, 172, 174, 176, 178, 180, 182,
            184, 187, 189, 191, 193, 196, 198, 200, 203, 205, 208, 210, 213, 215, 218, 221, 223,
            226, 229, 232, 234, 237, 240, 243, 246, 249, 252, 255, 258, 261, 264, 267, 271, 274,
            277, 280, 284, 287, 291, 294, 298, 301, 305, 309, 312, 316, 320, 324, 328, 332, 336,
            340, 344, 348, 352, 357, 361, 365, 370, 374, 379, 383, 388, 392, 397, 402, 407, 412,
            417, 422, 427, 432, 437, 442, 448, 453, 459, 464, 470, 475, 481, 487, 493, 499, 505,
            511, 517, 523, 530, 536, 542, 549, 556, 562, 569, 576, 583, 590, 597, 604, 612, 619,
            626, 634, 642, 649, 657, 665, 673, 681, 690, 698, 706, 715, 723, 732, 741, 750, 759,
            768, 777, 787, 796, 806, 816, 825, 835, 845, 856, 866, 876, 887, 898, 909, 920, 931,
            942, 953, 965, 976, 988
    };

    /**
     * Maps a position in seriesLabels to its table; index 7 and any index outside 0 to 7 fall back
     * to E24. The array returned is the shared table itself, not a copy.
     */
    public static final double[] getSeriesValues(int theSerieIndex) {
        switch (theSerieIndex) {
            case 0:
                return e3Values;
            case 1:
                return e6Values;
            case 2:
                return e12Values;
            case 3:
            case 7:
                return e24Values;
            case 4:
                return e48Values;
            case 5:
                return e96Values;
            case 6:
                return e192Values;
        }

        return e24Values;
    }

    /**
     * Returns the power of ten that brings theValue between the table's first and last entry, or
     * 1.0 if it already lies there. For E24, 4.7 gives 4.7/10 = 0.47, log10 about -0.33, floor -1,
     * decade 0.1, scaled 47; 470 gives 470/91 about 5.2, ceil of 0.71 is 1, decade 10, scaled 47.
     * A scaled value can still land in the gap above the last entry, as 9.5 scales to 95, which
     * callers handle by wrapping.
     */
    private static double getDecade(double theValue, final double[] theSerie) {
        final double first = theSerie[0];

        if (theValue < first) {
            return Math.pow(10.0, Math.floor(Math.log10(theValue / first)));
        }

        final double last = theSerie[theSerie.length - 1];
        if (theValue > last) {
            return Math.pow(10.0, Math.ceil(Math.log10(theValue / last)));
        }

        return 1.0;
    }

    /**
     * Binary search that treats entries within EPSILON as equal, which absorbs rounding from
     * dividing by the decade. Returns the matching index, or -(insertion point + 1) as
     * Arrays.binarySearch does; the insertion point equals the table length when the value is
     * above the last entry.
     */
    private static int indexOfNearest(final double[] theSerie, double theValue) {
        int aMid;
        double aMidVal;
        int aLow = 0;
        int aHigh = theSerie.length - 1;

        while (aLow <= aHigh) {

            // The unsigned shift halves the sum without turning negative even if it overflows int.
            aMid = (aLow + aHigh) >>> 1;
            aMidVal = theSerie[aMid];

            if ((aMidVal - theValue) < -EPSILON) {
                aLow = aMid + 1;
            } else if ((aMidVal - theValue) > EPSILON) {
                aHigh = aMid - 1;
            } else {
                return aMid;
            }
        }
        return -(aLow + 1);
    }

    /**
     * Absolute tolerance applied to scaled table values, which run from 10 to 988.
     */
    private static final double EPSILON = 0.001;

    /**
     * Writes the nearest series value into theResult[0] and returns 1. When theValue is exactly
     * halfway between two neighbours, it writes the lower and the higher into theResult[0] and [1]
     * and returns 2, so theResult needs room for two. For E3 and 16, the neighbours 10 and 22 are
     * both 6 away. Values at or below zero yield 0, and an exact table hit yields theValue
     * unchanged.
     */
    public static final int roundToSeriesPair(double theValue, double[] theSerie, double[] theResult) {
        double aDecade;
        int aCmpIndex;
        int index;
        double lowMatch, highMatch;
        double dLow, dHigh;

        if (theValue <= 0) {
            theResult[0] = 0;
            return 1;
        } else {
            aDecade = getDecade(theValue, theSerie);

            if ((aCmpIndex = indexOfNearest(theSerie, theValue / aDecade)) < 0) {

                // An insertion point past the end means the scaled value is above the last entry,
                // so the upper neighbour is the first entry of the next decade.
                if ((index = -aCmpIndex - 1) >= theSerie.length) {
                    index -= theSerie.length;
                    aDecade *= 10.0;
                }

                highMatch = theSerie[index] * aDecade;

                // Stepping below the first entry wraps to the last entry of the previous decade:
                // for E24 and 9.5, the upper neighbour is 10 and the lower is 9.1.
                if (--index < 0) {
                    index += theSerie.length;
                    aDecade *= 0.1;

                }

                lowMatch = theSerie[index] * aDecade;

                dLow = Math.abs(theValue - lowMatch);
                dHigh = Math.abs(theValue - highMatch);

                // A tie needs exact floating equality; any difference in the last bit picks one
                // side.
                if (dLow == dHigh) {
                    theResult[0] = lowMatch;
                    theResult[1] = highMatch;

                    return 2;
                }

                theValue = (dLow < dHigh) ? lowMatch : highMatch;
            }

            theResult[0] = theValue;
            return 1;
        }
    }

    /**
     * Same search as roundToSeriesPair but returns one value; on a tie the higher neighbour wins
     * because the comparison is strict. Non-positive values, a null table and exact hits come back
     * unchanged.
     */
    public static final double roundToSeries(double theValue, double[] theSerie) {
        double aDecade;
        int aCmpIndex;
        int index;
        double lowMatch, highMatch;

        if (theValue <= 0) {
            return theValue;
        } else if (theSerie != null) {
            aDecade = getDecade(theValue, theSerie);

            if ((aCmpIndex = indexOfNearest(theSerie, theValue / aDecade)) < 0) {

                if ((index = -aCmpIndex - 1) >= theSerie.length) {
                    index -= theSerie.length;
                    aDecade *= 10.0;
                }

                highMatch = theSerie[index] * aDecade;

                if (--index < 0) {
                    index += theSerie.length;
                    aDecade *= 0.1;
                }

                lowMatch = theSerie[index] * aDecade;
                return ((Math.abs(theValue - lowMatch) < Math.abs(theValue - highMatch)) ? lowMatch : highMatch);
            }
        }

        return theValue;
    }

    /**
     * Places the iterator on the largest series value strictly below theValue. An exact hit steps
     * one entry back; otherwise it takes the entry before the insertion point, which is -index -
     * 2. In both cases index -1 wraps to the previous decade's last entry. For E12, both 47 and 40
     * start at 39.
     */
    public static final SeriesIterator lowerIterator(double theValue, double[] theSerie) {
        double aDecade = getDecade(theValue, theSerie);
        int index;

        if ((index = indexOfNearest(theSerie, theValue / aDecade)) >= 0) {

            if (--index < 0) {
                index = index + theSerie.length;
                aDecade *= 0.1;
            }

            return new SeriesIterator(theSerie, index, aDecade);
        }

        if ((index = -index - 2) < 0) {
            index = index + theSerie.length;
            aDecade *= 0.1;
        }

        return new SeriesIterator(theSerie, index, aDecade);
    }

    /**
     * Places the iterator on the smallest series value at or above theValue. An exact hit is kept,
     * otherwise the insertion point is used, and a point past the end wraps to the first entry of
     * the next decade. For E12, both 47 and 40 start at 47.
     */
    public static final SeriesIterator upperIterator(double theValue, double[] theSerie) {
        double aDecade = getDecade(theValue, theSerie);
        int index;

        if (((index = indexOfNearest(theSerie, theValue / aDecade)) < 0) && ((index = -index - 1) >= theSerie.length)) {
            index = 0;
            aDecade *= 10.0;
        }

        return new SeriesIterator(theSerie, index, aDecade);
    }
};
