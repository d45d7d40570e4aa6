/*
 * Sizes the resistors and capacitors of a Type III compensator that drives an optocoupler (ratio
 * ctr) from a shunt regulator, and reports its poles, zeros and frequency response. calculate
 * copies the form inputs into fields. computeParts then derives each part's exact value (the *Calc
 * fields) and a series-rounded companion. applyParameter or setParameter later let one part be
 * edited, re-deriving the rest. A positive boost phase places a double zero and a double pole
 * symmetrically around the boost frequency; a non-positive phase uses four explicit pole and zero
 * frequencies instead. solve, the pole and zero getters and getValueLabels all read the current
 * actual values.
 */
package compensation;

import gui.TheApp;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds every design input and part value as mutable fields that the overridden methods read and
 * write in place, so the call order (calculate, then computeParts, then edits) decides what each
 * method sees.
 */
final class ShuntRegCompensation extends Schematic
{
    /**
     * Current transfer ratio of the optocoupler. It enters every gain expression as ctr·Rp/Rd and
     * is changed directly by setParameter("U1").
     */
    private double ctr = 0.3;
    /**
     * Inputs copied by calculate. boostGain is stored as a linear ratio converted from the dB
     * field, and a non-positive boostPhase selects the explicit-frequency design path.
     */
    private double boostFreq = 0.0;
    private double boostPhase = 0.0;
    private double boostGain = 0.0;
    private double zero1Freq = 0.0;
    private double zero2Freq = 0.0;
    private double pole1Freq = 0.0;
    private double pole2Freq = 0.0;
    private double vout = 0.0;
    private double vref = 0.0;
    /**
     * Each part has a pair: the *Calc field is the exact value a formula produced, and the plain
     * field is the value in use (rounded to a series or typed by the user). -1 marks a part not
     * yet designed; getParameters lists Rfb2 only once rfb2 is positive.
     */
    private double cpCalc = -1.0;
    private double cp = -1.0;
    private double czCalc = -1.0;
    private double cz = -1.0;
    private double cpzCalc = -1.0;
    private double cpz = -1.0;
    /**
     * Rfb1 starts at 20 kΩ because every formula takes it as given; computeParts overwrites it
     * only when both set points are given with vout above vref.
     */
    private double rfb1Calc = 20000.0;
    private double rfb1 = 20000.0;
    private double rfb2Calc = -1.0;
    private double rfb2 = -1.0;
    private double rzCalc = -1.0;
    private double rz = -1.0;
    private double rpzCalc = -1.0;
    private double rpz = -1.0;
    /**
     * computeParts never derives Rp; it changes only through applyParameter or setParameter, and
     * Rd is always sized from it.
     */
    private double rpCalc = 20000.0;
    private double rp = 20000.0;
    private double rdCalc = -1.0;
    private double rd = -1.0;

    /**
     * Registers each form field under the key calculate reads, with a label key, default text and
     * two numeric limits. The four explicit frequencies start as the translated auto text, so a
     * fresh design runs on the boost-phase path with 130°.
     */
    ShuntRegCompensation()
    {
        super(CompensationType.CompensationShuntNoFastLaneTypeIII);
        // The same map is edited by the form and later handed back to calculate.
        ValueMap valueMap = this.getState();
        valueMap.put
                ("Vo", new PropertyItem("CtrInVout", "15", 0.1d, 2000.0d));
        valueMap.put
                ("Vr", new PropertyItem("CtrInVref", "2.5", 0.001d, 2000.0d));
        valueMap.put
                ("C", new PropertyItem("CtrInCTR", Units.formatGeneral(0.3d), 0.01d, 100.0d));
        valueMap.put
                ("F", new PropertyItem("CtrInFreqBoost", "1000", 1.0d, 1000000.0d));
        valueMap.put
                ("GainDb", new PropertyItem("CtrInGainBoostDb", "-10", -60.0d, 120.0d));
        // Gain and GainDb hold one quantity in two forms: -10 dB and 0.3162 are the same ratio
        // under 20·log10, and getExtraData keeps them in step when either is edited.
        valueMap.put
                ("Gain", new PropertyItem("CtrInGainBoost", "0.3162", 0.001d, 1000000.0d));
        valueMap.put
                ("P", new PropertyItem("CtrInPhaseBoost", "130", 1.0d, 179.0d));
        valueMap.put
                ("Z1", new PropertyItem("CtrInFreqZero1", TheApp.translate("WzdInAuto"), 0.1d, 1000000.0d));
        valueMap.put
                ("Z2", new PropertyItem("CtrInFreqZero2", TheApp.translate("WzdInAuto"), 0.1d, 1000000.0d));
        valueMap.put
                ("P1", new PropertyItem("CtrInFreqPole1", TheApp.translate("WzdInAuto"), 1.0d, 5000000.0d));
        valueMap.put
                ("P2", new PropertyItem("CtrInFreqPole2", TheApp.translate("WzdInAuto"), 1.0d, 5000000.0d));
    }

    /**
     * Returns the other form fields that must change when one is edited, as key to new text, or
     * null when nothing depends on the key. Editing the phase resets all four explicit frequencies
     * to auto, and editing any of them resets the phase, so only one design mode holds a value at
     * a time.
     */
    @Override
    public final Map getExtraData
            (Object key, Object value)
    {
        if (key.equals("Gain"))
        {
            HashMap<String, String> map = new HashMap<String, String>(1);
            try
            {
                // A parse failure and a non-positive gain both fall through to an empty dB field,
                // since a logarithm needs a positive ratio; 0.3162 yields about -10.
                double gain = Units.parseValue(value.toString());
                if (gain > 0.0d)
                {
                    map.put
                            ("GainDb", Units.formatGeneral(Units.toDecibels(gain)));
                    return map;
                }
            }
            catch (NumberFormatException ignored)
            {
                // an unparsable gain clears the dB field below
            }
            map.put
                    ("GainDb", "");
            return map;
        }
        if (key.equals("GainDb"))
        {
            HashMap<String, String> map = new HashMap<String, String>(1);
            try
            {
                // Any dB value converts, negative ones included; only text that fails to parse
                // blanks the Gain field.
                map.put
                        ("Gain", Units.formatGeneral(Units.fromDecibels(Units.parseValue(value.toString()))));
                return map;
            }
            catch (NumberFormatException e)
            {
                map.put
                        ("Gain", "");
                return map;
            }
        }
        // Choosing a phase hands the design back to the boost path, so the explicit frequencies
        // are reset.
        if (key.equals("P"))
        {
            HashMap<String, String> map = new HashMap<String, String>(2);
            map.put
                    ("Z1", TheApp.translate("WzdInAuto"));
            map.put
                    ("Z2", TheApp.translate("WzdInAuto"));
            map.put
                    ("P1", TheApp.translate("WzdInAuto"));
            map.put
                    ("P2", TheApp.translate("WzdInAuto"));
            return map;
        }
        // Keys outside the gain pair and the mode-switching group have no linked fields.
        if (!key.equals("Z1") && !key.equals("Z2") && !key.equals("P1") && !key.equals("P2"))
        {
            return null;
        }
        // Any explicit frequency edit switches to the explicit path by resetting the phase.
        HashMap<String, String> map = new HashMap<String, String>(1);
        map.put
                ("P", TheApp.translate("WzdInAuto"));
        return map;
    }

    /**
     * True selects the explicit pole/zero path in computeParts and applyParameter. It reads the
     * field set by calculate, so it reflects the last calculate call, not the form.
     */
    private boolean isPhaseUnset() {
        if (this.boostPhase <= 0.0d) {
            return true;
        }
        return false;
    }

