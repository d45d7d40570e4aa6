/*
 * Sizes and analyses a Type II compensator made of an op-amp and an optocoupler. Each part is kept
 * as a nominal (calculated) value and an actual value, which is rounded to a series or entered by
 * the user. calculate copies the validated inputs into fields. computeParts then sizes the output
 * divider Rfb1/Rfb2 and the network Rd, R1, C1, Rp, Cp, either from explicit zero and pole
 * frequencies when P is unset or from the boost frequency, gain and phase. applyParameter and
 * setParameter re-size around one edited part. solve and the pole, zero, label and parameter
 * getters all read the same actual-value fields, so they show whatever the last sizing step left.
 */
package compensation;

import core.CircuitException;
import core.Complex;
import core.ESeries;
import core.Parameter;
import core.PropertyItem;
import core.RatioPoint;
import core.Units;
import core.ValueMap;
import drawing.ArrowPolyline;
import drawing.ChildSpec;
import drawing.CompositeElement;
import drawing.Dot;
import drawing.Polyline;
import drawing.SchematicShape;
import drawing.TextElement;
import gui.TheApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// P is in degrees

final class OptoFeedbackCompensation extends Schematic {

    /**
     * Scales the forward gain term ctr·rp/rd used by solve, fp0Freq and every sizing formula; it
     * is replaced by input C in calculate and by part U2 in setParameter.
     */
    private double ctr      = 0.30;
    /**
     * Flips the sign of the gain in solve, picks the -90 or +90 phase offset in getValueLabels and
     * picks the schematic layout.
     */
    private boolean inverting = true;
    static {
        final String [] ctrInput
            = new String [] { TheApp.translate ("CtrInInv"),
                              TheApp.translate ("CtrInNonInv")};
    }
    /**
     * Copies of the design inputs made by calculate; a phaseBoost of zero or less selects the
     * explicit pole/zero sizing path throughout the class.
     */
    private double boostFreq;
    private double gainLinear;
    private double phaseBoost;
    private double zeroFreq1;
    private double poleFreq1;

    /**
     * Both must be positive (see isOutputSet) before the output divider is sized or Vout/Vref are
     * reported.
     */
    private double outputVoltage;
    private double refVoltage;

    /**
     * -1 marks a capacitor that has not been sized yet; computeParts or solveNetwork fill these
     * in.
     */
    private double c1Nominal = -1.0, c1Actual = -1.0;
    private double cpNominal = -1.0, cpActual = -1.0;

    /**
     * Rfb1 starts at 10k and is the fixed end of the divider when no series list is given to
     * computeParts.
     */
    private double rfb1Nominal = 10000, rfb1Actual = 10000;
    /**
     * Rfb2 stays -1 until a divider is computed, and getParameters leaves it out while its actual
     * value is not positive.
     */
    private double rfb2Nominal  = -1,    rfb2Actual = -1;

    /**
     * Rp is the starting point for Rd, which the sizing paths set to ctr·rp before rounding (0.30
     * · 20000 = 6000 with the defaults).
     */
    private double rpNominal = 20000, rpActual = 20000;
    private double r1Nominal = -1,    r1Actual = -1;
    private double rdNominal = -1,    rdActual = -1;

    /**
     * Registers each input with a label key, default text and numeric bounds; Z1 and P1 default to
     * the auto text while P has a number, so the phase-boost path is the starting design.
     */
    OptoFeedbackCompensation () {
        super (CompensationType.CompensationOpAmpOptoTypeII);
        ValueMap map = getState ();
        map.put ("Vo",      new PropertyItem ("CtrInVout",         "15",                           0.1, 2000));
        map.put ("Vr",      new PropertyItem ("CtrInVref",         "2.5",                        0.001, 2000));
        map.put ("C",       new PropertyItem ("CtrInCTR",          Units.formatGeneral (ctr),       0.01,  100));
        map.put ("F",       new PropertyItem ("CtrInFreqBoost",    "5000",                           1,   1e6));
        map.put ("GainDb",  new PropertyItem ("CtrInGainBoostDb",  "10",                           -60,   120));
        map.put ("Gain",    new PropertyItem ("CtrInGainBoost",    "3.162",                     0.001,   1e6));
        map.put ("P",       new PropertyItem ("CtrInPhaseBoost",   "25",                             1,    89));
        map.put ("Z1",      new PropertyItem ("CtrInFreqZero1",    TheApp.translate ("WzdInAuto"), 0.1,   1e6));
        map.put ("P1",      new PropertyItem ("CtrInFreqPole1",    TheApp.translate ("WzdInAuto"),   1,   5e6));
    }

    /**
     * Keeps linked inputs consistent when one is edited by returning the other fields to
     * overwrite, or null when the edited id has no partner.
     */
    @Override
    public final Map getExtraData (final Object id, final Object text) {
        if (id.equals ("Gain")) {
            HashMap ret = new HashMap (1);
            try {
                double gain = Units.parseValue (text.toString ());
                // Only a positive linear gain has a decibel value; zero, a negative value or
                // unparsable text falls through and clears GainDb.
                if (gain > 0) {
                    // The defaults are a matching pair: 3.162 here gives the 10 that GainDb starts
                    // with.
                    ret.put ("GainDb", Units.formatGeneral (Units.toDecibels (gain)));
                    return (ret);
                }
            } catch (final NumberFormatException ex) {
                // ok
            }
            ret.put ("GainDb", "");
            return (ret);
        } else if (id.equals ("GainDb")) {
            HashMap ret = new HashMap (1);
            try {
                // Any decibel figure, negative included, maps to a positive linear gain, so only a
                // parse failure clears Gain.
                ret.put ("Gain", Units.formatGeneral (Units.fromDecibels (Units.parseValue (text.toString ()))));
                return (ret);
            } catch (final NumberFormatException ex) {
                // ok
            }
            ret.put ("Gain", "");
            return (ret);
        } else if (id.equals ("P")) {
            // Entering a phase boost switches to the phase path by setting both explicit
            // frequencies back to auto.
            HashMap ret = new HashMap (2);
            ret.put ("Z1", TheApp.translate ("WzdInAuto"));
            ret.put ("P1", TheApp.translate ("WzdInAuto"));
            return (ret);
        } else if ((id.equals ("Z1")) || (id.equals ("P1"))) {
            // Entering either explicit frequency resets P to auto, so the pole/zero path is used
            // on the next calculate.
            HashMap ret = new HashMap (1);
            ret.put ("P", TheApp.translate ("WzdInAuto"));
            return (ret);
        }
        return (null);
    }

