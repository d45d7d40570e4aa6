/*
 * Designs a type III compensation network around a transconductance amplifier. The inputs are
 * output and reference voltages, the amplifier's transconductance, a boost frequency and gain, and
 * either a phase boost or explicit zero and pole frequencies; from these it sizes the feedback
 * divider Rfb1/Rfb2 and the parts R1, R2, C1, C2 and C3. calculate reads and checks the inputs.
 * computeParts then picks the divider and solves either by phase (solvePhaseDesign) or from the
 * explicit frequencies (solveFromFrequencies). applyParameter, setParameter and updateValues later
 * edit or re-round single values. Each part keeps an exact value and a series-rounded copy, with
 * -1 marking "no solution" as detected through _C3, and solve, the frequency getters and
 * getValueLabels read the rounded parts to report the response actually built.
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

final class TypeIIICompensator extends Schematic
{
    /**
     * Amplifier transconductance as used in the gain -transconductance*Rfb2. calculate sets it
     * from the "T" property times 1e-6, so the default text "100" yields the 1.0E-4 set here,
     * while setParameter("U1") stores its value unscaled.
     */
    private double transconductance;
    /**
     * Boost frequency in hertz (solve multiplies frequencies by 2π). solvePhaseDesign centres the
     * zeros and poles on it geometrically, and it stands in for every pole and zero when there is
     * no solution.
     */
    private double frequency;
    /**
     * Linear gain wanted at the boost frequency, taken from the "GainDb" property; the "Gain"
     * property is only kept in step with it by getExtraData.
     */
    private double gainBoost;
    /**
     * Phase boost in degrees; a value not above zero switches the design to the explicit-frequency
     * mode (isPhaseDisabled).
     */
    private double phaseBoost;
    /**
     * Integrator crossover, followed by the target poles and zeros. In explicit mode they are read
     * from input; in phase mode solvePhaseDesign writes them. getParameter and getValueLabels show
     * them when there is no solution.
     */
    private double fp0;
    private double fp1;
    private double fp2;
    private double fz1;
    private double fz2;
    /**
     * Output voltage. Together with Vref it must be positive (hasReferenceVoltages), and Vo must
     * exceed Vref, before the divider is derived from their ratio.
     */
    private double Vo;
    private double Vref;
    // Fields with a leading underscore hold the value rounded to the chosen E-series.
    private double C1, _C1, C2, _C2, C3, _C3;
    /**
     * Rfb1 is the divider resistor above and Rfb2 the one below the feedback node, so Vout =
     * Vref·(Rfb1/Rfb2 + 1), as getParameters computes; they start at 100 kΩ and 10 kΩ.
     */
    private double Rfb1, _Rfb1, Rfb2, _Rfb2;
    /**
     * R1 with C1 and C2 sets the zero 1/(2π·R1·C1) and the pole 1/(2π·R1·C1·C2/(C1+C2)); R2 with
     * C3 and the divider sets the other zero and pole (see the compute methods below).
     */
    private double R1, _R1, R2, _R2;

    /**
     * Starts every part except the divider at the -1 "no solution" marker and registers the input
     * properties with a label key, default text and two bounds. The Gain default 5.6234 equals
     * 10^(15/20), the linear form of the 15 dB GainDb default, and the four zero and pole inputs
     * start as the translated automatic text.
     */
    TypeIIICompensator()
    {
        super(CompensationType.CompensationOTATypeIII);
        this.transconductance = 1.0E-4;
        this.frequency = 0.0;
        this.gainBoost = 0.0;
        this.phaseBoost = 0.0;
        this.fp0 = 0.0;
        this.fp1 = 0.0;
        this.fp2 = 0.0;
        this.fz1 = 0.0;
        this.fz2 = 0.0;
        this.Vo = 0.0;
        this.Vref = 0.0;
        this.C1 = -1.0;
        this._C1 = -1.0;
        this.C2 = -1.0;
        this._C2 = -1.0;
        this.C3 = -1.0;
        this._C3 = -1.0;
        this.Rfb1 = 100000.0;
        this._Rfb1 = 100000.0;
        this.Rfb2 = 10000.0;
        this._Rfb2 = 10000.0;
        this.R1 = -1.0;
        this._R1 = -1.0;
        this.R2 = -1.0;
        this._R2 = -1.0;
        final ValueMap properties = this.getState();
        properties.put("Vo", new PropertyItem("CtrInVout", "15", 0.1, 2000.0));
        properties.put("Vr", new PropertyItem("CtrInVref", "2.5", 0.001, 2000.0));
        properties.put("T", new PropertyItem("CtrInTransconductance", Units.formatGeneral(100.0), 1.0, 10000.0));
        properties.put("F", new PropertyItem("CtrInFreqBoost", "1000", 1.0, 1000000.0));
        properties.put("GainDb", new PropertyItem("CtrInGainBoostDb", "15", -60.0, 120.0));
        properties.put("Gain", new PropertyItem("CtrInGainBoost", "5.6234", 0.001, 1000000.0));
        properties.put("P", new PropertyItem("CtrInPhaseBoost", "130", 1.0, 179.0));
        properties.put("Z1", new PropertyItem("CtrInFreqZero1", TheApp.translate("WzdInAuto"), 0.1, 1000000.0));
        properties.put("Z2", new PropertyItem("CtrInFreqZero2", TheApp.translate("WzdInAuto"), 0.1, 1000000.0));
        properties.put("P1", new PropertyItem("CtrInFreqPole1", TheApp.translate("WzdInAuto"), 1.0, 5000000.0));
        properties.put("P2", new PropertyItem("CtrInFreqPole2", TheApp.translate("WzdInAuto"), 1.0, 5000000.0));
    }

    @Override
    public final Map getExtraData(final Object key, final Object value) {
        if (key.equals("Gain")) {
            final HashMap<String, String> map = new HashMap<String, String>(1);
            try {
                final double gain = Units.parseValue(value.toString());
                // A gain that fails to parse or is not positive has no decibel form, so GainDb is
                // cleared to an empty string instead.
                if (gain > 0.0) {
                    map.put("GainDb", Units.formatGeneral(Units.toDecibels(gain)));
                    return map;
                }
            }
            catch (NumberFormatException ex) {}
            map.put("GainDb", "");
            return map;
        }
        if (key.equals("GainDb")) {
            final HashMap<String, String> map = new HashMap<String, String>(1);
            try {
                // Every parsed decibel value converts, so only a parse failure clears Gain.
                map.put("Gain", Units.formatGeneral(Units.fromDecibels(Units.parseValue(value.toString()))));
                return map;
            }
            catch (NumberFormatException ex) {
                map.put("Gain", "");
                return map;
            }
        }
        if (key.equals("P")) {
            final HashMap<String, String> map = new HashMap<String, String>(2);
            map.put("Z1", TheApp.translate("WzdInAuto"));
            map.put("Z2", TheApp.translate("WzdInAuto"));
            map.put("P1", TheApp.translate("WzdInAuto"));
            map.put("P2", TheApp.translate("WzdInAuto"));
            return map;
        }
        if (key.equals("Z1") || key.equals("Z2") || key.equals("P1") || key.equals("P2")) {
            final HashMap<String, String> map = new HashMap<String, String>(1);
            map.put("P", TheApp.translate("WzdInAuto"));
            return map;
        }
        return null;
    }

    /**
     * A phase boost not above zero selects the explicit-frequency design; calculate then requires
     * all four frequencies to be positive.
     */
    private boolean isPhaseDisabled() {
        return this.phaseBoost <= 0.0;
    }

    /**
     * Both voltages must be positive before Vo/Vref can size the divider; callers additionally
     * require Vo > Vref.
     */
    private boolean hasReferenceVoltages() {
        return this.Vref > 0.0 && this.Vo > 0.0;
    }

    /**
     * Tests whether solvePhaseDesign could place its second zero below its second pole for a given
     * divider. For a positive frequency the test reduces to (1 + top/bottom)·0.9 > 1, i.e.
     * top/bottom > 1/9. Example: 100 kΩ over 10 kΩ gives 9.9 and passes; 10 kΩ over 100 kΩ gives
     * 0.99 and fails. A zero frequency always fails, since 0 > 0 is false.
     */
    private boolean isRealizable(final double feedbackTop, final double feedbackBottom) {
        final double sqrt = Math.sqrt((1.0 + feedbackTop / feedbackBottom) * 0.9);
        return this.frequency * sqrt > this.frequency / sqrt;
    }

    // Places the zeros and poles around the boost frequency so that the requested phase boost is reached.
    private void solvePhaseDesign(final double[] resistorSeries, final double[] capacitorSeries) {
        // The ratio 1 + Rfb1/Rfb2, from the rounded resistors, limits how far apart the second
        // zero and pole can be. Its phase share 2·atan(√ratio) − 90° is taken off the requested
        // boost before the first pair is spread. With the 100 kΩ/10 kΩ defaults the ratio is 11
        // and the share is about 56.4°.
        final double ratio = 1.0 + this._Rfb1 / this._Rfb2;
        final double sqrt = Math.sqrt(ratio);
        final double phaseOffset = 2.0 * Math.atan(sqrt) - Math.PI / 2.0;
        // Half the remaining phase plus 45° gives a tangent that spreads the first pair
        // symmetrically around the boost frequency. With 130° and the default divider, (130 −
        // 56.4)/2 + 45 ≈ 81.8°, so spread ≈ 6.92 and at 1 kHz zero1 ≈ 145 Hz and pole1 ≈ 6.92 kHz.
        final double spread = Math.abs(Math.tan((Math.toRadians(this.phaseBoost) - phaseOffset) * 0.5 + Math.PI / 4.0));
        final double zero1 = this.frequency / spread;
        final double pole1 = this.frequency * spread;
        // The second pair sits at f/√(0.9·ratio) and f·√(0.9·ratio). Ratio 11 gives √9.9 ≈ 3.15,
        // about 318 Hz and 3.15 kHz at 1 kHz. This is the same bound isRealizable checks.
        final double sqrt2 = Math.sqrt(ratio * 0.9);
        final double zero2 = this.frequency / sqrt2;
        final double pole2 = this.frequency * sqrt2;
        // A pair that would invert marks every part -1 and returns without touching the divider or
        // the stored frequencies, so hasSolution then reports false.
        if (pole2 <= zero2 || pole1 < zero1) {
            this.R1 = -1.0;
            this._R1 = -1.0;
            this.R2 = -1.0;
            this._R2 = -1.0;
            this.C1 = -1.0;
            this._C1 = -1.0;
            this.C2 = -1.0;
            this._C2 = -1.0;
            this.C3 = -1.0;
            this._C3 = -1.0;
            return;
        }
        this.fp1 = pole1;
        this.fp2 = pole2;
        this.fz1 = zero1;
        this.fz2 = zero2;
        // The integrator crossover is chosen so that |H| at the boost frequency equals gainBoost:
        // (fp0/f)·Π√(1+f²/fz²)/Π√(1+f²/fp²) = gainBoost, solved for fp0.
        this.fp0 = this.frequency * Math.sqrt(pole1 * pole1 + this.frequency * this.frequency) * Math.sqrt(pole2 * pole2 + this.frequency * this.frequency) * zero1 * zero2 * this.gainBoost / (pole1 * pole2 * Math.sqrt(zero1 * zero1 + this.frequency * this.frequency) * Math.sqrt(zero2 * zero2 + this.frequency * this.frequency));
        final double frequencySquared = this.frequency * this.frequency;
        // R1 sizes the overall gain to the same target from the transconductance and the divider,
        // using exact frequencies. R1 and R2 are rounded next, and the capacitors are computed
        // from the rounded resistors so that resistor rounding does not shift the zeros.
        this.R1 = this.gainBoost * (this._Rfb1 + this._Rfb2) * pole1 * Math.sqrt(frequencySquared / (pole1 * pole1) + 1.0) * Math.sqrt(frequencySquared / (pole2 * pole2) + 1.0) / (this.transconductance * this._Rfb2 * (pole1 - zero1) * Math.sqrt(zero1 * zero1 / frequencySquared + 1.0) * Math.sqrt(frequencySquared / (zero2 * zero2) + 1.0));
        // R2 turns negative whenever Rfb1·zero2 < (pole2 − zero2)·Rfb2; the check below catches
        // that case.
        this.R2 = this._Rfb1 * (this._Rfb1 * zero2 - (pole2 - zero2) * this._Rfb2) / ((pole2 - zero2) * (this._Rfb1 + this._Rfb2));
        this._R1 = ESeries.roundToSeries(this.R1, resistorSeries);
        this._R2 = ESeries.roundToSeries(this.R2, resistorSeries);
        // C1 puts the R1–C1 zero at zero1. C2 then solves 1/(2π·R1·C1·C2/(C1+C2)) = pole1, i.e. C2
        // = C1/(2π·pole1·R1·C1 − 1), from the rounded C1 and R1; this is the pole computePoleFreq2
        // reports.
        this.C1 = 1.0 / (zero1 * 6.283185307179586 * this._R1);
        this._C1 = ESeries.roundToSeries(this.C1, capacitorSeries);
        this.C2 = this._C1 / (pole1 * 6.283185307179586 * this._C1 * this._R1 - 1.0);
        // C3 puts the zero 1/(2π·C3·(Rfb1 + R2)) at zero2, the same expression computeZeroFreq2
        // evaluates.
        this.C3 = 1.0 / (zero2 * 6.283185307179586 * (this._Rfb1 + this._R2));
        // A negative R2 or C3 cannot be built, so the parts are marked -1; C2 and C3 are rounded
        // after this check on both paths.
        if (this.R2 < 0.0 || this.C3 < 0.0) {
            this.R1 = -1.0;
            this._R1 = -1.0;
            this.R2 = -1.0;
            this._R2 = -1.0;
            this.C1 = -1.0;
            this._C1 = -1.0;
            this.C2 = -1.0;
            this.C3 = -1.0;
        }
        this._C2 = ESeries.roundToSeries(this.C2, capacitorSeries);
        this._C3 = ESeries.roundToSeries(this.C3, capacitorSeries);
    }

    /**
     * The failure paths set C3 to -1, so a positive rounded C3 is taken to mean that a complete
     * set of parts exists.
     */
    private boolean hasSolution() {
        return this._C3 > 0.0;
    }

    /**
     * Integrator crossover gm·Rfb2 / (2π·(Rfb1+Rfb2)·(C1+C2)), the same terms as the integrator
     * factor in solve.
     */
    private double computePoleFreq0() {
        return this.transconductance * this._Rfb2 / (6.283185307179586 * (this._C1 + this._C2) * (this._Rfb1 + this._Rfb2));
    }

    /**
     * Pole of C3 with R2 plus Rfb1 ∥ Rfb2. Because the parallel value is below Rfb1, for positive
     * parts this pole lies above the C3 zero from computeZeroFreq2.
     */
    private double computePoleFreq1() {
        return 1.0 / (6.283185307179586 * this._C3 * (this._Rfb1 * this._Rfb2 / (this._Rfb1 + this._Rfb2) + this._R2));
    }

    /**
     * Pole of R1 with C1 and C2 in series.
     */
    private double computePoleFreq2() {
        return 1.0 / (6.283185307179586 * this._R1 * this._C1 * this._C2 / (this._C1 + this._C2));
    }

    /**
     * Zero of R1 with C1; computeZeroFreq2 below is the zero of C3 with Rfb1 + R2.
     */
    private double computeZeroFreq1() {
        return 1.0 / (6.283185307179586 * this._C1 * this._R1);
    }

    private double computeZeroFreq2() {
        return 1.0 / (6.283185307179586 * this._C3 * (this._Rfb1 + this._R2));
    }

    @Override
    public final String[] getPoleNames() {
        return new String[] { "Fp0", "Fp1", "Fp2" };
    }

    @Override
    public final double[] getPoleFrequencies() {
        // Without a solution, the boost frequency is returned for every pole so callers still get
        // three finite values; getZeroFrequencies does the same for its two zeros.
        if (this.hasSolution()) {
            return new double[] { this.computePoleFreq0(), this.computePoleFreq1(), this.computePoleFreq2() };
        }
        return new double[] { this.frequency, this.frequency, this.frequency };
    }

    @Override
    public final String[] getZeroNames() {
        return new String[] { "Fz1", "Fz2" };
    }

    @Override
    public final double[] getZeroFrequencies() {
        if (this.hasSolution()) {
            return new double[] { this.computeZeroFreq1(), this.computeZeroFreq2() };
        }
        return new double[] { this.frequency, this.frequency };
    }

    @Override
    public final Complex[] solve(final double[] frequencies, final Complex[] result) {
        if (this.hasSolution()) {
            // The minus sign makes the stage inverting; the first factor below folds this gain
            // into (1 + jωτz2).
            final double gain = -(this.transconductance * this._Rfb2);
            final double zero2Tau = this._C3 * (this._Rfb1 + this._R2);
            final double zero1Tau = this._C1 * this._R1;
            // τi uses the whole divider and the sum C1 + C2, as in computePoleFreq0.
            final double integratorTau = (this._Rfb1 + this._Rfb2) * (this._C1 + this._C2);
            final double pole1Tau = this._C3 * (this._Rfb1 * this._Rfb2 / (this._Rfb1 + this._Rfb2) + this._R2);
            final double pole2Tau = this._R1 * this._C1 * this._C2 / (this._C1 + this._C2);
            for (int length = frequencies.length, i = 0; i < length; ++i) {
                final double omega = 6.283185307179586 * frequencies[i];
                result[i] = Complex.divide(Complex.multiply(new Complex(gain, gain * omega * zero2Tau), new Complex(1.0, omega * zero1Tau)), Complex.multiply(Complex.multiply(new Complex(0.0, omega * integratorTau), new Complex(1.0, omega * pole2Tau)), new Complex(1.0, omega * pole1Tau)));
            }
        }
        else {
            for (int length = frequencies.length, j = 0; j < length; ++j) {
                result[j] = new Complex(1.0, 0.0);
            }
        }
        return result;
    }

    @Override
    public final Parameter getParameter(final String name, final boolean includeAmplifier) {
        switch (name.hashCode()) {
            case 2126: {
                if (name.equals("C1")) {
                    return new Parameter(this, name, 4, this.C1, this._C1);
                }
                break;
            }
            case 2127: {
                if (name.equals("C2")) {
                    return new Parameter(this, name, 4, this.C2, this._C2);
                }
                break;
            }
            case 2128: {
                if (name.equals("C3")) {
                    return new Parameter(this, name, 4, this.C3, this._C3);
                }
                break;
            }
            case 2543971: {
                if (name.equals("Rfb1")) {
                    return new Parameter(this, name, 1, this.Rfb1, this._Rfb1);
                }
                break;
            }
            case 2543972: {
                if (name.equals("Rfb2")) {
                    return new Parameter(this, name, 1, this.Rfb2, this._Rfb2);
                }
                break;
            }
            case 2591: {
                if (name.equals("R1")) {
                    return new Parameter(this, name, 1, this.R1, this._R1);
                }
                break;
            }
            case 2592: {
                if (name.equals("R2")) {
                    return new Parameter(this, name, 1, this.R2, this._R2);
                }
                break;
            }
            case 2684: {
                if (name.equals("U1")) {
                    if (includeAmplifier) {
                        return new Parameter(this, name, -16, this.transconductance, this.transconductance);
                    }
                    return null;
                }
                break;
            }
            // For the frequencies, a solved design reports what the rounded parts actually give;
            // otherwise the stored design targets are returned.
            case 101854: {
                if (name.equals("fz2")) {
                    if (this.hasSolution()) {
                        final double zeroFreq2 = this.computeZeroFreq2();
                        return new Parameter(this, name, -20, zeroFreq2, zeroFreq2);
                    }
                    return new Parameter(this, name, -20, this.fz2, this.fz2);
                }
                break;
            }
            case 101853: {
                if (name.equals("fz1")) {
                    if (this.hasSolution()) {
                        final double zeroFreq1 = this.computeZeroFreq1();
                        return new Parameter(this, name, -20, zeroFreq1, zeroFreq1);
                    }
                    return new Parameter(this, name, -20, this.fz1, this.fz1);
                }
                break;
            }
            case 101544: {
                if (name.equals("fp2")) {
                    if (this.hasSolution()) {
                        final double poleFreq2 = this.computePoleFreq2();
                        return new Parameter(this, name, -20, poleFreq2, poleFreq2);
                    }
                    return new Parameter(this, name, -20, this.fp2, this.fp2);
                }
                break;
            }
            case 101543: {
                if (name.equals("fp1")) {
                    if (this.hasSolution()) {
                        final double poleFreq1 = this.computePoleFreq1();
                        return new Parameter(this, name, -20, poleFreq1, poleFreq1);
                    }
                    return new Parameter(this, name, -20, this.fp1, this.fp1);
                }
                break;
            }
            case 101542: {
                if (name.equals("fp0")) {
                    if (this.hasSolution()) {
                        final double poleFreq0 = this.computePoleFreq0();
                        return new Parameter(this, name, -20, poleFreq0, poleFreq0);
                    }
                    return new Parameter(this, name, -20, this.fp0, this.fp0);
                }
                break;
            }
        }
        return null;
    }

    @Override
    public final void calculate(final ValueMap valueMap) throws CircuitException {
        this.Vo = valueMap.getRangedDouble("Vo");
        this.Vref = valueMap.getRangedDouble("Vr");
        this.transconductance = 1.0E-6 * valueMap.getDouble("T");
        this.frequency = valueMap.getDouble("F");
        // Only GainDb is read; getExtraData keeps Gain in step with it.
        this.gainBoost = Units.fromDecibels(valueMap.getDouble("GainDb"));
        this.phaseBoost = valueMap.getRangedDouble("P");
        this.fz1 = valueMap.getRangedDouble("Z1");
        this.fz2 = valueMap.getRangedDouble("Z2");
        this.fp1 = valueMap.getRangedDouble("P1");
        this.fp2 = valueMap.getRangedDouble("P2");
        // Without a phase boost, all four frequencies are needed, because solveFromFrequencies
        // subtracts and divides by them.
        if (this.phaseBoost <= 0.0 && (this.fz1 <= 0.0 || this.fz2 <= 0.0 || this.fp1 <= 0.0 || this.fp2 <= 0.0)) {
            throw new CircuitException(TheApp.translate("CtrExNoPhaseNoFr"));
        }
        // Each zero must lie below the pole it is paired with in solveFromFrequencies: fz1 with
        // fp2, since C1 ∝ fp2 − fz1, and fz2 with fp1, since C3 needs fp1 > fz2.
        if (this.isPhaseDisabled()) {
            if (this.fz1 >= this.fp2) {
                throw new CircuitException(TheApp.translateFormat("SchExMustLessThan3", TheApp.translate("CtrCompFz1"), TheApp.translate("CtrCompFp2"), Units.formatFrequency(this.fp2)));
            }
            if (this.fz2 >= this.fp1) {
                throw new CircuitException(TheApp.translateFormat("SchExMustLessThan3", TheApp.translate("CtrCompFz2"), TheApp.translate("CtrCompFp1"), Units.formatFrequency(this.fp1)));
            }
        }
    }

    @Override
    public final void updateValues(final double[] resistorSeries, final double[] capacitorSeries) {
        this._Rfb1 = ESeries.roundToSeries(this.Rfb1, resistorSeries);
        this._Rfb2 = ESeries.roundToSeries(this.Rfb2, resistorSeries);
        this._R1 = ESeries.roundToSeries(this.R1, resistorSeries);
        this._R2 = ESeries.roundToSeries(this.R2, resistorSeries);
        this._C1 = ESeries.roundToSeries(this.C1, capacitorSeries);
        this._C2 = ESeries.roundToSeries(this.C2, capacitorSeries);
        this._C3 = ESeries.roundToSeries(this.C3, capacitorSeries);
    }

    /**
     * Solves the explicit-frequency design for the crossover integratorFreq. With scale = gm·Rfb2
     * / ((Rfb1+Rfb2)·integratorFreq·fp2), C1 + C2 = fp2·scale/2π, which makes computePoleFreq0
     * return integratorFreq. The split C1:C2 = (fp2 − fz1):fz1, together with R1, puts the R1–C1
     * zero at fz1 and the R1–C1–C2 pole at fp2.
     */
    private void solveFromFrequencies(final double integratorFreq, final double fp1, final double fp2, final double fz1, final double fz2) {
        final double scale = this.transconductance * this._Rfb2 / ((this._Rfb2 + this._Rfb1) * integratorFreq * fp2);
        this._C1 = (this.C1 = (fp2 - fz1) * scale / 6.283185307179586);
        this._C2 = (this.C2 = fz1 * scale / 6.283185307179586);
        // fp1 ≤ fz2 leaves no positive C3, so every part is marked -1, overwriting the C1 and C2
        // just computed.
        if (fp1 - fz2 <= 0.0) {
            this.C3 = -1.0;
            this._C3 = -1.0;
            this.R1 = -1.0;
            this._R1 = -1.0;
            this.R2 = -1.0;
            this._R2 = -1.0;
            this.C1 = -1.0;
            this._C1 = -1.0;
            this.C2 = -1.0;
            this._C2 = -1.0;
            return;
        }
        // C3 and R2 place the C3 zero at fz2 and its pole at fp1 for the current divider. R2 stays
        // positive only while fp1 < fz2·(Rfb1+Rfb2)/Rfb2, the limit setParameter enforces.
        this.C3 = (fp1 - fz2) * (this._Rfb2 + this._Rfb1) / (fp1 * 6.283185307179586 * fz2 * this._Rfb1 * this._Rfb1);
        // The rounded copies equal the exact values on return. computeParts and applyParameter
        // round them afterwards, while setParameter leaves them exact.
        this._C3 = this.C3;
        this.R1 = 1.0 / ((fp2 - fz1) * fz1 * scale);
        this._R1 = this.R1;
        this.R2 = this._Rfb1 * (fz2 * (this._Rfb2 + this._Rfb1) - fp1 * this._Rfb2) / ((fp1 - fz2) * (this._Rfb2 + this._Rfb1));
        this._R2 = this.R2;
    }

    @Override
    public final void computeParts(final double[] resistorSeries, final double[] capacitorSeries) {
        if (this.hasReferenceVoltages() && this.Vo > this.Vref) {
            // Without a resistor series, Rfb2 is fixed at 10 kΩ and Rfb1 follows exactly: Vo 15 V
            // over Vref 2.5 V gives Rfb1 = 10 kΩ·(6 − 1) = 50 kΩ.
            if (resistorSeries == null) {
                this._Rfb2 = (this.Rfb2 = 10000.0);
                this._Rfb1 = (this.Rfb1 = 10000.0 * (this.Vo / this.Vref - 1.0));
            }
            else {
                // With a series, the first RatioPoint found for the ratio Vo/Vref − 1 around 10 kΩ
                // supplies Rfb2 (base) and both the exact and the series value of Rfb1 (required,
                // actual).
                final RatioPoint ratioPoint = (RatioPoint) this.findClosestValues(this.Vo / this.Vref - 1.0, 10000.0, resistorSeries).get(0);
                this._Rfb2 = (this.Rfb2 = ratioPoint.base);
                this.Rfb1 = ratioPoint.required;
                this._Rfb1 = ratioPoint.actual;
            }
        }
        if (this.isPhaseDisabled()) {
            // The integrator crossover comes from the same gain-at-boost formula as in
            // solvePhaseDesign, here with the entered fz1, fz2, fp1 and fp2; it is passed on but
            // not stored in fp0.
            this.solveFromFrequencies(this.frequency * Math.sqrt(this.fp1 * this.fp1 + this.frequency * this.frequency) * Math.sqrt(this.fp2 * this.fp2 + this.frequency * this.frequency) * this.fz1 * this.fz2 * this.gainBoost / (this.fp1 * this.fp2 * Math.sqrt(this.fz1 * this.fz1 + this.frequency * this.frequency) * Math.sqrt(this.fz2 * this.fz2 + this.frequency * this.frequency)), this.fp1, this.fp2, this.fz1, this.fz2);
            this._C1 = ESeries.roundToSeries(this.C1, capacitorSeries);
            this._C2 = ESeries.roundToSeries(this.C2, capacitorSeries);
            this._C3 = ESeries.roundToSeries(this.C3, capacitorSeries);
            this._R1 = ESeries.roundToSeries(this.R1, resistorSeries);
            this._R2 = ESeries.roundToSeries(this.R2, resistorSeries);
            return;
        }
        this.solvePhaseDesign(resistorSeries, capacitorSeries);
    }

    @Override
    public final void applyParameter(final String name, final double value, final double[] resistorSeries, final double[] capacitorSeries) throws CircuitException {
        if (value <= 0.0) {
            throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name, Units.formatGeneral(value)));
        }
        if (this.isPhaseDisabled()) {
            // The crossover is recomputed from the unchanged targets, because a divider change
            // alters the parts but not the frequencies.
            final double integratorFreq = this.frequency * Math.sqrt(this.fp1 * this.fp1 + this.frequency * this.frequency) * Math.sqrt(this.fp2 * this.fp2 + this.frequency * this.frequency) * this.fz1 * this.fz2 * this.gainBoost / (this.fp1 * this.fp2 * Math.sqrt(this.fz1 * this.fz1 + this.frequency * this.frequency) * Math.sqrt(this.fz2 * this.fz2 + this.frequency * this.frequency));
            switch (name.hashCode()) {
                case 2126: {
                    if (!name.equals("C1")) {
                        return;
                    }
                    break;
                }
                case 2127: {
                    if (!name.equals("C2")) {
                        return;
                    }
                    break;
                }
                case 2128: {
                    if (!name.equals("C3")) {
                        return;
                    }
                    break;
                }
                case 2543971: {
                    if (!name.equals("Rfb1")) {
                        return;
                    }
                    this._Rfb1 = (this.Rfb1 = value);
                    // With valid reference voltages, the other divider resistor follows to keep
                    // Vo: Vo 15 V, Vref 2.5 V and Rfb1 = 20 kΩ give Rfb2 = 4 kΩ before rounding.
                    // The edited value itself is stored unrounded.
                    if (this.hasReferenceVoltages() && this.Vo > this.Vref) {
                        this.Rfb2 = this._Rfb1 / (this.Vo / this.Vref - 1.0);
                        this._Rfb2 = ESeries.roundToSeries(this.Rfb2, resistorSeries);
                    }
                    this.solveFromFrequencies(integratorFreq, this.fp1, this.fp2, this.fz1, this.fz2);
                    this._C1 = ESeries.roundToSeries(this.C1, capacitorSeries);
                    this._C2 = ESeries.roundToSeries(this.C2, capacitorSeries);
                    this._C3 = ESeries.roundToSeries(this.C3, capacitorSeries);
                    this._R1 = ESeries.roundToSeries(this.R1, resistorSeries);
                    this._R2 = ESeries.roundToSeries(this.R2, resistorSeries);
                    return;
                }
                case 2543972: {
                    if (!name.equals("Rfb2")) {
                        return;
                    }
                    this._Rfb2 = (this.Rfb2 = value);
                    if (this.hasReferenceVoltages() && this.Vo > this.Vref) {
                        this.Rfb1 = (this.Vo / this.Vref - 1.0) * this._Rfb2;
                        this._Rfb1 = ESeries.roundToSeries(this.Rfb1, resistorSeries);
                    }
                    this.solveFromFrequencies(integratorFreq, this.fp1, this.fp2, this.fz1, this.fz2);
                    this._C1 = ESeries.roundToSeries(this.C1, capacitorSeries);
                    this._C2 = ESeries.roundToSeries(this.C2, capacitorSeries);
                    this._C3 = ESeries.roundToSeries(this.C3, capacitorSeries);
                    this._R1 = ESeries.roundToSeries(this.R1, resistorSeries);
                    this._R2 = ESeries.roundToSeries(this.R2, resistorSeries);
                    return;
                }
                case 2591: {
                    if (!name.equals("R1")) {
                        return;
                    }
                    break;
                }
                case 2592: {
                    if (!name.equals("R2")) {
                        return;
                    }
                    break;
                }
                default: {
                    return;
                }
            }
            throw new CircuitException(TheApp.translateFormat("SchExNotSupported", new Object[0]));
        }
        switch (name.hashCode()) {
            case 2126: {
                if (!name.equals("C1")) {
                    return;
                }
                break;
            }
            case 2127: {
                if (!name.equals("C2")) {
                    return;
                }
                break;
            }
            case 2128: {
                if (!name.equals("C3")) {
                    return;
                }
                break;
            }
            case 2543971: {
                if (!name.equals("Rfb1")) {
                    return;
                }
                // In phase mode the new divider is tested with isRealizable before anything is
                // stored, so a refused edit leaves the design as it was. The partner is tested in
                // its rounded form because solvePhaseDesign works on the rounded divider.
                double newRfb2 = this.Rfb2;
                double roundedRfb2 = this._Rfb2;
                if (this.hasReferenceVoltages() && this.Vo > this.Vref) {
                    newRfb2 = value / (this.Vo / this.Vref - 1.0);
                    roundedRfb2 = ESeries.roundToSeries(newRfb2, resistorSeries);
                }
                if (this.isRealizable(value, roundedRfb2)) {
                    this._Rfb1 = (this.Rfb1 = value);
                    this.Rfb2 = newRfb2;
                    this._Rfb2 = roundedRfb2;
                    this.solvePhaseDesign(resistorSeries, capacitorSeries);
                    return;
                }
                // A small Rfb1 lowers the ratio toward the 1/9 limit, hence "too low"; for Rfb2 a
                // large value does the same, hence "too big" below. Without reference voltages,
                // Rfb1 = 1 kΩ over Rfb2 = 10 kΩ gives 1.1·0.9 = 0.99 and is refused.
                throw new CircuitException(TheApp.translateFormat("SchExValTooLow2", name, Units.formatResistance(value)));
            }
            case 2543972: {
                if (!name.equals("Rfb2")) {
                    return;
                }
                double newRfb1 = this.Rfb1;
                double roundedRfb1 = this._Rfb1;
                if (this.hasReferenceVoltages() && this.Vo > this.Vref) {
                    newRfb1 = (this.Vo / this.Vref - 1.0) * value;
                    roundedRfb1 = ESeries.roundToSeries(newRfb1, resistorSeries);
                }
                if (this.isRealizable(roundedRfb1, value)) {
                    this._Rfb2 = (this.Rfb2 = value);
                    if (this.hasReferenceVoltages()) {
                        this.Rfb1 = newRfb1;
                        this._Rfb1 = roundedRfb1;
                    }
                    this.solvePhaseDesign(resistorSeries, capacitorSeries);
                    return;
                }
                throw new CircuitException(TheApp.translateFormat("SchExValTooBig2", name, Units.formatResistance(value)));
            }
            case 2591: {
                if (!name.equals("R1")) {
                    return;
                }
                break;
            }
            case 2592: {
                if (!name.equals("R2")) {
                    return;
                }
                break;
            }
            default: {
                return;
            }
        }
        throw new CircuitException(TheApp.translateFormat("SchExNotSupported", new Object[0]));
    }

    @Override
    public final void setParameter(final String name, final double value) throws CircuitException {
        if (value <= 0.0) {
            throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name, Units.formatGeneral(value)));
        }
        switch (name.hashCode()) {
            case 2126: {
                if (!name.equals("C1")) {
                    return;
                }
                this._C1 = (this.C1 = value);
                return;
            }
            case 2127: {
                if (!name.equals("C2")) {
                    return;
                }
                this._C2 = (this.C2 = value);
                return;
            }
            case 2128: {
                if (!name.equals("C3")) {
                    return;
                }
                this._C3 = (this.C3 = value);
                return;
            }
            case 2543971: {
                if (!name.equals("Rfb1")) {
                    return;
                }
                this._Rfb1 = (this.Rfb1 = value);
                return;
            }
            case 2543972: {
                if (!name.equals("Rfb2")) {
                    return;
                }
                this._Rfb2 = (this.Rfb2 = value);
                return;
            }
            case 2591: {
                if (!name.equals("R1")) {
                    return;
                }
                this._R1 = (this.R1 = value);
                return;
            }
            case 2592: {
                if (!name.equals("R2")) {
                    return;
                }
                this._R2 = (this.R2 = value);
                return;
            }
            case 2684: {
                if (!name.equals("U1")) {
                    return;
                }
                // Stored as given, without the 1e-6 factor that calculate applies to T.
                this.transconductance = value;
                return;
            }
            case 101542: {
                if (!name.equals("fp0")) {
                    return;
                }
                this.solveFromFrequencies(this.fp0 = value, this.fp1, this.fp2, this.fz1, this.fz2);
                return;
            }
            case 101543: {
                if (!name.equals("fp1")) {
                    return;
                }
                // fp1 must stay strictly between fz2 and fz2·(Rfb1+Rfb2)/Rfb2, the range where C3
                // and R2 are positive. With 100 kΩ/10 kΩ and fz2 = 300 Hz, that is 300 Hz to 3.3
                // kHz.
                if (value <= this.fz2) {
                    throw new CircuitException(TheApp.translateFormat("SchExMustGreaterThan2", "fz2", Units.formatFrequency(this.fz2)));
                }
                if (this.fz2 * (this._Rfb2 + this._Rfb1) / this._Rfb2 <= value) {
                    throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatFrequency(this.fz2 * (this._Rfb2 + this._Rfb1) / this._Rfb2)));
                }
                // The assignment inside the argument stores the new frequency before solving; the
                // fp2, fz1 and fz2 cases do the same.
                this.solveFromFrequencies(this.fp0, this.fp1 = value, this.fp2, this.fz1, this.fz2);
                return;
            }
            case 101544: {
                if (!name.equals("fp2")) {
                    return;
                }
                if (value <= this.fz1) {
                    throw new CircuitException(TheApp.translateFormat("SchExMustGreaterThan2", "fz1", Units.formatFrequency(this.fz1)));
                }
                this.solveFromFrequencies(this.fp0, this.fp1, this.fp2 = value, this.fz1, this.fz2);
                return;
            }
            case 101853: {
                if (!name.equals("fz1")) {
                    return;
                }
                if (value >= this.fp2) {
                    throw new CircuitException(TheApp.translateFormat("SchExMustLessThan2", "fp2", Units.formatFrequency(this.fp2)));
                }
                this.solveFromFrequencies(this.fp0, this.fp1, this.fp2, this.fz1 = value, this.fz2);
                return;
            }
            case 101854: {
                if (!name.equals("fz2")) {
                    return;
                }
                // fz2 has the mirrored range fp1·Rfb2/(Rfb1+Rfb2) < fz2 < fp1. fp1 = 3.3 kHz with
                // the default divider allows 300 Hz to 3.3 kHz, ends excluded.
                if (value >= this.fp1) {
                    throw new CircuitException(TheApp.translateFormat("SchExMustLessThan2", "fp1", Units.formatFrequency(this.fp1)));
                }
                if (value <= this.fp1 * this._Rfb2 / (this._Rfb2 + this._Rfb1)) {
                    throw new CircuitException(TheApp.translateFormat("SchExMustGreaterThan1", Units.formatFrequency(this.fp1 * this._Rfb2 / (this._Rfb2 + this._Rfb1))));
                }
                this.solveFromFrequencies(this.fp0, this.fp1, this.fp2, this.fz1, this.fz2 = value);
            }
        }
    }

    @Override
    public final ArrayList getValueLabels() {
        final ArrayList<Parameter> list = new ArrayList<Parameter>();
        if (this.hasSolution()) {
            final double zeroCenter = (this.computeZeroFreq1() + this.computeZeroFreq2()) * 0.5;
            final double poleCenter = (this.computePoleFreq1() + this.computePoleFreq2()) * 0.5;
            list.add(new Parameter(this, "fz", -51, Units.formatFrequency(zeroCenter)));
            list.add(new Parameter(this, "fp", -51, Units.formatFrequency(poleCenter)));
            final double sqrt = Math.sqrt(zeroCenter * poleCenter);
            list.add(new Parameter(this, "cf", -51, TheApp.translateFormat("CtrCompSchFboost1", Units.formatFrequency(sqrt))));
            list.add(new Parameter(this, "pf0", -51, Units.formatFrequency(this.computePoleFreq0())));
            // With a solution, the response is evaluated at that centre to report the gain
            // achieved there, both as a ratio and in decibels.
            final Complex response = this.solve(new double[] { sqrt }, new Complex[1])[0];
            final double magnitude = response.magnitude();
            list.add(new Parameter(this, "A", -51, TheApp.translateFormat("CtrCompSchA2", Units.formatGeneral(magnitude), Units.formatGeneral(Units.toDecibels(magnitude)))));
            // The inverting sign and the 1/(jω) integrator together add 90°, so subtracting 90°
            // leaves the phase boost. Once the boost passes 90° the angle wraps negative, and
            // adding 270° (−90° + 360°) unwraps it. A 130° boost gives 220°, seen as −140°, and
            // −140 + 270 = 130.
            double phase = response.phase();
            if (phase > 0.0) {
                phase -= 90.0;
            }
            else {
                phase += 270.0;
            }
            list.add(new Parameter(this, "P", -51, TheApp.translateFormat("CtrCompSchPhase1", Units.formatAngle(phase))));
        }
        else {
            // Without a solution, the labels come from the stored targets and no gain or phase is
            // shown.
            final double zeroCenter = (this.fz1 + this.fz2) * 0.5;
            final double poleCenter = (this.fp1 + this.fp2) * 0.5;
            list.add(new Parameter(this, "fz", -51, Units.formatFrequency(zeroCenter)));
            list.add(new Parameter(this, "fp", -51, Units.formatFrequency(poleCenter)));
            final double sqrt = Math.sqrt(zeroCenter * poleCenter);
            list.add(new Parameter(this, "cf", -51, TheApp.translateFormat("CtrCompSchFboost1", Units.formatFrequency(sqrt))));
            list.add(new Parameter(this, "pf0", -51, Units.formatFrequency(this.fp0)));
        }
        return list;
    }

    @Override
    public final ArrayList getParameters() {
        final ArrayList<Parameter> list = new ArrayList<Parameter>();
        list.add(new Parameter(this, "Rfb1", 1, this.Rfb1, this._Rfb1));
        list.add(new Parameter(this, "Rfb2", 1, this.Rfb2, this._Rfb2));
        list.add(new Parameter(this, "R1", 1, this.R1, this._R1));
        list.add(new Parameter(this, "R2", 1, this.R2, this._R2));
        list.add(new Parameter(this, "C1", 4, this.C1, this._C1));
        list.add(new Parameter(this, "C2", 4, this.C2, this._C2));
        list.add(new Parameter(this, "C3", 4, this.C3, this._C3));
        list.add(new Parameter(this, "U1", 49, TheApp.translate("LblOTA")).addExtra(TheApp.translate("ICTransconductance"), Units.formatConductance(this.transconductance)));
        if (this.hasReferenceVoltages()) {
            list.add(new Parameter(this, "Vref", -51, Units.formatVoltage(this.Vref)));
            if (this.Vo > this.Vref)
                list.add(new Parameter(this, "Vout", -51, Units.formatVoltage(this.Vref * (this._Rfb1 / this._Rfb2 + 1.0))));
        }
        else {
            // Without both voltages, the label shows only the name.
            list.add(new Parameter(this, "Vref", -51, "Vref"));
        }
        return list;
    }

    @Override
    public final ArrayList getPlotShapes() {
        final ArrayList<Object> list = new ArrayList<Object>();
        list.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, new float[] { 500.0f, 500.0f, 925.0f }, new float[] { 275.0f, 100.0f, 100.0f }).setArrows(2, 2));
        list.add(new Polyline(SchematicShape.ACCENT, new float[] { 525.0f, 625.0f, 650.0f, 750.0f, 775.0f, 875.0f }, new float[] { 250.0f, 200.0f, 200.0f, 250.0f, 250.0f, 200.0f }));
        list.add(new Polyline(SchematicShape.ACCENT, new float[] { 525.0f, 600.0f, 675.0f, 725.0f, 800.0f, 875.0f }, new float[] { 125.0f, 125.0f, 187.0f, 187.0f, 125.0f, 125.0f }));
        list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[] { 625.0f, 825.0f }, new float[] { 200.0f, 100.0f }));
        list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[] { 625.0f, 625.0f }, new float[] { 100.0f, 200.0f }));
        list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[] { 650.0f, 650.0f }, new float[] { 100.0f, 200.0f }));
        list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[] { 750.0f, 750.0f }, new float[] { 100.0f, 250.0f }));
        list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[] { 775.0f, 775.0f }, new float[] { 100.0f, 250.0f }));
        list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[] { 675.0f, 725.0f }, new float[] { 125.0f, 125.0f }));
        list.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f, new float[] { 700.0f, 700.0f }, new float[] { 100.0f, 225.0f }).setArrows(2, 2));
        list.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f, new float[] { 700.0f, 700.0f }, new float[] { 125.0f, 187.0f }).setArrows(2, 2));
        // Each label sits at the x of its grid line: fz1 at 625, fz2 at 650, fp1 at 750 and fp2 at
        // 775, with fp0 at 825, where the sloped grid line ends.
        list.add(new CompositeElement(625.0f, 110.0f, "fz1", ">fz1", 2));
        list.add(new CompositeElement(650.0f, 135.0f, "fz2", ">fz2", 2));
        list.add(new CompositeElement(750.0f, 135.0f, "fp1", ">fp1", 2));
        list.add(new CompositeElement(775.0f, 110.0f, "fp2", ">fp2", 2));
        list.add(new CompositeElement(825.0f, 105.0f, "fp0", ">fp0", 2));
        list.add(new TextElement("pf0", 825.0f, 135.0f));
        list.add(new TextElement("cf", 625.0f, 260.0f, (byte)0));
        list.add(new TextElement("fz", 637.0f, 75.0f));
        list.add(new TextElement("fp", 768.0f, 75.0f));
        list.add(new TextElement("A", 725.0f, 50.0f));
        list.add(new TextElement("P", 725.0f, 25.0f));
        return list;
    }

    @Override
    public final ArrayList getSchematicShapes() {
        final ArrayList<Object> list = new ArrayList<Object>();
        list.add(new CompositeElement(175.0f, SchematicShape.TRANSCONDUCTANCE_AMP, "U1", "OTA", new ChildSpec[] { new ChildSpec(TheApp.translate("ICTransconductance"), 40.0f, -120.0f) }));
        list.add(new CompositeElement(25.0f, 275.0f, SchematicShape.RESISTOR_ALT, "Rfb1", 20.0f, -20.0f, 20.0f, -40.0f));
        list.add(new CompositeElement(25.0f, 175.0f, SchematicShape.RESISTOR_ALT, "Rfb2", 20.0f, -50.0f, 20.0f, -70.0f));
        list.add(new CompositeElement(350.0f, 75.0f, SchematicShape.RESISTOR, "R1", 0.0f, 40.0f, 0.0f, 20.0f));
        list.add(new CompositeElement(125.0f, 275.0f, SchematicShape.RESISTOR_ALT, "R2", 20.0f, -20.0f, 20.0f, -40.0f));
        list.add(new CompositeElement(325.0f, 150.0f, SchematicShape.CAPACITOR_ALT, "C1", -30.0f, 0.0f, 5.0f, 0.0f));
        list.add(new CompositeElement(425.0f, 150.0f, SchematicShape.CAPACITOR_ALT, "C2", 5.0f, 0.0f, 5.0f, -40.0f));
        list.add(new CompositeElement(75.0f, 300.0f, SchematicShape.CAPACITOR, "C3", 30.0f, 10.0f, 60.0f, -10.0f));
        list.add(new CompositeElement(25.0f, 300.0f, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vout"));
        list.add(new CompositeElement(25.0f, 100.0f, SchematicShape.EARTH));
        list.add(new CompositeElement(425.0f, 75.0f, SchematicShape.EARTH));
        list.add(new Polyline(new float[] { 25.0f, 50.0f }, new float[] { 300.0f, 300.0f }));
        list.add(new Polyline(new float[] { 25.0f, 125.0f }, new float[] { 200.0f, 200.0f }));
        list.add(new Polyline(new float[] { 75.0f, 125.0f }, new float[] { 150.0f, 150.0f }));
        list.add(new Polyline(new float[] { 325.0f, 500.0f }, new float[] { 175.0f, 175.0f }));
        list.add(new Polyline(new float[] { 325.0f, 325.0f }, new float[] { 75.0f, 100.0f }));
        list.add(new Polyline(new float[] { 425.0f, 425.0f }, new float[] { 75.0f, 100.0f }));
        list.add(new Dot(25.0f, 300.0f));
        list.add(new Dot(25.0f, 200.0f));
        list.add(new Dot(125.0f, 200.0f));
        list.add(new Dot(325.0f, 175.0f));
        list.add(new Dot(425.0f, 75.0f));
        list.add(new Dot(425.0f, 175.0f));
        list.add(new TextElement("Vref", 75.0f, 160.0f, (byte)0));
        list.add(new TextElement(425.0f, 185.0f, "Verr"));
        return list;
    }
}