    /**
     * Both set points must be positive before the Rfb1/Rfb2 divider is sized or Vout is reported;
     * callers also check vout > vref so that vout/vref − 1 is positive.
     */
    private boolean hasFeedbackSetpoints() {
        if (this.vref > 0.0d && this.vout > 0.0d) {
            return true;
        }
        return false;
    }

    /**
     * Crossover of the integrator term, the frequency where ctr·Rp/Rd divided by ω·Rfb1·Cz equals
     * one. With ctr 0.3, Rp 20 kΩ, Rd 6 kΩ (gain 1), Rfb1 20 kΩ and Cz 512 nF it gives
     * 1/(2π·20k·512n) ≈ 15.5 Hz.
     */
    private double computeFp0() {
        return this.ctr * this.rp / (6.283185307179586d * this.rfb1 * this.rd * this.cz);
    }

    /**
     * First high-frequency pole, from Rp with Cp.
     */
    private double computeFp1() {
        return 1.0d / (6.283185307179586d * this.rp * this.cp);
    }

    /**
     * Second pole, from Cpz with Rpz alone; fz2 sees Rfb1 + Rpz instead, so fp2 exceeds fz2
     * whenever Rfb1, Rpz and Cpz are all positive.
     */
    private double computeFp2() {
        return 1.0d / (6.283185307179586d * this.cpz * this.rpz);
    }

    /**
     * First zero, from Rz in series with Cz.
     */
    private double computeFz1() {
        return 1.0d / (6.283185307179586d * this.rz * this.cz);
    }

    /**
     * Second zero: Cpz sees Rfb1 and Rpz in series, so Cpz 34.1 nF with Rfb1 20 kΩ and Rpz 1034 Ω
     * puts it at 1/(2π·21034·34.1n) ≈ 222 Hz.
     */
    private double computeFz2() {
        return 1.0d / (6.283185307179586d * this.cpz * (this.rfb1 + this.rpz));
    }

    @Override
    public final String[] getPoleNames() {
        return new String[]{"Fp0", "Fp1", "Fp2"};
    }

    @Override
    public final double[] getPoleFrequencies() {
        return new double[]{this.computeFp0(), this.computeFp1(), this.computeFp2()};
    }

    @Override
    public final String[] getZeroNames() {
        return new String[]{"Fz1", "Fz2"};
    }

    @Override
    public final double[] getZeroFrequencies() {
        return new double[]{this.computeFz1(), this.computeFz2()};
    }

    /**
     * Evaluates H(jω) = K·(1+jωRzCz)(1+jωCpz(Rfb1+Rpz)) / (jωRfb1Cz·(1+jωRpCp)(1+jωCpzRpz)), with
     * K = −ctr·Rp/Rd. It writes into the caller's results array, which needs at least
     * frequencies.length slots, and returns it. The time constants match the pole and zero
     * helpers, so both views agree. A frequency of zero makes the denominator zero.
     */
    @Override
    public final Complex[] solve(double[] frequencies, Complex[] results) {
        // The minus sign makes the −K/(jω) term contribute +90°, which getValueLabels later
        // subtracts. With ctr 0.3, Rp 20 kΩ and Rd 6 kΩ, K is exactly −1.
        double dcGain = -(this.ctr * this.rp / this.rd);
        double zero1Tau = this.rz * this.cz;
        double zero2Tau = this.cpz * (this.rfb1 + this.rpz);
        double integratorTau = this.rfb1 * this.cz;
        double pole1Tau = this.rp * this.cp;
        double pole2Tau = this.cpz * this.rpz;
        int count = frequencies.length;

        for (int index = 0; index < count; ++index) {
            double omega = 6.283185307179586d * frequencies[index];
            // The first numerator factor is K·(1 + jωτz1), folding the gain into the first zero
            // term.
            results[index] = Complex.divide(Complex.multiply(new Complex(dcGain, dcGain * omega * zero1Tau), new Complex(1.0d, omega * zero2Tau)), Complex.multiply(Complex.multiply(new Complex(0.0d, omega * integratorTau), new Complex(1.0d, omega * pole1Tau)), new Complex(1.0d, omega * pole2Tau)));
        }

        return results;
    }

    /**
     * Looks up one part, device or frequency by name. The hashCode switch is backed by an equals
     * check in each case, so a colliding string still returns null. Parts report their exact and
     * actual values, frequency names report the live computed value as both, U1 is returned only
     * when withDevice is set, and unknown names return null.
     */
    @Override
    public final Parameter getParameter(String name, boolean withDevice) {
        switch (name.hashCode()) {
            case 2189: {
                if (!name.equals("Cp")) return null;
                return new Parameter(this, name, 4, this.cpCalc, this.cp);
            }
            case 2199: {
                if (!name.equals("Cz")) return null;
                return new Parameter(this, name, 4, this.czCalc, this.cz);
            }
            case 2642: {
                if (!name.equals("Rd")) return null;
                return new Parameter(this, name, 1, this.rdCalc, this.rd);
            }
            case 2654: {
                if (!name.equals("Rp")) return null;
                return new Parameter(this, name, 1, this.rpCalc, this.rp);
            }
            case 2664: {
                if (!name.equals("Rz")) return null;
                return new Parameter(this, name, 1, this.rzCalc, this.rz);
            }
            case 2684: {
                if (!name.equals("U1")) return null;
                if (!withDevice) return null;
                return new Parameter(this, name, -37, this.ctr, this.ctr);
            }
            case 67981: {
                if (!name.equals("Cpz")) return null;
                return new Parameter(this, name, 4, this.cpzCalc, this.cpz);
            }
            case 82396: {
                if (!name.equals("Rpz")) return null;
                return new Parameter(this, name, 1, this.rpzCalc, this.rpz);
            }
            case 101542: {
                if (!name.equals("fp0")) return null;
                double d = this.computeFp0();
                return new Parameter(this, name, -20, d, d);
            }
            case 101543: {
                if (!name.equals("fp1")) return null;
                double d = this.computeFp1();
                return new Parameter(this, name, -20, d, d);
            }
            case 101544: {
                if (!name.equals("fp2")) return null;
                double d = this.computeFp2();
                return new Parameter(this, name, -20, d, d);
            }
            case 101853: {
                if (!name.equals("fz1")) return null;
                double d = this.computeFz1();
                return new Parameter(this, name, -20, d, d);
            }
            case 101854: {
                if (!name.equals("fz2")) return null;
                double d = this.computeFz2();
                return new Parameter(this, name, -20, d, d);
            }
            case 2543971: {
                if (!name.equals("Rfb1")) return null;
                return new Parameter(this, name, 1, this.rfb1Calc, this.rfb1);
            }
            case 2543972: {
                if (!name.equals("Rfb2")) return null;
                return new Parameter(this, name, 1, this.rfb2Calc, this.rfb2);
            }
        }
        return null;
    }

    /**
     * Copies the form into fields and validates them; it designs nothing, so computeParts must
     * follow before any part reflects new inputs. Non-positive values count as not given.
     */
    @Override
    public final void calculate
            (ValueMap values)
            throws CircuitException {
        this.vout = values.getRangedDouble("Vo");
        this.vref = values.getRangedDouble("Vr");
        this.ctr = values.getDouble("C");
        this.boostFreq = values.getDouble("F");
        // GainDb is the field read here; the linear Gain field only mirrors it.
        this.boostGain = Units.fromDecibels(values.getDouble("GainDb"));
        this.boostPhase = values.getRangedDouble("P");
        this.zero1Freq = values.getRangedDouble("Z1");
        this.zero2Freq = values.getRangedDouble("Z2");
        this.pole1Freq = values.getRangedDouble("P1");
        this.pole2Freq = values.getRangedDouble("P2");
        // Without a phase, all four frequencies are needed because the explicit path divides by
        // each of them and takes roots of their squares.
        if (this.boostPhase <= 0.0d && (this.zero1Freq <= 0.0d || this.zero2Freq <= 0.0d || this.pole1Freq <= 0.0d || this.pole2Freq <= 0.0d)) {
            throw new CircuitException(TheApp.translate("CtrExNoPhaseNoFr"));
        }
        // On the explicit path fz2 must lie below fp2: solveFromPoles divides by fp2 − fz2, so
        // equal values divide by zero and a larger fz2 gives negative Cpz and Rpz.
        if (this.isPhaseUnset() && this.zero2Freq >= this.pole2Freq) {
            throw new CircuitException(TheApp.translateFormat("SchExMustLessThan3", TheApp.translate("CtrCompFz2"), TheApp.translate("CtrCompFp2"), Units.formatFrequency(this.pole2Freq)));
        }
    }