    /**
     * True selects the explicit-frequency sizing path in computeParts and applyParameter.
     */
    private boolean isPhaseUnset () {
        if (phaseBoost <= 0) {
            return (true);
        }
        return (false);
    }

    /**
     * Both voltages must be positive; computeParts and the edit paths also need outputVoltage
     * above refVoltage before touching the divider.
     */
    private boolean isOutputSet () {
        if ((refVoltage > 0) && (outputVoltage > 0)) {
            return (true);
        }
        return (false);
    }

    /**
     * Frequency where the integrator term of solve has unity gain: |B / (j·2πf·rfb1·c1)| = 1 with
     * B = ctr·rp/rd gives this expression.
     */
    private double fp0Freq () {
        return (ctr * rpActual / (2 * Math.PI * c1Actual * rfb1Actual * rdActual));
    }

    /**
     * Pole set by Rp and Cp, matching the (1 + jω·rp·cp) factor in solve.
     */
    private double fp1Freq () {
        return (1 / (2 * Math.PI * rpActual * cpActual));
    }

    /**
     * Zero set by R1 and C1, matching the (1 + jω·r1·c1) numerator factor in solve.
     */
    private double fz1Freq () {
        return (1 / (2 * Math.PI * r1Actual * c1Actual));
    }

    /**
     * Evaluates the loop gain magnitude at the Rp/Cp pole and multiplies by that frequency and a
     * factor of 100.
     */
    private double minGainBandwidth () {
        final double freq = fp1Freq ();
        double [] ax = new double [1];
        ax [0] = freq;
        final Complex [] ay = solve (ax, new Complex [1]);
        // For example, a magnitude of 2 at a 10 kHz pole gives 2 · 10000 · 100 = 2 MHz.
        return (ay [0].magnitude () * freq * 100);
    }

    /**
     * Names line up index by index with getPoleFrequencies.
     */
    @Override
    public final String [] getPoleNames () {
        final String [] data = { "Fp0", "Fp1" };
        return (data);
    }

    @Override
    public final double [] getPoleFrequencies () {
        final double [] data = { fp0Freq (), fp1Freq () };
        return (data);
    }

    @Override
    public final String [] getZeroNames () {
        final String [] data = { "Fz1" };
        return (data);
    }

    @Override
    public final double [] getZeroFrequencies () {
        final double [] data = { fz1Freq () };
        return (data);
    }

    /**
     * Evaluates H(jω) = B(1 + jω·r1·c1) / (jω·rfb1·c1 · (1 + jω·rp·cp)) at each frequency, using
     * actual part values; results must have at least freqs.length slots and is filled in place and
     * returned.
     */
    @Override
    public final Complex [] solve (final double [] freqs, final Complex [] results) {
        // B is ctr·rp/rd, made negative for the inverting layout so the phase starts 180 degrees
        // away.
        double tempB = ctr * rpActual / rdActual;
        if (inverting) {
            tempB = -tempB;
        }
        final double tempC = c1Actual * r1Actual;
        final double tempD = rfb1Actual * c1Actual;
        final double tempE = rpActual * cpActual;

        for (int i = 0, n = freqs.length; i < n; i++) {
            final double tempH = 2 * Math.PI * freqs [i];
            // Numerator B + jB·ω·r1·c1 is B times the zero factor.
            final Complex z = new Complex (tempB, tempB * tempH * tempC);
            final Complex n1 = new Complex (0.0, tempH * tempD);
            final Complex n2 = new Complex (1.0, tempH * tempE);
            results [i] = Complex.divide (z, Complex.multiply (n1, n2));
        }
        return (results);
    }

  /**
   * Looks up one part or frequency by name for editing or display, returning null for unknown
   * names.
   */
  @Override
  public final Parameter getParameter (final String name, final boolean edit) {
    // Case constants are String.hashCode of the names, for example "Cp" = 67·31 + 112 = 2189; each
    // case still checks equals so a colliding name falls through to null.
    switch (name.hashCode ()) {
        case 2189:
            if (name.equals ("Cp")) {
            return (new Parameter (this, name, 4, cpNominal, cpActual));
            }
            break;
        case 2642:
            if (name.equals ("Rd")) {
            return (new Parameter (this, name, 1, rdNominal, rdActual));
            }
            break;
        case 101542:
            if (name.equals ("fp0")) {
            // Frequencies are derived from the actual parts, so the same value is passed as both
            // nominal and actual.
            final double  freq0 = fp0Freq ();
            return (new Parameter (this, name, -20, freq0, freq0));
            }
            break;
        case 101543:
            if (name.equals ("fp1")) {
            final double  freq1 = fp1Freq ();
            return (new Parameter (this, name, -20, freq1, freq1));
            }
            break;
        case 101853:
            if (name.equals ("fz1")) {
            final double  freq2 = fz1Freq ();
            return (new Parameter (this, name, -20, freq2, freq2));
            }
            break;
        case 2126:
            if (name.equals ("C1")) {
            return (new Parameter (this, name, 4, c1Nominal, c1Actual));
            }
            break;
        case 2685:
            if (name.equals ("U2")) {
            // U2 (the ctr value) is offered only when edit is true.
            if (edit) {
                return (new Parameter (this, name, -37, ctr, ctr));
            }
            return (null);
            }
            break;
        case 2591:
            if (name.equals ("R1")) {
            return (new Parameter (this, name, 1, r1Nominal, r1Actual));
            }
            break;
        case 2654:
            if (name.equals ("Rp")) {
            return (new Parameter (this, name, 1, rpNominal, rpActual));
            }
            break;
        case 2543971:
            if (name.equals ("Rfb1")) {
            return (new Parameter (this, name, 1, rfb1Nominal, rfb1Actual));
            }
            break;
        case 2543972:
            if (name.equals ("Rfb2")) {
            return (new Parameter (this, name, 1, rfb2Nominal, rfb2Actual));
            }
            break;
        default:
            break;
    }
    return (null);
  }

