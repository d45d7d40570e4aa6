/*
 * Formats physical quantities as strings with SI prefixes and parses typed values back into
 * doubles. Most formatters round to three significant digits with roundSignificant, then choose a
 * prefix from the parallel prefixScales and prefixSymbols tables via formatAboveUnit or
 * formatSubUnit, printing with shared DecimalFormats fixed to a '.' separator. Symbols and units
 * come from TheApp.translate when the class loads. parseValue reverses the prefix step, with
 * ExpressionParser as fallback.
 */
package core;

import gui.TheApp;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class Units {
   /**
    * Trailing zeros are dropped and the # count caps the decimals: '0.##' prints 4.50 as 4.5 and
    * 4.0 as 4.
    */
   private static final DecimalFormat format2Digits = new DecimalFormat("0.##");
   private static final DecimalFormat format3Digits = new DecimalFormat("0.###");
   private static final DecimalFormat format6Digits = new DecimalFormat("0.######");
   
    static {
        // Forcing '.' and disabling grouping keeps output such as 1234.5 the same whatever the
        // default locale's separators are.
        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
        decimalFormatSymbols.setDecimalSeparator('.');
        format2Digits.setDecimalFormatSymbols(decimalFormatSymbols);
        format2Digits.setGroupingUsed(false);
        format3Digits.setDecimalFormatSymbols(decimalFormatSymbols);
        format3Digits.setGroupingUsed(false);
        format6Digits.setDecimalFormatSymbols(decimalFormatSymbols);
        format6Digits.setGroupingUsed(false);
    }

    /**
     * Descending powers of 1000 from giga to atto; index i pairs with prefixSymbols[i] and index 3
     * is unity with an empty symbol, so both arrays must keep the same order and length.
     */
    private static final double[] prefixScales = new double[]{
        1.0E9, 1000000.0, 1000.0, 1.0,
        0.001, 1.0E-6, 1.0E-9, 1.0E-12, 1.0E-15, 1.0E-18
    };
    private static final String[] prefixSymbols = new String[]{
        TheApp.translate("LblFG"),
        TheApp.translate("LblFM"),
        TheApp.translate("LblFK"),
        "", 
        TheApp.translate("LblFm"),  
        TheApp.translate("LblFu"),  
        TheApp.translate("LblFn"),  
        TheApp.translate("LblFp"),  
        TheApp.translate("LblFf"),  
        TheApp.translate("LblFa")
    };
    public static final ValueFormatter resistanceFormatter = new ResistanceFormatter();
    public static final ValueFormatter capacitanceFormatter = new CapacitanceFormatter();
    public static final ValueFormatter frequencyFormatter = new FrequencyFormatter();
    public static final ValueFormatter generalFormatter = new GeneralFormatter();

    /**
     * StrictMath.pow gives NaN for a negative base with a non-integer exponent; then it tries
     * -(|x|^y) and keeps it only if raising it to 1/y returns x within 1e-12. Example: x = -8, y =
     * 1/3 gives -2, since (-2)^3 = -8; x = -4, y = 0.5 stays NaN, because (-2)^2 = 4.
     */
    public static final double safePow(double x, double y) {
    
        final double direct = StrictMath.pow(x, y);
        if (x >= 0.0) {
            return direct;
        }
    
        if (Double.isNaN(direct)) {
            final double alternate = -StrictMath.pow(-x, y);
            if (!Double.isNaN(alternate)) {
                final double check = StrictMath.pow(alternate, 1.0 / y);
                if (!Double.isNaN(check) && StrictMath.abs(check / x - 1.0) < 1e-12) {
                    return alternate;
                }
            }
        }
        return direct;
    }

    /**
     * Scales to one digit before the point, then rounds. Example: 4567 gives scale 1000, 4.567
     * rounds to 4.57, result 4570. Zero returns at once, since log10(0) is negative infinity; the
     * sign is stripped and restored.
     */
    private static double roundSignificant(double value) {
        if (value == 0.0) {
            return value;
        }

        double absolute = value;

        if (value < 0.0) {
            absolute = -absolute;
        }

        double scale = Math.pow(10, Math.floor(Math.log10(absolute)));
        double rounded = absolute / scale;
        // for 3 significant digit
        int significantDigitCount = 2;  // count(3) - 1  
        double digitFactor = Math.pow(10, significantDigitCount);
        rounded = Math.round(rounded * digitFactor) / digitFactor * scale;

        if (value < 0.0) {
            return -rounded;
        }

        return rounded;
    }
    
    /**
     * Takes a value already in percent: 12.345 rounds to 12.3 and prints as 12.3 %.
     */
    public static final String formatPercent(double percent) {
        return format3Digits.format(roundSignificant(percent)) + " %";
    }
    
    /**
     * Infinities become the infinity sign; nonzero magnitudes below 0.001 or from 1e7 up use
     * two-decimal scientific form with no locale, so 0.00012345 prints as 1.23e-04; the rest
     * rounds to three significant digits.
     */
    public static final String formatGeneral(double value) {
        if (value == Double.POSITIVE_INFINITY) {
            return "\u221e";
        }
        if (value == Double.NEGATIVE_INFINITY) {
            return "-\u221e";
        }
        final double absoluteValue = Math.abs(value);
        if (absoluteValue != 0.0 && absoluteValue < 0.001) {
            return String.format((Locale) null, "%.2e", new Object[]{Double.valueOf(value)});
        }
        if (absoluteValue >= 10000000.0) {
            return String.format((Locale) null, "%.2e", new Object[]{Double.valueOf(value)});
        }
        return format6Digits.format(roundSignificant(value));
    } 
    
    public static final String formatDecibels(double value) {
        return formatGeneral(value) + " " + TheApp.translate("LblDb");
    }

    /**
     * Looks for an exact == match among the scales, scanning from atto up; 1e-6 gives the micro
     * symbol plus symbol, while an unmatched value, like 1.0, gives the bare symbol.
     */
    public static final String formatWithSymbol(double value, String symbol) {
        int idx = 10;
        do {
            if (prefixScales[--idx] == value) {
                return prefixSymbols[idx] + symbol;
            }
        } while (idx > 0);

        return symbol;
    }

    /**
     * Returns the largest scale not above |value|, scanning from the large end whichever way units
     * is sorted; units must be non-empty and sorted. Example: scales 0.001, 1, 1000 and value 50
     * yield scale 1. When none fits, units[0] is returned.
     */
    public static final Scale findNearestUnit(Scale[] units, double value) {
        if (value < 0.0) {
            value = -value;
        }

        if (units[0].getScale() < units[units.length - 1].getScale()) {
            int unitCount = units.length;
            do {
                if (--unitCount < 0) {
                    break;
                }
                Scale unit = units[unitCount];
                if (value >= unit.getScale()) {
                    return unit;
                }
            } while (true);
        } else {
            Scale unit;
            for (int index = 0; index < units.length; ++index) {
                unit = units[index];
                if (value >= unit.getScale()) {
                    return unit;
                }
            }
        }

        return units[0];
    }

    /**
     * Finds, from femto upward, the first scale greater than |value| and steps back one index.
     * Example: 0.0047 first fits under 1.0, so it is divided by 0.001 and printed as 4.7 with the
     * milli symbol. Magnitudes below 1e-15, zero included, use atto; from 1e9 up, or NaN, it
     * throws.
     */
    private static String formatSubUnit(double value, String unit, boolean withSpace) {
        double absValue = value >= 0.0 ? value : -value;
        for (int idx = 8; idx >= 0; --idx) {
            if (absValue < prefixScales[idx]) {
                idx += 1;
                String formatted = format6Digits.format(value / prefixScales[idx]);
                if (withSpace) {
                    formatted = formatted + " ";
                }
                return formatted + prefixSymbols[idx] + unit;
            }
        }

        throw new IllegalArgumentException("value > 1, v = " + value);
    }

    /**
     * Takes the first scale, from giga down, that |value| reaches: 12345 reaches 1000 and prints
     * as 12.345 with the kilo symbol. Zero, NaN or magnitudes below 1e-18 throw.
     */
    private static String formatAboveUnit(double value, String unit, boolean withSpace) {
        double absValue = value >= 0.0 ? value : -value;
        for (int idx = 0; idx < prefixScales.length; ++idx) {
            if (absValue >= prefixScales[idx]) {
                String formatted = format6Digits.format(value / prefixScales[idx]);
                if (withSpace) {
                    formatted = formatted + " ";
                }
                return formatted + prefixSymbols[idx] + unit;
            }
        }

        throw new IllegalArgumentException("value < 1, v = " + value);
    }

    /**
     * Negative or infinite input gives NF and below 1e-6 gives 0R; below 1 is written in milli, so
     * 0.47 becomes 470 with the milli symbol; 1 to 1000 ends in R, and 4700 becomes 4.7 with the
     * kilo symbol.
     */
    public static final String formatResistanceCompact(double value) {
        if (value < 0.0 || value == Double.POSITIVE_INFINITY) {
            return "NF";
        }

        String unit = "";
        value = roundSignificant(value);  
        if (value >= 1000.0) {
            return formatAboveUnit(value, unit, false);
        }

        if (value < 1.0) {
            if (value < 0.000001) {
                return "0R";
            }
            return format2Digits.format(roundSignificant(value * 1000.0)) + TheApp.translate("LblFm");  
        }
        return format2Digits.format(roundSignificant(value)) + "R";                 
    }

    /**
     * Spaced variant with the translated ohm unit on the prefixed branches, while 1 to 1000 keeps
     * the plain R suffix; sub-unit values stop at milli.
     */
    public static final String formatResistance(double value) {
        if (value < 0.0 || value == Double.POSITIVE_INFINITY) {
            return "NF";
        }

        String unit = TheApp.translate("LblOhm");
        value = roundSignificant(value);  
        if (value >= 1000.0) {
            return formatAboveUnit(value, unit, true);
        }

        if (value < 1.0) {
            if (value < 0.000001) {
                return "0 R";
            }
            return format2Digits.format(value * 1000.0) + " " + TheApp.translate("LblFm") + unit;
        }
        return format2Digits.format(value) + " R";                 
    }

    /**
     * Accepts negative values and signs infinities; magnitudes under 1 go through formatSubUnit,
     * so prefixes below milli can appear.
     */
    public static final String formatResistanceWithUnit(double value) {
        if (value == Double.POSITIVE_INFINITY) {
            return "\u221e";
        }
        if (value == Double.NEGATIVE_INFINITY) {
            return "-\u221e";
        }

        final String unit = TheApp.translate("LblOhm");
        value = roundSignificant(value);  
        final double absoluteValue = (value >= 0.0) ? value : -value;
        if (absoluteValue >= 1000.0) {
            return formatAboveUnit(value, unit, true);
        }
        if (absoluteValue < 1.0) {
            if (absoluteValue < 0.000001) {
                return "0 R";
            }
            return formatSubUnit(value, unit, true);
        }
        return format2Digits.format(value) + " R";                 
    }

    /**
     * Every magnitude under 1 goes to formatSubUnit, so zero prints as 0 with the atto prefix.
     */
    public static final String formatConductance(double value) {
        if (value == Double.POSITIVE_INFINITY) {
            return "\u221e";
        }
        if (value == Double.NEGATIVE_INFINITY) {
            return "-\u221e";
        }

        final String unit = TheApp.translate("LblSiemens");
        value = roundSignificant(value);  
        final double absoluteValue = (value >= 0.0) ? value : -value;
        if (absoluteValue >= 1.0) {
            return formatAboveUnit(value, unit, true);
        }
        return formatSubUnit(value, unit, true);
    }

    /**
     * Zero or negative gives NF; 1 F splits the two prefix searches, so 4.7e-9 prints unspaced as
     * 4.7 with the nano symbol.
     */
    public static final String formatCapacitance(double value) {
        if (value <= 0.0) {
            return "NF";
        }

        String unit = TheApp.translate("LblFarade");
        value = roundSignificant(value);  
        if (value < 1.0) {
            return formatSubUnit(value, unit, false);
        }
        return formatAboveUnit(value, unit, false);                
    }

    public static final String formatCapacitanceSpaced(double value) {
        if (value <= 0.0) {
            return "NF";
        }

        String unit = TheApp.translate("LblFarade");
        value = roundSignificant(value);  
        if (value < 1.0) {
            return formatSubUnit(value, unit, true);
        }
        return formatAboveUnit(value, unit, true);
    }

    /**
     * Anything rounding below 1e-12 prints as zero with the unit, spaced even in this unspaced
     * form.
     */
    public static final String formatInductance(double value) {
        if (value < 0.0 || Double.isInfinite(value)) {
            return "NF";
        }

        String unit = TheApp.translate("LblHenry");
        value = roundSignificant(value);  
        if (value < 1.0) {
            if (value < 1.0E-12) {  
                return "0 " + unit;
            }
            return formatSubUnit(value, unit, false);
        }
        return formatAboveUnit(value, unit, false);                
    }

    public static final String formatInductanceSpaced(double value) {
        if (value < 0.0 || Double.isInfinite(value)) {
            return "NF";
        }

        String unit = TheApp.translate("LblHenry");
        value = roundSignificant(value);  
        if (value < 1.0) {
            if (value < 1.0E-12) {
                return "0 " + unit;
            }
            return formatSubUnit(value, unit, true);
        }
        return formatAboveUnit(value, unit, true);                
    }

    /**
     * Below 1 Hz, including zero and negatives, the number is printed unprefixed with up to six
     * decimals.
     */
    public static final String formatFrequency(double value) {
        String unit = TheApp.translate("LblHertz");
        value = roundSignificant(value);  
        if (value >= 1.0) {
            return formatAboveUnit(value, unit, true);
        }
        return format6Digits.format(value) + " " + unit;
    }

    /**
     * From 1 second up the value stays in plain seconds with up to three decimals; only smaller
     * values, negatives included, get a prefix.
     */
    public static final String formatTime(double value) {
        String unit = TheApp.translate("LblSec");
        value = roundSignificant(value);  
        if (value < 1.0) {
            return formatSubUnit(value, unit, true);
        }
        return format3Digits.format(value) + " " + unit;
    }

    /**
     * Magnitudes below 1e-13 print as zero; others use prefixes either side of 1, keeping the
     * sign; formatCurrent below follows the same thresholds.
     */
    public static final String formatVoltage(double value) {
        String unit = TheApp.translate("LblVolt");
        value = roundSignificant(value);  
        final double absoluteValue = (value >= 0.0) ? value : -value;
        if (absoluteValue >= 1.0) {
            return formatAboveUnit(value, unit, true);
        } else if (absoluteValue < 1.0E-13) {  
            return "0 " + unit;
        }
        return formatSubUnit(value, unit, true);
    }

    public static final String formatCurrent(double value) {
        String unit = TheApp.translate("LblAmper");
        value = roundSignificant(value);  
        final double absoluteCurrent = (value >= 0.0) ? value : -value;
        if (absoluteCurrent >= 1.0) {
            return formatAboveUnit(value, unit, true);
        } else if (absoluteCurrent < 1.0E-13) {  
            return "0 " + unit;
        }
        return formatSubUnit(value, unit, true);
    }

    /**
     * Prefixes reach down to atto, so only magnitudes below 1e-18 print as zero.
     */
    public static final String formatPower(double value) {
        String unit = TheApp.translate("LblWatt");
        value = roundSignificant(value);  
        final double absolutePower = (value >= 0.0) ? value : -value;
        if (absolutePower < 1.0) {
            if (absolutePower < 1.0E-18) {
                return "0 " + unit;
            }
            return formatSubUnit(value, unit, true);
        }
        return formatAboveUnit(value, unit, true);                
    }

    /**
     * Values within 0.001 of zero print as 0 degrees, so no tiny signed angle appears.
     */
    public static final String formatAngle(double value) {
        value = roundSignificant(value);  
        if (value < 0.001 && value > -0.001) {
            return "0\u00b0";
        }
        return format3Digits.format(value) + "\u00b0";
    }

    /**
     * Multiplies the text before the first letter by that letter's prefix: 4.7k gives 4700 and 10u
     * gives 1e-5. M means mega and m milli. Text after that letter is ignored, so 4k7 gives 4000,
     * and an unknown letter such as the V in 5V just ends the number.
     */
    public static final double parseValue(String valueStr) {
        valueStr = valueStr.trim();
        if (valueStr.isEmpty()) {
            // Thrown before the try block, so empty input never reaches the expression parser.
            throw new NumberFormatException(TheApp.translate("ExEmptyStr"));
        }

        try {
            final int lastCharIdx = valueStr.length() - 1;
            for (int idx = 0; idx <= lastCharIdx; ++idx) {
                char unitSymbol = valueStr.charAt(idx);
                if (!Character.isLetter(unitSymbol)) {
                    continue;
                }

                if ("Kk\u041a\u043a".indexOf(unitSymbol) >= 0) {
                    return 1000.0 * Double.parseDouble(valueStr.substring(0, idx));
                }
                // The mega test skips the two-letter sequence that the micro test below also
                // checks, so these tests must stay in this order.
                if ("M\u041c".indexOf(unitSymbol) >= 0 && !valueStr.startsWith("\u041c\u041a", idx)) {
                    return 1.0E6 * Double.parseDouble(valueStr.substring(0, idx));
                }
                if ("G\u0413".indexOf(unitSymbol) >= 0) {
                    return 1.0E9 * Double.parseDouble(valueStr.substring(0, idx));
                }
                if ("T\u0422".indexOf(unitSymbol) >= 0) {
                    return 1.0E12 * Double.parseDouble(valueStr.substring(0, idx));
                }

                if ("Uu\u03bc".indexOf(unitSymbol) >= 0
                        || valueStr.startsWith("\u043c\u043a", idx)
                        || valueStr.startsWith("\u041c\u041a", idx)) {
                    return 1.0E-6 * Double.parseDouble(valueStr.substring(0, idx));
                }
                if ("m\u043c".indexOf(unitSymbol) >= 0) {
                    return 0.001 * Double.parseDouble(valueStr.substring(0, idx));
                }
                if ("Nn\u041d\u043d".indexOf(unitSymbol) >= 0) {
                    return 1.0E-9 * Double.parseDouble(valueStr.substring(0, idx));
                }
                if ("Pp\u041f\u043f".indexOf(unitSymbol) >= 0) {
                    return 1.0E-12 * Double.parseDouble(valueStr.substring(0, idx));
                }
                if ("Ff\u0424\u0444".indexOf(unitSymbol) >= 0) {
                    return 1.0E-15 * Double.parseDouble(valueStr.substring(0, idx));
                }
                if ("a\u0430".indexOf(unitSymbol) >= 0) {
                    return 1.0E-18 * Double.parseDouble(valueStr.substring(0, idx));
                }
                // An exponent marker is the first letter, so the whole string is parsed: 1e3 gives
                // 1000.
                if (unitSymbol == 'e' || unitSymbol == 'E') {
                    return Double.parseDouble(valueStr);
                }

                return Double.parseDouble(valueStr.substring(0, idx));
            }

            return Double.parseDouble(valueStr);
        } catch (NumberFormatException e) {
            // Text with no usable number, such as 2*3 or a letter at index 0, goes whole to
            // ExpressionParser.
            return new ExpressionParser().evaluate(valueStr);
        }
    }

    /**
     * Applies scaleFactor only when the trimmed text ends in a digit or '.', meaning no prefix
     * letter was given: with 1e-9, 4.7 gives 4.7e-9, while 4.7n already gives 4.7e-9 unscaled.
     */
    public static final double parseValueScaled(String valueStr, double scaleFactor) {
        valueStr = valueStr.trim();
        double parsedValue = parseValue(valueStr);
        char lastChar = valueStr.charAt(valueStr.length() - 1);
        if (Character.isDigit(lastChar) || lastChar == '.') {
            parsedValue *= scaleFactor;
        }
        return parsedValue;
    }

    /**
     * Amplitude form, 20 log10: a ratio of 10 gives 20 dB and zero gives negative infinity;
     * fromDecibels is its inverse.
     */
    public static final double toDecibels(double value) {
        return 20.0 * Math.log10(value);
    }

    public static final double fromDecibels(double dbValue) {
        return Math.pow(10.0, dbValue / 20.0);
    }
}