    /**
     * Re-rounds every exact value to the given series, replacing the actual values; ctr is not a
     * part and stays. Each part is rounded independently, so poles and zeros drift slightly from
     * target, whereas computeParts re-derives later parts from earlier rounded ones.
     */
    @Override
    public final void updateValues
            (double[] resistorSeries, double[] capacitorSeries) {
        this.rfb1 = ESeries.roundToSeries(this.rfb1Calc, resistorSeries);
        this.rfb2 = ESeries.roundToSeries(this.rfb2Calc, resistorSeries);
        this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
        this.rpz = ESeries.roundToSeries(this.rpzCalc, resistorSeries);
        this.rd = ESeries.roundToSeries(this.rdCalc, resistorSeries);
        this.rp = ESeries.roundToSeries(this.rpCalc, resistorSeries);
        this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
        this.cpz = ESeries.roundToSeries(this.cpzCalc, capacitorSeries);
        this.cp = ESeries.roundToSeries(this.cpCalc, capacitorSeries);
    }

    // Recomputes the compensation parts so that the network has the given poles and zeros.
    private void solveFromPoles(double fp0, double fp1, double fp2, double fz1, double fz2) {
        // integratorGain equals 1/(2π·Cz): from fp0 = ctr·Rp/(2π·Rfb1·Rd·Cz), Cz follows with
        // Rfb1, Rd and Rp held, and Rz = integratorGain/fz1 then puts fz1 where asked. Rp, Rd and
        // Rfb1 must already hold their final values.
        double integratorGain = fp0 * this.rfb1 * this.rd / (this.ctr * this.rp);
        this.cz = this.czCalc = 1.0d / (integratorGain * 6.283185307179586d);
        // Cpz and Rpz solve fp2 = 1/(2π·Cpz·Rpz) together with fz2 = 1/(2π·Cpz·(Rfb1+Rpz)); both
        // stay positive only while fp2 > fz2. Results go into both fields unrounded, so callers
        // round afterwards if needed.
        this.cpz = this.cpzCalc = (fp2 - fz2) / (fp2 * 6.283185307179586d * fz2 * this.rfb1);
        this.cp = this.cpCalc = 1.0d / (fp1 * 6.283185307179586d * this.rp);
        this.rz = this.rzCalc = integratorGain / fz1;
        this.rpz = this.rpzCalc = fz2 * this.rfb1 / (fp2 - fz2);
    }

    /**
     * Designs all parts from the inputs stored by calculate. The divider comes first because Rfb1
     * feeds every later formula; Rd is then set so that ctr·Rp/Rd starts at one, and the path
     * chosen by the phase finishes the rest.
     */
    @Override
    public final void computeParts
            (double[] resistorSeries, double[] capacitorSeries) {
        // Divider for Vout = Vref·(1 + Rfb1/Rfb2). Without a series Rfb2 is fixed at 10 kΩ, so 15
        // V from 2.5 V gives Rfb1 = 10k·(6 − 1) = 50 kΩ. With a series, the first RatioPoint from
        // findClosestValues supplies Rfb2, the exact Rfb1 and the chosen Rfb1. Without valid set
        // points Rfb1 keeps its previous value.
        if (this.hasFeedbackSetpoints() && this.vout > this.vref) {
            if (resistorSeries == null) {
                this.rfb2Calc = 10000.0d;
                this.rfb2 = 10000.0d;
                this.rfb1 = this.rfb1Calc = 10000.0d * (this.vout / this.vref - 1.0d);
            } else {
                RatioPoint ratioPoint = (RatioPoint) findClosestValues(this.vout / this.vref - 1.0d, 10000.0d, resistorSeries).get(0);
                this.rfb2 = this.rfb2Calc = ratioPoint.base;
                this.rfb1Calc = ratioPoint.required;
                this.rfb1 = ratioPoint.actual;
            }
        }

        if (this.isPhaseUnset()) {
            // explicit pole and zero frequencies
            this.rdCalc = this.rp * this.ctr;
            // Rd = Rp·ctr (6 kΩ for 20 kΩ and 0.3) is rounded before solveFromPoles because that
            // method reads it.
            this.rd = ESeries.roundToSeries(this.rdCalc, resistorSeries);
            // The fp0 argument is the crossover that makes |H| equal boostGain at boostFreq. Since
            // |H| = (fp0/f)·Π(√(fz²+f²)/fz)·Π(fp/√(fp²+f²)), this expression is that equation
            // solved for fp0.
            this.solveFromPoles(this.boostFreq * Math.sqrt(this.pole1Freq * this.pole1Freq + this.boostFreq * this.boostFreq) * Math.sqrt(this.pole2Freq * this.pole2Freq + this.boostFreq * this.boostFreq) * this.zero1Freq * this.zero2Freq * this.boostGain
                    / (this.pole1Freq * this.pole2Freq * Math.sqrt(this.zero1Freq * this.zero1Freq + this.boostFreq * this.boostFreq) * Math.sqrt(this.zero2Freq * this.zero2Freq + this.boostFreq * this.boostFreq)), this.pole1Freq, this.pole2Freq, this.zero1Freq, this.zero2Freq);
            // Rounding happens only after solveFromPoles, one part at a time, so fz1, fz2 and fp2
            // move by the rounding error.
            this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
            this.cp = ESeries.roundToSeries(this.cpCalc, capacitorSeries);
            this.cpz = ESeries.roundToSeries(this.cpzCalc, capacitorSeries);
            this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
            this.rpz = ESeries.roundToSeries(this.rpzCalc, resistorSeries);
            return;
        }
        // poles and zeros placed symmetrically around the boost frequency for the requested phase
        double tan = Math.tan(Math.toRadians(45.0d + this.boostPhase * 0.25d));
        // tan = tan(45° + P/4) is the spacing factor k. With zeros at f/k and poles at f·k, the
        // phase at f is 2·atan(k) − 2·atan(1/k) = 4·atan(k) − 180 = P. For P = 130 and F = 1 kHz,
        // k = tan 77.5° ≈ 4.51, so upperFreq ≈ 4511 Hz and lowerFreq ≈ 221.7 Hz.
        double upperFreq = this.boostFreq * tan;
        double lowerFreq = this.boostFreq / tan;
        // Cp puts fp1 at upperFreq, and Cpz with Rpz puts fp2 at upperFreq and fz2 at lowerFreq.
        // With Rp = Rfb1 = 20 kΩ this gives Cp ≈ 1.76 nF, Cpz ≈ 34.1 nF and Rpz ≈ 1034 Ω.
        this.cpCalc = 1.0d / (upperFreq * 6.283185307179586d * this.rp);
        this.cpzCalc = (upperFreq - lowerFreq) / (6.283185307179586d * this.rfb1 * upperFreq * lowerFreq);
        this.rpzCalc = this.rfb1 * lowerFreq / (upperFreq - lowerFreq);
        this.cp = ESeries.roundToSeries(this.cpCalc, capacitorSeries);
        this.cpz = ESeries.roundToSeries(this.cpzCalc, capacitorSeries);
        this.rpz = ESeries.roundToSeries(this.rpzCalc, resistorSeries);
        // Rd is rounded before Rz is sized, so optoGain uses the rounded Rd and Rz absorbs its
        // error.
        this.rdCalc = this.rp * this.ctr;
        this.rd = ESeries.roundToSeries(this.rdCalc, resistorSeries);
        // At the boost frequency |H| = optoGain·k·Rz/Rfb1, so Rz = Rfb1·boostGain/(optoGain·k).
        // For gain 0.3162, optoGain 1, k 4.51 and Rfb1 20 kΩ, Rz ≈ 1402 Ω.
        double optoGain = this.rp * this.ctr / this.rd;
        double gainRatio = this.boostGain / optoGain;
        this.rzCalc = this.rfb1 * gainRatio / tan;
        this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
        // Cz uses the rounded Rz, so fz1 lands on lowerFreq despite that rounding; 1402 Ω gives Cz
        // ≈ 512 nF.
        this.czCalc = 1.0d / (lowerFreq * 6.283185307179586d * this.rz);
        this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
    }