    /**
     * Reads and checks the inputs only; sizing is left to computeParts, which uses the fields set
     * here.
     */
    @Override
    public final void calculate (final ValueMap map) throws CircuitException {
        outputVoltage = map.getRangedDouble ("Vo");
        refVoltage = map.getRangedDouble ("Vr");
        ctr = map.getDouble ("C");
        // inverting
        inverting = true;
        boostFreq = map.getDouble ("F");
        // Gain is taken from the decibel field only; getExtraData keeps the linear field in step
        // for display.
        gainLinear = Units.fromDecibels (map.getDouble ("GainDb"));
        phaseBoost = map.getRangedDouble ("P");
        zeroFreq1 = map.getRangedDouble ("Z1");
        poleFreq1 = map.getRangedDouble ("P1");
        // Without a phase boost, both explicit frequencies must be positive to have a design to
        // size.
        if ((phaseBoost <= 0) && ((zeroFreq1 <= 0) || (poleFreq1 <= 0))) {
            throw new CircuitException (TheApp.translate ("CtrExNoPhaseNoFr"));
        }
        // In the explicit path the zero must sit below the pole; equal values are rejected too.
        if ((isPhaseUnset () && (zeroFreq1 >= poleFreq1))) {
            throw new CircuitException (TheApp.translateFormat ("SchExMustLessThan3", TheApp.translate ("CtrCompFz1"), TheApp.translate ("CtrCompFp1"), Units.formatFrequency (poleFreq1)));
        }
    }

    /**
     * Re-rounds every part from its nominal value to the given resistor and capacitor series,
     * replacing any actual value set earlier.
     */
    @Override
    public final void updateValues (final double [] rs, final double [] cs) {
        rfb1Actual = ESeries.roundToSeries (rfb1Nominal, rs);
        rfb2Actual = ESeries.roundToSeries (rfb2Nominal, rs);
        r1Actual = ESeries.roundToSeries (r1Nominal, rs);
        rdActual = ESeries.roundToSeries (rdNominal, rs);
        rpActual = ESeries.roundToSeries (rpNominal, rs);
        c1Actual = ESeries.roundToSeries (c1Nominal, cs);
        cpActual = ESeries.roundToSeries (cpNominal, cs);
    }

    // sizes c1, cp and r1 for the given pole and zero frequencies
    private void solveNetwork (final double fp0, final double fp1, final double fz1) {
        // tempN is rd/(ctr·rp), the inverse of the gain factor B; it is close to 1 when rd was set
        // to ctr·rp.
        final double tempN = rdActual / (ctr * rpActual);
        // Inverting the fp0Freq formula for c1, with rfb1, rd and rp held at their actual values.
        c1Actual = c1Nominal = 1 / (2 * Math.PI * fp0 * rfb1Actual * tempN);
        cpActual = cpNominal = 1 / (2 * Math.PI * fp1 * rpActual);
        // r1 = 1/(2π·fz1·c1) rewritten without c1. Example: tempN = 1, fp0 = 1 kHz, rfb1 = 10k
        // gives c1 ≈ 15.9 nF and, for fz1 = 500 Hz, r1 = 20k.
        r1Actual = r1Nominal = tempN * (fp0 * rfb1Actual) / fz1;
    }

    /**
     * Sizes the whole network from the fields set by calculate: the divider first, then Rd, R1, C1
     * and Cp on the path chosen by isPhaseUnset.
     */
    @Override
    public final void computeParts (final double [] rs, final double [] cs) {
        if (isOutputSet ()) {
            // When Vo is not above Vr, the divider is left as it was; Rfb1 keeps its last value
            // and Rfb2 may still be -1.
            if (outputVoltage > refVoltage) {
                if (rs == null) {
                    // Rfb2 fixed at 10k and Rfb1 = 10k·(Vo/Vr - 1); with Vo = 15 and Vr = 2.5 that
                    // is 50k, giving 2.5·(1 + 5) = 15 V.
                    rfb1Actual = rfb1Nominal = 10000 * (outputVoltage / refVoltage - 1);
                    rfb2Actual = rfb2Nominal = 10000;
                } else {
                    final ArrayList test = findClosestValues ((outputVoltage / refVoltage - 1), 10000, rs);
                    // Takes the first candidate pair: actual and required become Rfb1, and base
                    // becomes Rfb2.
                    final RatioPoint ratio = (RatioPoint) (test.get (0));
                    rfb1Actual = ratio.actual;
                    rfb1Nominal = ratio.required;
                    rfb2Actual = rfb2Nominal = ratio.base;
                }
            }
        }
        if (isPhaseUnset ()) {
            // Rd = ctr·rp makes B about 1, rounded straight away so later formulas use the series
            // value.
            rdActual = rdNominal = ctr * rpActual;
            rdActual = ESeries.roundToSeries (rdNominal, rs);
            // fp0 = (rd/(ctr·rp))·G·f·fz·sqrt(fp² + f²)/(fp·sqrt(fz² + f²)); without the leading
            // ratio, this is the fp0 at which solve's magnitude at the boost frequency equals the
            // requested gain.
            final double fp0 = rdActual * boostFreq * Math.sqrt (poleFreq1 * poleFreq1 + boostFreq * boostFreq) * zeroFreq1 * gainLinear /
                (ctr * rpActual * poleFreq1 * Math.sqrt (zeroFreq1 * zeroFreq1 + boostFreq * boostFreq));
            solveNetwork (fp0, poleFreq1, zeroFreq1);
            // solveNetwork leaves unrounded values, so the three parts it sized are rounded here
            // before returning.
            c1Actual = ESeries.roundToSeries (c1Nominal, cs);
            cpActual = ESeries.roundToSeries (cpNominal, cs);
            r1Actual = ESeries.roundToSeries (r1Nominal, rs);
            return;
        }
        // basics
        final double freqW = 2 * Math.PI * boostFreq;
        // K = tan(45° + P/2); for P = 25, K = tan(57.5°) ≈ 1.57.
        final double freqWp = Math.tan (Math.toRadians (45 + phaseBoost / 2));

        // find rd
        rdActual = rdNominal = ctr * rpActual;
        // Rounded before R1 is sized, so R1 accounts for the real Rd.
        rdActual = ESeries.roundToSeries (rdNominal, rs);

        // constraint in solution for r1
        r1Actual = r1Nominal = (rfb1Actual * gainLinear * rdActual) / (ctr * rpActual);
        r1Actual = ESeries.roundToSeries (r1Nominal, rs);

        // capacitor 1
        c1Actual = c1Nominal = freqWp / (freqW * r1Actual);
        c1Actual = ESeries.roundToSeries (c1Nominal, cs);

        // capacitor p
        cpActual = cpNominal = 1 / (freqW * freqWp * rpActual);
        cpActual = ESeries.roundToSeries (cpNominal, cs);
    }

    /**
     * Re-sizes the dependent parts after the user fixes one part, on the same path (explicit or
     * phase) that computeParts used; an unknown id changes nothing.
     */
    @Override
    public final void applyParameter (final String id, final double value, final double [] rs, final double [] cs) throws CircuitException {
        // Zero or negative values are rejected before any field is touched.
        if (value <= 0) {
            throw new CircuitException (TheApp.translateFormat ("SchExInvalidVal2", id, Units.formatGeneral (value)));
        }
        if (isPhaseUnset ()) {
            // fp0 and the rd / (ctr * rp) ratio from the nominal values
            final double freq = ctr * rpNominal / (2 * Math.PI * c1Nominal * rfb1Nominal * rdNominal);
            final double tempN = rdNominal / (ctr * rpNominal);
            if (id.equals ("C1")) {
                c1Actual = c1Nominal = value;
                // Keeping fp0 with the new C1 forces Rfb1; R1 is then recomputed to keep the zero
                // at zeroFreq1.
                rfb1Actual = rfb1Nominal = 1 / (2 * Math.PI * freq * c1Actual * tempN);
                rfb1Actual = ESeries.roundToSeries (rfb1Nominal, rs);
                r1Actual = r1Nominal = tempN * freq * rfb1Actual / zeroFreq1;
                r1Actual = ESeries.roundToSeries (r1Nominal, rs);
                // If the divider is active, Rfb2 follows Rfb1 to keep the Vo/Vr ratio.
                if (isOutputSet () && outputVoltage > refVoltage) {
                    rfb2Actual = rfb2Nominal = rfb1Actual / (outputVoltage / refVoltage - 1);
                    rfb2Actual = ESeries.roundToSeries (rfb2Nominal, rs);
                }
            } else if (id.equals ("Rfb1")) {
                rfb1Actual = rfb1Nominal = value;
                c1Actual = c1Nominal = 1 / (2 * Math.PI * freq * rfb1Actual * tempN);
                // Cp is recomputed for poleFreq1 from the current Rp; its nominal value is not
                // copied to the actual value before rounding.
                cpNominal = 1 / (2 * Math.PI * poleFreq1 * rpActual);
                r1Actual = r1Nominal = tempN * freq * rfb1Actual / zeroFreq1;
                c1Actual = ESeries.roundToSeries (c1Nominal, cs);
                cpActual = ESeries.roundToSeries (cpNominal, cs);
                r1Actual = ESeries.roundToSeries (r1Nominal, rs);
                if (isOutputSet () && outputVoltage > refVoltage) {
                    rfb2Actual = rfb2Nominal = rfb1Actual / (outputVoltage / refVoltage - 1);
                    rfb2Actual = ESeries.roundToSeries (rfb2Nominal, rs);
                }
            } else if (id.equals ("R1")) {
                r1Actual = r1Nominal = value;
                // Inverse of r1 = tempN·fp0·rfb1/fz1, so the zero stays at zeroFreq1 with the new
                // R1.
                rfb1Actual = rfb1Nominal = r1Actual * zeroFreq1 / (freq * tempN);
                rfb1Actual = ESeries.roundToSeries (rfb1Nominal, rs);
                c1Actual = c1Nominal = 1 / (2 * Math.PI * freq * rfb1Actual * tempN);
                cpNominal = 1 / (2 * Math.PI * poleFreq1 * rpActual);
                c1Actual = ESeries.roundToSeries (c1Nominal, cs);
                cpActual = ESeries.roundToSeries (cpNominal, cs);
                if (isOutputSet () && outputVoltage > refVoltage) {
                    rfb2Actual = rfb2Nominal = rfb1Actual / (outputVoltage / refVoltage - 1);
                    rfb2Actual = ESeries.roundToSeries (rfb2Nominal, rs);
                }
            } else if (id.equals ("Rd")) {
                rdActual = rdNominal = value;
                // recalcs r1 and c1
                solveNetwork (freq, poleFreq1, zeroFreq1);
                r1Actual = ESeries.roundToSeries (r1Nominal, rs);
                c1Actual = ESeries.roundToSeries (c1Nominal, cs);
                cpActual = ESeries.roundToSeries (cpNominal, cs);
            } else if (id.equals ("Rp")) {
                rpActual = rpNominal = value;
                // Same as Rd: the new Rp changes the gain factor, so C1, R1 and Cp are re-sized
                // around the fixed frequencies.
                solveNetwork (freq, poleFreq1, zeroFreq1);
                r1Actual = ESeries.roundToSeries (r1Nominal, rs);
                c1Actual = ESeries.roundToSeries (c1Nominal, cs);
                cpActual = ESeries.roundToSeries (cpNominal, cs);
            } else if (id.equals ("Cp")) {
                cpActual = cpNominal = value;
                // Rp is chosen to keep the pole at poleFreq1, and Rd is scaled by the old tempN so
                // the rd/(ctr·rp) ratio and fp0 stay put.
                rpActual = rpNominal = 1 / (2 * Math.PI * poleFreq1 * cpActual);
                rpActual = ESeries.roundToSeries (rpNominal, rs);
                rdActual = rdNominal = rpActual * ctr * tempN;
                rdActual = ESeries.roundToSeries (rdNominal, rs);
            } else if (id.equals ("Rfb2")) {
                rfb2Actual = rfb2Nominal = value;
                // A new Rfb2 matters only when the divider is active; otherwise just Rfb2 itself
                // changes.
                if (isOutputSet () && outputVoltage > refVoltage) {
                    rfb1Actual = rfb1Nominal = (outputVoltage / refVoltage - 1) * rfb2Actual;
                    rfb1Actual = ESeries.roundToSeries (rfb1Nominal, rs);
                    // recalc r1, c1, cp
                    c1Actual = c1Nominal = 1 / (2 * Math.PI * freq * rfb1Actual * tempN);
                    cpNominal = 1 / (2 * Math.PI * poleFreq1 * rpActual);
                    r1Actual = r1Nominal = tempN * freq * rfb1Actual / zeroFreq1;
                    c1Actual = ESeries.roundToSeries (c1Nominal, cs);
                    cpActual = ESeries.roundToSeries (cpNominal, cs);
                    r1Actual = ESeries.roundToSeries (r1Nominal, rs);
                }
            }
            // The explicit path is finished, so the phase-path formulas below must not run.
            return;
        }
        // basics
        final double freqW = 2 * Math.PI * boostFreq;
        // Same K factor as in computeParts; the branches below reuse the gain, zero and pole
        // relations from there.
        final double freqWp = Math.tan (Math.toRadians (45 + phaseBoost / 2));

        // A new Rfb1 changes R1 through the gain relation, and R1 then sets C1; Cp depends only on
        // Rp and the boost figures.
        if (id.equals ("Rfb1")) {
            rfb1Nominal = value;
            rfb1Actual = value;
            // recalc r1
            r1Actual = r1Nominal = (rfb1Actual * gainLinear * rdActual) / (ctr * rpActual);
            r1Actual = ESeries.roundToSeries (r1Nominal, rs);

            // recalc c1
            c1Actual = c1Nominal = freqWp / (freqW * r1Actual);
            c1Actual = ESeries.roundToSeries (c1Nominal, cs);

            // recalc cp
            cpActual = cpNominal = 1 / (freqW * freqWp * rpActual);
            cpActual = ESeries.roundToSeries (cpNominal, cs);

            if (isOutputSet () && outputVoltage > refVoltage) {
                rfb2Actual = rfb2Nominal = rfb1Actual / (outputVoltage / refVoltage - 1);
                rfb2Actual = ESeries.roundToSeries (rfb2Nominal, rs);
            }
        } else if (id.equals ("Rfb2")) {
            // Rfb1 is derived from the divider, then R1, C1 and Cp follow as in computeParts; only
            // their nominal values are set before rounding.
            rfb2Nominal = value;
            rfb2Actual = value;
            if (isOutputSet () && outputVoltage > refVoltage) {
                rfb1Actual = rfb1Nominal = (outputVoltage / refVoltage - 1) * rfb2Actual;
                rfb1Actual = ESeries.roundToSeries (rfb1Nominal, rs);
                // constraint in solution for r1
                r1Nominal = (rfb1Actual * gainLinear * rdActual) / (ctr * rpActual);
                r1Actual = ESeries.roundToSeries (r1Nominal, rs);

                // capacitor 1
                c1Nominal = freqWp / (freqW * r1Actual);
                c1Actual = ESeries.roundToSeries (c1Nominal, cs);

                // capacitor p
                cpNominal = 1 / (freqW * freqWp * rpActual);
                cpActual = ESeries.roundToSeries (cpNominal, cs);
            }
        } else if (id.equals ("R1")) {
            // C1 keeps the zero at f/K for the new R1, and Rfb1 is the gain relation solved for
            // rfb1 to hold G.
            r1Nominal = value;
            r1Actual = value;
            // figure out rfb
            c1Nominal = freqWp / (freqW * r1Actual);
            c1Actual = ESeries.roundToSeries (c1Nominal, cs);
            // Inverse of r1 = G·rfb1·rd/(ctr·rp).
            rfb1Actual = rfb1Nominal = r1Actual * ctr * rpActual / (gainLinear * rdActual);
            rfb1Actual = ESeries.roundToSeries (rfb1Nominal, rs);
            if (isOutputSet () && outputVoltage > refVoltage) {
                rfb2Actual = rfb2Nominal = rfb1Actual / (outputVoltage / refVoltage - 1);
                rfb2Actual = ESeries.roundToSeries (rfb2Nominal, rs);
            }
        } else if (id.equals ("C1")) {
            c1Actual = c1Nominal = value;
            // R1 = K/(ω·C1) keeps the zero at f/K for the chosen capacitor.
            r1Actual = r1Nominal = freqWp / (freqW * c1Actual);
            r1Actual = ESeries.roundToSeries (r1Nominal, rs);
            // figure out rfb
            rfb1Actual = rfb1Nominal = r1Actual * ctr * rpActual / (gainLinear * rdActual);
            rfb1Actual = ESeries.roundToSeries (rfb1Nominal, rs);
            if (isOutputSet () && outputVoltage > refVoltage) {
                rfb2Actual = rfb2Nominal = rfb1Actual / (outputVoltage / refVoltage - 1);
                rfb2Actual = ESeries.roundToSeries (rfb2Nominal, rs);
            }
        } else if (id.equals ("Rp")) {
            // Cp holds the pole at f·K; because Rp is in the gain factor, R1 and then C1 are
            // re-sized to keep G and the zero.
            rpActual = rpNominal = value;
            // figure out cp
            cpNominal = 1 / (freqW * freqWp * rpActual);
            cpActual = ESeries.roundToSeries (cpNominal, cs);

            // re-capture previous
            // constraint in solution for r1
            r1Nominal = (rfb1Actual * gainLinear * rdActual) / (ctr * rpActual);
            r1Actual = ESeries.roundToSeries (r1Nominal, rs);

            // capacitor 1
            c1Nominal = freqWp / (freqW * r1Actual);
            c1Actual = ESeries.roundToSeries (c1Nominal, cs);
        } else if (id.equals ("Rd")) {
            // Rd is part of the gain factor, so R1, C1 and Cp are all recomputed from the current
            // Rfb1 and Rp.
            rdActual = rdNominal = value;
            // recalc r1
            r1Nominal = (rfb1Actual * gainLinear * rdActual) / (ctr * rpActual);
            r1Actual = ESeries.roundToSeries (r1Nominal, rs);
            // capacitor 1
            c1Nominal = freqWp / (freqW * r1Actual);
            c1Actual = ESeries.roundToSeries (c1Nominal, cs);
            // capacitor p
            cpNominal = 1 / (freqW * freqWp * rpActual);
            cpActual = ESeries.roundToSeries (cpNominal, cs);
        } else if (id.equals ("Cp")) {
            cpActual = cpNominal = value;
            // get rp
            rpNominal = 1 / (freqW * freqWp * cpActual);
            rpActual = ESeries.roundToSeries (rpNominal, rs);
            // re-capture previous
            // constraint in solution for r1
            r1Nominal = (rfb1Actual * gainLinear * rdActual) / (ctr * rpActual);
            r1Actual = ESeries.roundToSeries (r1Nominal, rs);

            // capacitor 1
            c1Nominal = freqWp / (freqW * r1Actual);
            c1Actual = ESeries.roundToSeries (c1Nominal, cs);
        }
    }