    /**
     * Takes a user's value for one part and re-derives the dependent parts so the stored design
     * targets still hold, rounding each re-derived value; the edited part keeps the exact value
     * given. Non-positive values throw and unknown names change nothing. Edits that move Rfb1 also
     * resize Rfb2 to keep Vout when the set points allow.
     */
    @Override
    public final void applyParameter
            (String name, double value, double[] resistorSeries, double[] capacitorSeries)
            throws CircuitException {
        if (value <= 0.0d) {
            throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name, Units.formatGeneral(value)));
        }
        if (this.isPhaseUnset()) {
            // The same fp0 target as computeParts, recomputed from the stored inputs so every edit
            // aims at the same boost gain.
            double fp0 = this.boostFreq * Math.sqrt(this.pole1Freq * this.pole1Freq + this.boostFreq * this.boostFreq) * Math.sqrt(this.pole2Freq * this.pole2Freq + this.boostFreq * this.boostFreq) * this.zero1Freq
                    * this.zero2Freq * this.boostGain / (this.pole1Freq * this.pole2Freq * Math.sqrt(this.zero1Freq * this.zero1Freq + this.boostFreq * this.boostFreq)
                    * Math.sqrt(this.zero2Freq * this.zero2Freq + this.boostFreq * this.boostFreq));
            switch (name.hashCode()) {
                // A new Cp moves Rp to keep fp1; Rp changes the opto gain, so Cz and Rz follow to
                // hold fp0 and fz1.
                case 2189: {
                    if (!name.equals("Cp")) return;
                    this.cpCalc = value;
                    this.cp = value;
                    this.rpCalc = 1.0d / (6.283185307179586d * this.pole1Freq * this.cp);
                    this.rp = ESeries.roundToSeries(this.rpCalc, resistorSeries);
                    this.czCalc = this.ctr * this.rp / (fp0 * 6.283185307179586d * this.rfb1 * this.rd);
                    this.rzCalc = fp0 * this.rfb1 * this.rd / (this.ctr * this.rp * this.zero1Freq);
                    this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                    this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                    return;
                }
                case 2199: {
                    // Cz fixes Rfb1 through the fp0 relation. The rounded Rfb1 then drives the
                    // divider and the Cpz/Rpz pair, and Rz is re-derived to keep fz1.
                    if (!name.equals("Cz")) return;
                    this.czCalc = value;
                    this.cz = value;
                    this.rfb1Calc = this.ctr * this.rp / (fp0 * 6.283185307179586d * this.cz * this.rd);
                    this.rfb1 = ESeries.roundToSeries(this.rfb1Calc, resistorSeries);
                    if (this.hasFeedbackSetpoints() && this.vout > this.vref) {
                        this.rfb2Calc = this.rfb1 / (this.vout / this.vref - 1.0d);
                        this.rfb2 = ESeries.roundToSeries(this.rfb2Calc, resistorSeries);
                    }
                    this.cpzCalc = (this.pole2Freq - this.zero2Freq) / (6.283185307179586d * this.pole2Freq * this.zero2Freq * this.rfb1);
                    this.rzCalc = fp0 * this.rfb1 * this.rd / (this.ctr * this.rp * this.zero1Freq);
                    this.rpzCalc = this.zero2Freq * this.rfb1 / (this.pole2Freq - this.zero2Freq);
                    this.cpz = ESeries.roundToSeries(this.cpzCalc, capacitorSeries);
                    this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                    this.rpz = ESeries.roundToSeries(this.rpzCalc, resistorSeries);
                    return;
                }
                case 2642: {
                    // Rd enters only through ctr·Rp/Rd, so only Cz and Rz are recomputed.
                    if (!name.equals("Rd")) return;
                    this.rdCalc = value;
                    this.rd = value;
                    this.czCalc = this.ctr * this.rp / (fp0 * 6.283185307179586d * this.rfb1 * this.rd);
                    this.rz = this.rzCalc = fp0 * this.rfb1 * this.rd / (this.ctr * this.rp * this.zero1Freq);
                    this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                    this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                    return;
                }
                case 2654: {
                    // Rp changes both the opto gain and fp1, so Cz, Rz and Cp all follow.
                    if (!name.equals("Rp")) return;
                    this.rpCalc = value;
                    this.rp = value;
                    this.czCalc = this.ctr * this.rp / (fp0 * 6.283185307179586d * this.rfb1 * this.rd);
                    this.cpCalc = 1.0d / (6.283185307179586d * this.pole1Freq * this.rp);
                    this.rzCalc = fp0 * this.rfb1 * this.rd / (this.ctr * this.rp * this.zero1Freq);
                    this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                    this.cp = ESeries.roundToSeries(this.cpCalc, capacitorSeries);
                    this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                    return;
                }
                case 2664: {
                    // Rz, fz1 and fp0 fix Rfb1 by inverting Rz = fp0·Rfb1·Rd/(ctr·Rp·fz1); the
                    // rounded Rfb1 then sets the divider, Cz, Cpz and Rpz.
                    if (!name.equals("Rz")) return;
                    this.rzCalc = value;
                    this.rz = value;
                    this.rfb1Calc = this.ctr * this.rp * this.rz * this.zero1Freq / (fp0 * this.rd);
                    this.rfb1 = ESeries.roundToSeries(this.rfb1Calc, resistorSeries);
                    if (this.hasFeedbackSetpoints() && this.vout > this.vref) {
                        this.rfb2Calc = this.rfb1 / (this.vout / this.vref - 1.0d);
                        this.rfb2 = ESeries.roundToSeries(this.rfb2Calc, resistorSeries);
                    }
                    this.czCalc = this.ctr * this.rp / (fp0 * 6.283185307179586d * this.rfb1 * this.rd);
                    this.cpzCalc = (this.pole2Freq - this.zero2Freq) / (6.283185307179586d * this.pole2Freq * this.zero2Freq * this.rfb1);
                    this.rpzCalc = this.zero2Freq * this.rfb1 / (this.pole2Freq - this.zero2Freq);
                    this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                    this.cpz = ESeries.roundToSeries(this.cpzCalc, capacitorSeries);
                    this.rpz = ESeries.roundToSeries(this.rpzCalc, resistorSeries);
                    return;
                }
                case 67981: {
                    // Cpz with the fp2/fz2 pair fixes Rfb1 = (fp2 − fz2)/(2π·fp2·fz2·Cpz).
                    if (!name.equals("Cpz")) return;
                    this.cpzCalc = value;
                    this.cpz = value;
                    this.rfb1Calc = (this.pole2Freq - this.zero2Freq) / (6.283185307179586d * this.pole2Freq * this.zero2Freq * this.cpz);
                    this.rfb1 = ESeries.roundToSeries(this.rfb1Calc, resistorSeries);
                    if (this.hasFeedbackSetpoints() && this.vout > this.vref) {
                        this.rfb2Calc = this.rfb1 / (this.vout / this.vref - 1.0d);
                        this.rfb2 = ESeries.roundToSeries(this.rfb2Calc, resistorSeries);
                    }
                    this.czCalc = this.ctr * this.rp / (fp0 * 6.283185307179586d * this.rfb1 * this.rd);
                    this.rzCalc = fp0 * this.rfb1 * this.rd / (this.ctr * this.rp * this.zero1Freq);
                    this.rpzCalc = this.zero2Freq * this.rfb1 / (this.pole2Freq - this.zero2Freq);
                    this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                    this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                    this.rpz = ESeries.roundToSeries(this.rpzCalc, resistorSeries);
                    return;
                }
                case 82396: {
                    // Rpz fixes Rfb1 = (fp2 − fz2)·Rpz/fz2, the inverse of Rpz = fz2·Rfb1/(fp2 −
                    // fz2).
                    if (!name.equals("Rpz")) return;
                    this.rpzCalc = value;
                    this.rpz = value;
                    this.rfb1Calc = (this.pole2Freq - this.zero2Freq) * this.rpz / this.zero2Freq;
                    this.rfb1 = ESeries.roundToSeries(this.rfb1Calc, resistorSeries);
                    if (this.hasFeedbackSetpoints() && this.vout > this.vref) {
                        this.rfb2Calc = this.rfb1 / (this.vout / this.vref - 1.0d);
                        this.rfb2 = ESeries.roundToSeries(this.rfb2Calc, resistorSeries);
                    }
                    this.czCalc = this.ctr * this.rp / (fp0 * 6.283185307179586d * this.rfb1 * this.rd);
                    this.cpzCalc = (this.pole2Freq - this.zero2Freq) / (6.283185307179586d * this.pole2Freq * this.zero2Freq * this.rfb1);
                    this.rzCalc = fp0 * this.rfb1 * this.rd / (this.ctr * this.rp * this.zero1Freq);
                    this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                    this.cpz = ESeries.roundToSeries(this.cpzCalc, capacitorSeries);
                    this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                    return;
                }
                case 2543971: {
                    // A direct Rfb1 edit recomputes the four parts it feeds, then Rfb2; Rfb2's
                    // rounding does not feed back into them.
                    if (!name.equals("Rfb1")) return;
                    this.rfb1Calc = value;
                    this.rfb1 = value;
                    this.czCalc = this.ctr * this.rp / (fp0 * 6.283185307179586d * this.rfb1 * this.rd);
                    this.cpzCalc = (this.pole2Freq - this.zero2Freq) / (6.283185307179586d * this.pole2Freq * this.zero2Freq * this.rfb1);
                    this.rzCalc = fp0 * this.rfb1 * this.rd / (this.ctr * this.rp * this.zero1Freq);
                    this.rpzCalc = this.zero2Freq * this.rfb1 / (this.pole2Freq - this.zero2Freq);
                    this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                    this.cpz = ESeries.roundToSeries(this.cpzCalc, capacitorSeries);
                    this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                    this.rpz = ESeries.roundToSeries(this.rpzCalc, resistorSeries);
                    if (this.hasFeedbackSetpoints() && this.vout > this.vref) {
                        this.rfb2Calc = this.rfb1 / (this.vout / this.vref - 1.0d);
                        this.rfb2 = ESeries.roundToSeries(this.rfb2Calc, resistorSeries);
                        return;
                    }
                    return;
                }
                case 2543972: {
                    // Rfb2 matters only through the divider: without valid set points, or with
                    // vout ≤ vref, the value is stored and nothing else changes.
                    if (!name.equals("Rfb2")) return;
                    this.rfb2Calc = value;
                    this.rfb2 = value;
                    if (this.hasFeedbackSetpoints() && this.vout > this.vref) {
                        this.rfb1Calc = (this.vout / this.vref - 1.0d) * this.rfb2;
                        this.rfb1 = ESeries.roundToSeries(this.rfb1Calc, resistorSeries);
                        this.czCalc = this.ctr * this.rp / (fp0 * 6.283185307179586d * this.rfb1 * this.rd);
                        this.cpzCalc = (this.pole2Freq - this.zero2Freq) / (6.283185307179586d * this.pole2Freq * this.zero2Freq * this.rfb1);
                        this.rzCalc = fp0 * this.rfb1 * this.rd / (this.ctr * this.rp * this.zero1Freq);
                        this.rpzCalc = this.zero2Freq * this.rfb1 / (this.pole2Freq - this.zero2Freq);
                        this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                        this.cpz = ESeries.roundToSeries(this.cpzCalc, capacitorSeries);
                        this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                        this.rpz = ESeries.roundToSeries(this.rpzCalc, resistorSeries);
                        return;
                    }
                    return;
                }
            }
            return;
        }
        // Boost-phase path: the same spacing factor as computeParts, so zeros stay at lowerFreq
        // and poles at upperFreq after the edit.
        double tan = Math.tan(Math.toRadians(this.boostPhase * 0.25d + 45.0d));
        double upperFreq = this.boostFreq * tan;
        double lowerFreq = this.boostFreq / tan;
        switch (name.hashCode()) {
            case 2189: {
                // Cp moves Rp to keep fp1 at upperFreq. Rz uses the expanded form
                // Rfb1·boostGain·Rd/(tan·Rp·ctr) of the computeParts formula, and Cz follows the
                // rounded Rz.
                if (!name.equals("Cp")) return;
                this.cpCalc = value;
                this.cp = value;
                this.rpCalc = 1.0d / (upperFreq * 6.283185307179586d * this.cp);
                this.rp = ESeries.roundToSeries(this.rpCalc, resistorSeries);
                this.rzCalc = this.rfb1 * this.boostGain * this.rd / (tan * this.rp * this.ctr);
                this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                this.czCalc = 1.0d / (lowerFreq * 6.283185307179586d * this.rz);
                this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                return;
            }
            case 2199: {
                // Cz sets Rz to keep fz1 at lowerFreq. The gain relation solved for Rfb1 then
                // drives the divider, Rpz and Cpz.
                if (!name.equals("Cz")) return;
                this.czCalc = value;
                this.cz = value;
                this.rzCalc = 1.0d / (lowerFreq * 6.283185307179586d * this.cz);
                this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                this.rfb1Calc = this.rz * tan * this.rp * this.ctr / (this.boostGain * this.rd);
                this.rfb1 = ESeries.roundToSeries(this.rfb1Calc, resistorSeries);
                if (this.hasFeedbackSetpoints() && this.vout > this.vref) {
                    this.rfb2Calc = this.rfb1 / (this.vout / this.vref - 1.0d);
                    this.rfb2 = ESeries.roundToSeries(this.rfb2Calc, resistorSeries);
                }
                this.rpzCalc = this.rfb1 * lowerFreq / (upperFreq - lowerFreq);
                this.rpz = ESeries.roundToSeries(this.rpzCalc, resistorSeries);
                this.cpzCalc = (upperFreq - lowerFreq) / (6.283185307179586d * this.rfb1 * upperFreq * lowerFreq);
                this.cpz = ESeries.roundToSeries(this.cpzCalc, capacitorSeries);
                return;
            }
            case 2642: {
                // Rd changes only the gain, so Rz and then Cz are redone.
                if (!name.equals("Rd")) return;
                this.rdCalc = value;
                this.rd = value;
                this.rzCalc = this.rfb1 * this.boostGain * this.rd / (tan * this.rp * this.ctr);
                this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                this.czCalc = 1.0d / (lowerFreq * 6.283185307179586d * this.rz);
                this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                return;
            }
            case 2654: {
                // Rp moves fp1, so Cp is redone at upperFreq; the gain term ctr·Rp/Rd also
                // changes, so Rz and Cz follow.
                if (!name.equals("Rp")) return;
                this.rpCalc = value;
                this.rp = value;
                this.cpCalc = 1.0d / (upperFreq * 6.283185307179586d * this.rp);
                this.cp = ESeries.roundToSeries(this.cpCalc, capacitorSeries);
                this.rzCalc = this.rfb1 * this.boostGain * this.rd / (tan * this.rp * this.ctr);
                this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                this.czCalc = 1.0d / (lowerFreq * 6.283185307179586d * this.rz);
                this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                return;
            }
            case 2664: {
                // Rz fixes Rfb1 through the gain relation and Cz through lowerFreq; every part
                // depending on Rfb1 follows.
                if (!name.equals("Rz")) return;
                this.rzCalc = value;
                this.rz = value;
                this.rfb1Calc = tan * this.rz * this.rp * this.ctr / (this.boostGain * this.rd);
                this.rfb1 = ESeries.roundToSeries(this.rfb1Calc, resistorSeries);
                if (this.hasFeedbackSetpoints() && this.vout > this.vref) {
                    this.rfb2Calc = this.rfb1 / (this.vout / this.vref - 1.0d);
                    this.rfb2 = ESeries.roundToSeries(this.rfb2Calc, resistorSeries);
                }
                this.cpzCalc = (upperFreq - lowerFreq) / (6.283185307179586d * this.rfb1 * upperFreq * lowerFreq);
                this.rpzCalc = this.rfb1 * lowerFreq / (upperFreq - lowerFreq);
                this.cpz = ESeries.roundToSeries(this.cpzCalc, capacitorSeries);
                this.rpz = ESeries.roundToSeries(this.rpzCalc, resistorSeries);
                this.czCalc = 1.0d / (lowerFreq * 6.283185307179586d * this.rz);
                this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                return;
            }
            case 67981: {
                // Cpz with the two corner frequencies fixes Rfb1. Rz is redone because the boost
                // gain scales with Rz/Rfb1, and Cz follows Rz.
                if (!name.equals("Cpz")) return;
                this.cpzCalc = value;
                this.cpz = value;
                this.rfb1Calc = (upperFreq - lowerFreq) / (6.283185307179586d * this.cpz * upperFreq * lowerFreq);
                this.rfb1 = ESeries.roundToSeries(this.rfb1Calc, resistorSeries);
                if (this.hasFeedbackSetpoints() && this.vout > this.vref) {
                    this.rfb2Calc = this.rfb1 / (this.vout / this.vref - 1.0d);
                    this.rfb2 = ESeries.roundToSeries(this.rfb2Calc, resistorSeries);
                }
                this.rpzCalc = this.rfb1 * lowerFreq / (upperFreq - lowerFreq);
                this.rpz = ESeries.roundToSeries(this.rpzCalc, resistorSeries);
                this.rzCalc = this.rfb1 * this.boostGain * this.rd / (tan * this.rp * this.ctr);
                this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                this.czCalc = 1.0d / (lowerFreq * 6.283185307179586d * this.rz);
                this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                return;
            }
            case 82396: {
                // Rpz fixes Rfb1 = (upperFreq − lowerFreq)·Rpz/lowerFreq, the inverse of the Rpz
                // formula.
                if (!name.equals("Rpz")) return;
                this.rpzCalc = value;
                this.rpz = value;
                this.rfb1Calc = (upperFreq - lowerFreq) * this.rpz / lowerFreq;
                this.rfb1 = ESeries.roundToSeries(this.rfb1Calc, resistorSeries);
                if (this.hasFeedbackSetpoints() && this.vout > this.vref) {
                    this.rfb2Calc = this.rfb1 / (this.vout / this.vref - 1.0d);
                    this.rfb2 = ESeries.roundToSeries(this.rfb2Calc, resistorSeries);
                }
                this.cpzCalc = (upperFreq - lowerFreq) / (6.283185307179586d * this.rfb1 * upperFreq * lowerFreq);
                this.cpz = ESeries.roundToSeries(this.cpzCalc, capacitorSeries);
                this.rzCalc = this.rfb1 * this.boostGain * this.rd / (tan * this.rp * this.ctr);
                this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                this.czCalc = 1.0d / (lowerFreq * 6.283185307179586d * this.rz);
                this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                return;
            }
            case 2543971: {
                // Same cascade as the explicit path: Cpz, Rpz, Rz and Cz from the new Rfb1, then
                // the divider.
                if (!name.equals("Rfb1")) return;
                this.rfb1Calc = value;
                this.rfb1 = value;
                this.cpzCalc = (upperFreq - lowerFreq) / (6.283185307179586d * this.rfb1 * upperFreq * lowerFreq);
                this.rpzCalc = this.rfb1 * lowerFreq / (upperFreq - lowerFreq);
                this.cpz = ESeries.roundToSeries(this.cpzCalc, capacitorSeries);
                this.rpz = ESeries.roundToSeries(this.rpzCalc, resistorSeries);
                this.rzCalc = this.rfb1 * this.boostGain * this.rd / (tan * this.rp * this.ctr);
                this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                this.czCalc = 1.0d / (lowerFreq * 6.283185307179586d * this.rz);
                this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                if (this.hasFeedbackSetpoints() && this.vout > this.vref) {
                    this.rfb2Calc = this.rfb1 / (this.vout / this.vref - 1.0d);
                    this.rfb2 = ESeries.roundToSeries(this.rfb2Calc, resistorSeries);
                    return;
                }
                return;
            }
            case 2543972: {
                // As on the explicit path, Rfb2 alone changes nothing unless the divider is
                // active.
                if (!name.equals("Rfb2")) return;
                this.rfb2Calc = value;
                this.rfb2 = value;
                if (this.hasFeedbackSetpoints() && this.vout > this.vref) {
                    this.rfb1Calc = (this.vout / this.vref - 1.0d) * this.rfb2;
                    this.rfb1 = ESeries.roundToSeries(this.rfb1Calc, resistorSeries);
                    this.cpzCalc = (upperFreq - lowerFreq) / (6.283185307179586d * this.rfb1 * upperFreq * lowerFreq);
                    this.rpzCalc = this.rfb1 * lowerFreq / (upperFreq - lowerFreq);
                    this.cpz = ESeries.roundToSeries(this.cpzCalc, capacitorSeries);
                    this.rpz = ESeries.roundToSeries(this.rpzCalc, resistorSeries);
                    this.rzCalc = this.rfb1 * this.boostGain * this.rd / (tan * this.rp * this.ctr);
                    this.rz = ESeries.roundToSeries(this.rzCalc, resistorSeries);
                    this.czCalc = 1.0d / (lowerFreq * 6.283185307179586d * this.rz);
                    this.cz = ESeries.roundToSeries(this.czCalc, capacitorSeries);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Stores one value unrounded and, for parts, re-derives nothing else, so the response can
     * drift from the design targets. The frequency names instead re-solve the network through
     * solveFromPoles from the present values of the other four frequencies, keeping Rp, Rd and
     * Rfb1. Non-positive values throw and unknown names are ignored.
     */
    @Override
    public final void setParameter(String name, double value) throws CircuitException {
        if (value <= 0.0d) {
            throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name, Units.formatGeneral(value)));
        }

        switch (name.hashCode()) {
            case 2189: {
                if (!name.equals("Cp")) return;
                this.cpCalc = value;
                this.cp = value;
                return;
            }
            case 2199: {
                if (!name.equals("Cz")) return;
                this.czCalc = value;
                this.cz = value;
                return;
            }
            case 2642: {
                if (!name.equals("Rd")) return;
                this.rdCalc = value;
                this.rd = value;
                return;
            }
            case 2654: {
                if (!name.equals("Rp")) return;
                this.rpCalc = value;
                this.rp = value;
                return;
            }
            case 2664: {
                if (!name.equals("Rz")) return;
                this.rzCalc = value;
                this.rz = value;
                return;
            }
            case 2684: {
                // U1 carries the optocoupler's CTR, not a part value.
                if (!name.equals("U1")) return;
                this.ctr = value;
                return;
            }
            case 67981: {
                if (!name.equals("Cpz")) return;
                this.cpzCalc = value;
                this.cpz = value;
                return;
            }
            case 82396: {
                if (!name.equals("Rpz")) return;
                this.rpzCalc = value;
                this.rpz = value;
                return;
            }
            case 101542: {
                if (!name.equals("fp0")) return;
                // Only fp0 changes: the other four targets are read back from the present parts
                // before Cz, Cpz, Cp, Rz and Rpz are overwritten.
                this.solveFromPoles(value, this.computeFp1(), this.computeFp2(), this.computeFz1(), this.computeFz2());
                return;
            }
            case 101543: {
                if (!name.equals("fp1")) return;
                this.solveFromPoles(this.computeFp0(), value, this.computeFp2(), this.computeFz1(), this.computeFz2());
                return;
            }
            case 101544: {
                if (!name.equals("fp2")) return;
                // fz2 is read first because solveFromPoles needs fp2 > fz2; with fz2 at 222 Hz,
                // any fp2 up to 222 Hz is refused.
                double fz2 = this.computeFz2();
                if (value <= fz2) {
                    throw new CircuitException(TheApp.translateFormat("SchExMustGreaterThan2", "fz2", Units.formatFrequency(fz2)));
                }

                this.solveFromPoles(this.computeFp0(), this.computeFp1(), value, this.computeFz1(), fz2);
                return;
            }
            case 101853: {
                if (!name.equals("fz1")) return;
                this.solveFromPoles(this.computeFp0(), this.computeFp1(), this.computeFp2(), value, this.computeFz2());
                return;
            }
            case 101854: {
                if (!name.equals("fz2")) return;
                // The mirror check: with fp2 at 4511 Hz, any fz2 from 4511 Hz up is refused.
                double fp2 = this.computeFp2();
                if (value >= fp2) {
                    throw new CircuitException(TheApp.translateFormat("SchExMustLessThan2", "fp2", Units.formatFrequency(fp2)));
                }

                this.solveFromPoles(this.computeFp0(), this.computeFp1(), fp2, this.computeFz1(), value);
                return;
            }
            case 2543971: {
                if (!name.equals("Rfb1")) return;
                this.rfb1Calc = value;
                this.rfb1 = value;
                return;
            }
            case 2543972: {
                if (!name.equals("Rfb2")) return;
                this.rfb2Calc = value;
                this.rfb2 = value;
                return;
            }
        }
    }

    /**
     * Builds the text labels for the plot: the mean zero and mean pole frequency, their geometric
     * mean as centre, fp0, and the gain and phase boost at the centre. On the boost path, zeros at
     * 221.7 Hz and poles at 4511 Hz give a centre of √(221.7·4511) ≈ 1000 Hz, the boost frequency.
     */
    @Override
    public final ArrayList getValueLabels() {
        ArrayList<Parameter> labels = new ArrayList<Parameter>();
        double zeroFreq = 0.5d * (this.computeFz1() + this.computeFz2());
        double poleFreq = 0.5d * (this.computeFp1() + this.computeFp2());
        labels.add(new Parameter(this, "zf", -51, Units.formatFrequency(zeroFreq)));
        labels.add(new Parameter(this, "pf", -51, Units.formatFrequency(poleFreq)));
        double centerFreq = Math.sqrt(zeroFreq * poleFreq);
        labels.add(new Parameter(this, "cf", -51, TheApp.translateFormat("CtrCompSchFboost1", Units.formatFrequency(centerFreq))));
        labels.add(new Parameter(this, "pf0", -51, Units.formatFrequency(this.computeFp0())));
        // The response at the centre is taken from solve, so it uses the actual rounded parts.
        Complex response = this.solve(new double[]{centerFreq}, new Complex[1])[0];
        double magnitude = response.magnitude();
        // Gain is shown both as a ratio and in dB.
        labels.add(new Parameter(this, "A", -51, TheApp.translateFormat("CtrCompSchA2", Units.formatGeneral(magnitude), Units.formatGeneral(Units.toDecibels(magnitude)))));
        double phase = response.phase();
        // The −1/s factor adds +90°, which is removed here. A 130° boost reads 220°, wrapped to
        // −140°, and −140 + 270 = 130; a positive reading just loses 90.
        double phaseBoost = phase > 0.0d ? phase - 90.0d : phase + 270.0d;
        labels.add(new Parameter(this, "P", -51, TheApp.translateFormat("CtrCompSchPhase1", Units.formatAngle(phaseBoost))));
        return labels;
    }

    /**
     * Lists the parts in display order with exact and actual values, then the two devices and the
     * set points. Rfb2 is omitted until it is positive, and without set points Vref appears only
     * as a placeholder label.
     */
    @Override
    public final ArrayList getParameters() {
        ArrayList<Parameter> parts;
        (parts =
                new ArrayList<Parameter>()).add(new Parameter(this, "Rfb1", 1, this.rfb1Calc, this.rfb1));
        if (this.rfb2 > 0.0d) {
            parts.add(new Parameter(this, "Rfb2", 1, this.rfb2Calc, this.rfb2));
        }
        parts.add(new Parameter(this, "Rpz", 1, this.rpzCalc, this.rpz));
        parts.add(new Parameter(this, "Rz", 1, this.rzCalc, this.rz));
        parts.add(new Parameter(this, "Rd", 1, this.rdCalc, this.rd));
        parts.add(new Parameter(this, "Rp", 1, this.rpCalc, this.rp));
        parts.add(new Parameter(this, "Cz", 4, this.czCalc, this.cz));
        parts.add(new Parameter(this, "Cpz", 4, this.cpzCalc, this.cpz));
        parts.add(new Parameter(this, "Cp", 4, this.cpCalc, this.cp));
        parts.add((new Parameter(this, "U1", 49, TheApp.translate("LblOpto"))).addExtra(TheApp.translate("ICCTR"), Units.formatGeneral(this.ctr)));
        parts.add(new Parameter(this, "U2", 49, "TL431"));
        if (this.hasFeedbackSetpoints()) {
            parts.add(new Parameter(this, "Vref", -51, Units.formatVoltage(this.vref)));
            if (this.vout > this.vref) {
                // Vout is recomputed from the chosen divider, so it shows the effect of rounding:
                // 2.5·(50k/10k + 1) = 15 V.
                parts.add(new Parameter(this, "Vout", -51, Units.formatVoltage(this.vref * (this.rfb1 / this.rfb2 + 1.0d))));
            }
        } else {
            parts.add(new Parameter(this, "Vref", -51, "Vref"));
        }

        return parts;
    }

    /**
     * Draws a fixed sketch of the response: arrowed axes, two accent curves, and grid lines at the
     * corner positions, with marker labels for fz1, fz2, fp1, fp2 and fp0. The text elements use
     * the same keys as the labels built by getValueLabels (pf0, cf, zf, pf, A, P).
     */
    @Override
    public final ArrayList getPlotShapes() {
        ArrayList shapes = new ArrayList<>();
        shapes.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, new float[]{475.0f, 475.0f, 900.0f}, new float[]{275.0f, 100.0f, 100.0f}).setArrows(2, 2));
        shapes.add(new Polyline(SchematicShape.ACCENT, new float[]{500.0f, 600.0f, 625.0f, 725.0f, 750.0f, 850.0f}, new float[]{250.0f, 200.0f, 200.0f, 250.0f, 250.0f, 200.0f}));
        shapes.add(new Polyline(SchematicShape.ACCENT, new float[]{500.0f, 575.0f, 650.0f, 700.0f, 775.0f, 850.0f}, new float[]{125.0f, 125.0f, 187.0f, 187.0f, 125.0f, 125.0f}));
        shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[]{600.0f, 800.0f}, new float[]{200.0f, 100.0f}));
        shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[]{600.0f, 600.0f}, new float[]{100.0f, 200.0f}));
        shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[]{625.0f, 625.0f}, new float[]{100.0f, 200.0f}));
        shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[]{725.0f, 725.0f}, new float[]{100.0f, 250.0f}));
        shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[]{750.0f, 750.0f}, new float[]{100.0f, 250.0f}));
        shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[]{650.0f, 700.0f}, new float[]{125.0f, 125.0f}));
        // The two double-headed arrows at x = 675 span the gap between the curves and the axis.
        shapes.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f, new float[]{675.0f, 675.0f}, new float[]{100.0f, 225.0f}).setArrows(2, 2));
        shapes.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f, new float[]{675.0f, 675.0f}, new float[]{125.0f, 187.0f}).setArrows(2, 2));
        shapes.add(new CompositeElement(600.0f, 110.0f, "fz1", ">fz1", 2));
        shapes.add(new CompositeElement(625.0f, 135.0f, "fz2", ">fz2", 2));
        shapes.add(new CompositeElement(725.0f, 135.0f, "fp1", ">fp1", 2));
        shapes.add(new CompositeElement(750.0f, 110.0f, "fp2", ">fp2", 2));
        shapes.add(new CompositeElement(800.0f, 105.0f, "fp0", ">fp0", 2));
        shapes.add(new TextElement("pf0", 800.0f, 135.0f));
        shapes.add(new TextElement("cf", 600.0f, 260.0f, (byte) 0));
        shapes.add(new TextElement("zf", 612.0f, 75.0f));
        shapes.add(new TextElement("pf", 743.0f, 75.0f));
        shapes.add(new TextElement("A", 700.0f, 50.0f));
        shapes.add(new TextElement("P", 700.0f, 25.0f));
        return shapes;
    }

    /**
     * Draws the circuit at fixed coordinates. Each part shape carries the name used by
     * getParameters, so the two can be matched. Supply and ground symbols, connecting wires and
     * junction dots follow.
     */
    @Override
    public final ArrayList getSchematicShapes() {
        ArrayList shapes;
        (shapes =
                new ArrayList<>()).add(new CompositeElement(225.0f, 125.0f, SchematicShape.OPTOCOUPLER, "U1", 40.0f, 35.0f, 100.0f, -165.0f, new ChildSpec[]{new ChildSpec(TheApp.translate("ICCTR"), 40.0f, -65.0f, 2)}));
        shapes.add(new CompositeElement(225.0f, -25.0f, SchematicShape.DIODE_MODULE, "U2", 30.0f, 0.0f, "TL431", 30.0f, -20.0f));
        shapes.add(new CompositeElement(25.0f, 250.0f, SchematicShape.RESISTOR_ALT, "Rfb1", 20.0f, -40.0f, 20.0f, -60.0f));
        shapes.add(new CompositeElement(50.0f, 275.0f, SchematicShape.RESISTOR, "Rpz", 0.0f, 20.0f, 0.0f, -35.0f));
        shapes.add(new CompositeElement(25.0f, 0.0f, SchematicShape.RESISTOR_ALT, "Rfb2", 20.0f, -50.0f, 20.0f, -70.0f));
        shapes.add(new CompositeElement(150.0f, 225.0f, SchematicShape.RESISTOR_ALT, "", 20.0f, -20.0f, 20.0f, -40.0f));
        shapes.add(new CompositeElement(150.0f, 125.0f, SchematicShape.RESISTOR_ALT, "Rz", -50.0f, -40.0f, -20.0f, -60.0f, 1));
        shapes.add(new CompositeElement(225.0f, 250.0f, SchematicShape.RESISTOR_ALT, "Rd", 20.0f, -20.0f, 20.0f, -40.0f));
        shapes.add(new CompositeElement(325.0f, 250.0f, SchematicShape.RESISTOR_ALT, "Rp", 20.0f, -20.0f, 20.0f, -40.0f));
        shapes.add(new CompositeElement(50.0f, 150.0f, SchematicShape.CAPACITOR, "Cpz", 25.0f, 10.0f, -10.0f, -40.0f));
        shapes.add(new CompositeElement(150.0f, 25.0f, SchematicShape.CAPACITOR_ALT, "Cz", -30.0f, -40.0f, -40.0f, -75.0f));
        shapes.add(new CompositeElement(375.0f, 75.0f, SchematicShape.CAPACITOR_ALT, "Cp", 5.0f, 0.0f, 5.0f, -40.0f));
        shapes.add(new CompositeElement(25.0f, 275.0f, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vout"));
        shapes.add(new CompositeElement(225.0f, 275.0f, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vled", 0.0f, 0.0f));
        shapes.add(new CompositeElement(325.0f, 275.0f, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vcc", 0.0f, 0.0f));
        shapes.add(new CompositeElement(25.0f, -75.0f, SchematicShape.EARTH));
        shapes.add(new CompositeElement(225.0f, -75.0f, SchematicShape.EARTH));
        shapes.add(new CompositeElement(325.0f, 25.0f, SchematicShape.GROUND));
        shapes.add(new CompositeElement(375.0f, 25.0f, SchematicShape.GROUND));
        // The wires and junction dots that follow join the part terminals at the coordinates given
        // above.
        shapes.add(new Polyline(new float[]{25.0f, 25.0f, 75.0f, 75.0f, 175.0f}, new float[]{175.0f, 25.0f, 25.0f, -25.0f, -25.0f}));
        shapes.add(new Polyline(new float[]{100.0f, 125.0f, 125.0f}, new float[]{150.0f, 150.0f, 275.0f}));
        shapes.add(new Polyline(new float[]{150.0f, 175.0f, 175.0f, 225.0f}, new float[]{150.0f, 150.0f, 25.0f, 25.0f}));
        shapes.add(new Polyline(new float[]{150.0f, 150.0f, 225.0f}, new float[]{250.0f, 275.0f, 275.0f}));
        shapes.add(new Polyline(new float[]{325.0f, 450.0f}, new float[]{175.0f, 175.0f}));
        shapes.add(new Polyline(new float[]{375.0f, 375.0f}, new float[]{100.0f, 175.0f}));
        shapes.add(new Dot(25.0f, 25.0f));
        shapes.add(new Dot(25.0f, 150.0f));
        shapes.add(new Dot(25.0f, 275.0f));
        shapes.add(new Dot(150.0f, -25.0f));
        shapes.add(new Dot(150.0f, 150.0f));
        shapes.add(new Dot(225.0f, 25.0f));
        shapes.add(new Dot(225.0f, 275.0f));
        shapes.add(new Dot(325.0f, 175.0f));
        shapes.add(new Dot(375.0f, 175.0f));
        // Text markers name the reference node and the error output.
        shapes.add(new TextElement("Vref", 35.0f, 35.0f, (byte) 0));
        shapes.add(new TextElement(400.0f, 185.0f, "Verr"));
        return shapes;
    }
}