    /**
     * Stores one value directly with nominal equal to actual; only the frequency names trigger
     * re-sizing.
     */
    @Override
    public final void setParameter (final String name, final double value) throws CircuitException {
        if (value <= 0) {
            throw new CircuitException (TheApp.translateFormat ("SchExInvalidVal2", name, Units.formatGeneral (value)));
        }
        switch (name.hashCode ()) {
            case 2189:
                if (name.equals ("Cp")) {
                cpNominal = value;
                cpActual = cpNominal;
                }
                break;
            case 2642:
                if (name.equals ("Rd")) {
                rdNominal = value;
                rdActual = rdNominal;
                }
                break;
            case 101542:
                if (name.equals ("fp0")) {
                // fp1Freq and fz1Freq are evaluated from the current parts before solveNetwork
                // changes C1, Cp and R1, so the other two frequencies are kept.
                solveNetwork (value, fp1Freq (), fz1Freq ());
                }
                break;
            case 101543:
                if (name.equals ("fp1")) {
                // size everything, given pole frequency
                solveNetwork (fp0Freq (), value, fz1Freq ());
                }
                break;
            case 101853:
                if (name.equals ("fz1")) {
                solveNetwork (fp0Freq (), fp1Freq (), value);
                }
                break;
            case 2126:
                if (name.equals ("C1")) {
                c1Nominal = value;
                c1Actual = c1Nominal;
                }
                break;
            case 2685:
                if (name.equals ("U2")) {
                // Changes ctr alone; other parts are not re-sized, so fp0 and the gain shift.
                ctr = value;
                }
                break;
            case 2591:
                if (name.equals ("R1")) {
                r1Nominal = value;
                r1Actual = r1Nominal;
                }
                break;
            case 2654:
                if (name.equals ("Rp")) {
                rpNominal = value;
                rpActual = rpNominal;
                }
                break;
            case 2543971:
                if (name.equals ("Rfb1")) {
                rfb1Nominal = value;
                rfb1Actual = rfb1Nominal;
                }
                break;
            case 2543972:
                if (name.equals ("Rfb2")) {
                rfb2Nominal = value;
                rfb2Actual = rfb2Nominal;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the plot captions whose ids match the TextElement ids in getPlotShapes: zero, pole,
     * centre frequency, fp0, and gain and phase at the centre.
     */
    @Override
    public final ArrayList getValueLabels () {
        final ArrayList params = new ArrayList ();

        final double fz1 = fz1Freq ();
        final double fp1 = fp1Freq ();
        params.add (new Parameter (this, "zf1", -51, Units.formatFrequency (fz1)));
        params.add (new Parameter (this, "pf1", -51, Units.formatFrequency (fp1)));
        // Geometric mean of zero and pole; for 3.18 kHz and 7.85 kHz that is about 5 kHz.
        final double fi = Math.sqrt (fz1 * fp1);
        params.add (new Parameter (this, "cf", -51, TheApp.translateFormat ("CtrCompSchFboost1", Units.formatFrequency (fi))));
        final double fp0 = fp0Freq ();
        params.add (new Parameter (this, "pf0", -51, Units.formatFrequency (fp0)));

        double [] ax = new double [1];
        ax [0] = fi;
        // Magnitude and phase are taken at that single centre frequency.
        final Complex [] ay = solve (ax, new Complex [1]);

        final double tempImag = ay [0].magnitude ();
        params.add (new Parameter (this, "A", -51, TheApp.translateFormat ("CtrCompSchA2", Units.formatGeneral (tempImag), Units.formatGeneral (Units.toDecibels (tempImag)))));

        double varAngle = ay [0].phase ();
        // The reported phase is shifted by 90 in the direction set by the layout.
        if (inverting) {
            varAngle = varAngle - 90;
        } else {
            varAngle = varAngle + 90;
        }
        params.add (new Parameter (this, "P", -51, TheApp.translateFormat ("CtrCompSchPhase1", Units.formatAngle (varAngle))));

        return (params);
    }

    /**
     * Lists every part for the parts table, reading the nominal/actual pairs left by the last
     * sizing or edit.
     */
    @Override
    public final ArrayList getParameters () {
        final ArrayList params = new ArrayList ();
        params.add (new Parameter (this, "Rfb1", 1, rfb1Nominal, rfb1Actual));
        // Rfb2 starts at -1, so it is shown only once a divider has been computed or entered.
        if (rfb2Actual > 0) {
            params.add (new Parameter (this, "Rfb2", 1, rfb2Nominal, rfb2Actual));
        }
        params.add (new Parameter (this, "R1", 1, r1Nominal, r1Actual));
        params.add (new Parameter (this, "Rd", 1, rdNominal, rdActual));
        params.add (new Parameter (this, "Rp", 1, rpNominal, rpActual));
        params.add (new Parameter (this, "C1", 4, c1Nominal, c1Actual));
        params.add (new Parameter (this, "Cp", 4, cpNominal, cpActual));
        params.add (new Parameter (this, "U1", 49, TheApp.translate ("LblOA"))
                    .addExtra (TheApp.translate ("ICMinGBW"), Units.formatFrequency (minGainBandwidth ())));
        params.add (new Parameter (this, "U2", 49, TheApp.translate ("LblOpto"))
                    .addExtra (TheApp.translate ("ICCTR"), Units.formatGeneral (ctr)));
        if (isOutputSet ()) {
            params.add (new Parameter (this, "Vref", -51, Units.formatVoltage (refVoltage)));
            if (outputVoltage > refVoltage) {
                // Vout is recomputed from the actual divider, for example 2.5·(1 + 50k/10k) = 15
                // V, so it shows the effect of rounding.
                params.add (new Parameter (this, "Vout", -51, Units.formatVoltage (refVoltage * (1 + rfb1Actual / rfb2Actual))));
            }
        } else {
            // With no voltages set, the plain text Vref is shown in place of a value.
            params.add (new Parameter (this, "Vref", -51, "Vref"));
        }
        return (params);
    }

    /**
     * Fixed-coordinate sketch for the frequency plot; the caption ids below are filled from
     * getValueLabels.
     */
    @Override
    public final ArrayList getPlotShapes () {
        final ArrayList shapes = new ArrayList ();

        // Arrowed axes with arrowheads at both ends, drawn in the contrast colour.
        shapes.add (new ArrowPolyline (SchematicShape.CONTRAST_COLOR, new float [] { 675, 675, 1125 }, new float [] { 275, 100, 100 })
                    .setArrows (2, 2)
                    );

        // Two accent traces share the 675 to 1075 x range of the axes.
        shapes.add (new Polyline (SchematicShape.ACCENT, new float [] { 675, 725, 825, 975, 1075 }, new float [] { 250, 250, 200, 200, 150 }));

        shapes.add (new Polyline (SchematicShape.ACCENT, new float []
                { 675, 700, 750, 800, 850, 950, 1000, 1075 }, new float [] { 175, 175, 125, 125, 175, 175, 125, 125 }));

        // Thin guide lines; the verticals at x 825 and 975 line up with the fz1 and fp1 markers
        // below.
        shapes.add (new Polyline (SchematicShape.GRID_COLOR, 0.1f, new float [] { 825, 1025 }, new float [] { 200, 100 }));
        shapes.add (new Polyline (SchematicShape.GRID_COLOR, 0.1f, new float [] { 825, 825 }, new float [] { 100, 200 }));
        shapes.add (new Polyline (SchematicShape.GRID_COLOR, 0.1f, new float [] { 975, 975 }, new float [] { 100, 200 }));
        shapes.add (new Polyline (SchematicShape.GRID_COLOR, 0.1f, new float [] { 875, 925 }, new float [] { 125, 125 }));

        // Double-headed arrows at x 900 span between the guide levels.
        shapes.add (new ArrowPolyline (SchematicShape.CONTRAST_COLOR, 0.1f, new float [] { 900, 900 }, new float [] { 100, 200 })
                    .setArrows (2, 2)
                    );

        shapes.add (new ArrowPolyline (SchematicShape.CONTRAST_COLOR, 0.1f, new float [] { 900, 900 }, new float [] { 125, 175 })
                    .setArrows (2, 2)
                    );

        // Frequency markers with their names, at the same x positions as the guide lines.
        shapes.add (new CompositeElement (820, 105, "fz1", ">fz1", 2));
        shapes.add (new CompositeElement (975, 105, "fp1", ">fp1", 2));
        shapes.add (new CompositeElement (1025, 105, "fp0", ">fp0", 2));
        shapes.add (new TextElement ("pf0", 1025, 135));

        // Caption slots whose ids (pf0, cf, zf1, pf1, A, P) must match the ids used in
        // getValueLabels.
        shapes.add (new TextElement ("cf", 825, 210, (byte) 0));
        shapes.add (new TextElement ("zf1", 825, 75));
        shapes.add (new TextElement ("pf1", 975, 75));

        shapes.add (new TextElement ("A", 900, 50));
        shapes.add (new TextElement ("P", 900, 25));

        return (shapes);
    }

    /**
     * Returns one of two drawings chosen by inverting; part names match the ids used by
     * getParameters, getParameter and setParameter.
     */
    @Override
    public final ArrayList getSchematicShapes () {
        if (inverting) { // Type II Inverting
            final ArrayList shapes = new ArrayList ();
            // Op-amp U1 at the same spot in both layouts.
            shapes.add (new CompositeElement (175, 225, SchematicShape.OP_AMP,
                          "U1", 040.0f, -010.0f, "OpAmp", 040.0f, -100.0f));
            // Optocoupler U2 with an extra caption child labelled with the translated CTR text.
            shapes.add (new CompositeElement (425, 225, SchematicShape.OPTOCOUPLER,
                          "U2", 040.0f, 035.0f, -100.0f, -165.0f,
                          new ChildSpec [] {
                                        new ChildSpec (TheApp.translate ("ICCTR"), 040.0f, -065.0f, 2)
                          }));

            // The Rfb1/Rfb2 divider, R1 and C1 have the same placement in both layouts; Rd, Rp and
            // Cp move.
            shapes.add (new CompositeElement (25, 275, SchematicShape.RESISTOR_ALT, "Rfb1", 020.0f, -020.0f, 020.0f, -040.0f));
            shapes.add (new CompositeElement (25, 175, SchematicShape.RESISTOR_ALT, "Rfb2", 020.0f, -020.0f, 020.0f, -040.0f));
            shapes.add (new CompositeElement (250, 275, SchematicShape.RESISTOR, "R1", 000.0f, 020.0f, 000.0f, -035.0f));
            shapes.add (new CompositeElement (350, 275, SchematicShape.RESISTOR, "Rd", 000.0f, 020.0f, 030.0f, 020.0f));
            shapes.add (new CompositeElement (475, 100, SchematicShape.RESISTOR_ALT, "Rp", 020.0f, -020.0f, 020.0f, -040.0f));
            shapes.add (new CompositeElement (175, 275, SchematicShape.CAPACITOR, "C1", 000.0f, 030.0f, -010.0f, -040.0f));
            shapes.add (new CompositeElement (575, 100, SchematicShape.CAPACITOR_ALT, "Cp", 005.0f, 000.0f, 005.0f, -040.0f));

            // Vout feeds the top of the divider and Vcc feeds the opto side.
            shapes.add (new CompositeElement (25, 300, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vout", 010.0f, 000.0f));
            shapes.add (new CompositeElement (525, 275, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vcc", 000.0f, 000.0f));

            // Earth symbols on the divider and opto, and grounds under Rp and Cp.
            shapes.add (new CompositeElement (25, 100, SchematicShape.EARTH));
            shapes.add (new CompositeElement (425, 125, SchematicShape.EARTH));
            shapes.add (new CompositeElement (475, 25, SchematicShape.GROUND));
            shapes.add (new CompositeElement (575, 25, SchematicShape.GROUND));

            // Wiring from the divider tap at (25, 200) to the op-amp input and the C1/R1 branch.
            shapes.add (new Polyline (new float [] { 25, 125, 125 }, new float [] { 25, 25, 150 }));
            shapes.add (new Polyline (new float [] { 25, 125, 125, 150 }, new float [] { 200, 200, 275, 275 }));
            shapes.add (new Polyline (new float [] { 325, 325 }, new float [] { 175, 275 }));

            shapes.add (new Polyline (new float [] { 475, 650 }, new float [] { 125, 125 }));
            shapes.add (new Polyline (new float [] { 575, 575 }, new float [] {  25,  50 }));

            // Dots mark the wire junctions of the polylines above.
            shapes.add (new Dot (25, 200));
            shapes.add (new Dot (125, 200));
            shapes.add (new Dot (325, 275));
            shapes.add (new Dot (525, 125));
            shapes.add (new Dot (575, 125));

            // Vref and Verr captions; Verr sits at the Rp/Cp node.
            shapes.add (new TextElement ("Vref",  25, 35, (byte) 0));
            shapes.add (new TextElement (575, 135, "Verr"));

            return (shapes);
        }
        // Type II non-inverting
        final ArrayList shapes = new ArrayList ();
        shapes.add (new CompositeElement (175, 225, SchematicShape.OP_AMP,
                                          "U1", 040.0f, -010.0f, "OpAmp", 040.0f, -100.0f));
        // Same U2 caption child as the inverting layout, with the optocoupler drawn at a new
        // position.
        shapes.add (new CompositeElement (325, 25, SchematicShape.OPTOCOUPLER, "U2", 040.0f, 035.0f, 000.0f, -165.0f,
                                          new ChildSpec [] {
                                              new ChildSpec (TheApp.translate ("ICCTR"), 040.0f, -065.0f, 2)
                                          }));

        shapes.add (new CompositeElement (25, 275, SchematicShape.RESISTOR_ALT, "Rfb1", 020.0f, -020.0f, 020.0f, -040.0f));
        shapes.add (new CompositeElement (25, 175, SchematicShape.RESISTOR_ALT, "Rfb2", 020.0f, -020.0f, 020.0f, -040.0f));
        shapes.add (new CompositeElement (250, 275, SchematicShape.RESISTOR, "R1", 000.0f, 020.0f, 000.0f, -035.0f));
        // In this layout Rd is upright at x 325 and Rp at x 425.
        shapes.add (new CompositeElement (325, 150, SchematicShape.RESISTOR_ALT, "Rd", 020.0f, -020.0f, 020.0f, -040.0f));
        shapes.add (new CompositeElement (425, 275, SchematicShape.RESISTOR_ALT, "Rp", 020.0f, -020.0f, 020.0f, -040.0f));
        shapes.add (new CompositeElement (175, 275, SchematicShape.CAPACITOR, "C1", 000.0f, 030.0f, -010.0f, -040.0f));
        shapes.add (new CompositeElement (475, -25, SchematicShape.CAPACITOR_ALT, "Cp", 005.0f, 000.0f, 005.0f, -040.0f));

        shapes.add (new CompositeElement (25, 300, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vout", 010.0f, 000.0f));
        shapes.add (new CompositeElement (425, 300, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vcc", 000.0f, 000.0f));

        shapes.add (new CompositeElement (25,  100, SchematicShape.EARTH));
        shapes.add (new CompositeElement (325,  -75, SchematicShape.EARTH));
        shapes.add (new CompositeElement (425, -75, SchematicShape.GROUND));
        shapes.add (new CompositeElement (475, -75, SchematicShape.GROUND));

        shapes.add (new Polyline (new float [] { 25, 125, 125 }, new float [] { 25, 25, 150 }));
        shapes.add (new Polyline (new float [] { 25, 125, 125, 150 }, new float [] { 200, 200, 275, 275 }));
        shapes.add (new Polyline (new float [] { 325, 325 }, new float [] { 175, 275 }));

        // Cp lead and the Rp-to-Cp wire meet at the junction (475, 75).
        shapes.add (new Polyline (new float [] { 475, 475 }, new float [] {   0,  75 }));

        shapes.add (new Polyline (new float [] { 425, 425, 550 }, new float [] { 200,  75, 75 }));

        // Junction dots for this layout's wiring.
        shapes.add (new Dot (25, 200));
        shapes.add (new Dot (125, 200));
        shapes.add (new Dot (325, 175));
        shapes.add (new Dot (425,  75));
        shapes.add (new Dot (475,  75));

        // Verr is placed at the Rp/Cp node at (475, 75).
        shapes.add (new TextElement ("Vref",  25, 35, (byte) 0));
        shapes.add (new TextElement (475, 85, "Verr"));

        return (shapes);
    }
}
