/*
 * Designs a Type II compensation network that works through an optocoupler (U1) and a shunt
 * reference (U2), models its frequency response, and supplies the values and drawings the UI
 * shows. calculate copies form values into the design fields and checks them. computeParts then
 * sizes the feedback divider and Rd, Rz, Cz and Cp, either from a phase boost or from explicit
 * zero and pole frequencies. applyParameter and setParameter later change single parts. Each part
 * keeps an exact Input value and a series-rounded Calc value, and the Calc values feed the pole,
 * zero and response formulas. computeParts reads the targets that calculate stores, so they are
 * still zero until calculate has run.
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
import java.util.List;
import java.util.Map;

final class ShuntNoFastLaneTypeIICompensation
        extends Schematic {
    /**
     * Optocoupler current transfer ratio. It scales the mid-band gain as ctr*Rp/Rd, and both the C
     * form field and setParameter("U1") overwrite it.
     */
    private double ctr = 0.3;
    /**
     * Design targets that calculate copies from the form. They stay at zero until calculate runs,
     * and computeParts and applyParameter read them.
     */
    private double boostFreq = 0.0;
    private double gainBoost = 0.0;
    private double phaseBoost = 0.0;
    private double zero1Freq = 0.0;
    private double pole1Freq = 0.0;
    private double outputVoltage = 0.0;
    private double refVoltage = 0.0;
    /**
     * Each part has an Input field with the exact required value and a Calc field with the value
     * rounded to a series; formulas and the response use the Calc value. Parts that start at -1
     * get a value only from computeParts, applyParameter or setParameter.
     */
    private double cpInput = -1.0;
    private double cpCalc = -1.0;
    private double czInput = -1.0;
    private double czCalc = -1.0;
    /**
     * Rfb1 starts at 20 kΩ and keeps that value when computeParts finds no usable Vo/Vref pair,
     * because the divider is then left alone.
     */
    private double rfb1Input = 20000.0;
    private double rfb1Calc = 20000.0;
    private double rfb2Input = -1.0;
    private double rfb2Calc = -1.0;
    private double rzInput = -1.0;
    private double rzCalc = -1.0;
    /**
     * computeParts never sizes Rp; the 10 kΩ default or a value set by the user is the base from
     * which Rd, Cp and Rz are derived.
     */
    private double rpInput = 10000.0;
    private double rpCalc = 10000.0;
    private double rdInput = -1.0;
    private double rdCalc = -1.0;

    ShuntNoFastLaneTypeIICompensation()
    {
        // Registers the form fields under short keys, each with a default text and two numeric
        // bounds; calculate and getExtraData use the same keys. The Gain and GainDb defaults agree
        // (10 times is 20 dB). Z1 and P1 start on the translated auto text while P holds 50, which
        // matches the pairing that getExtraData keeps.
        super(CompensationType.CompensationShuntNoFastLaneTypeII);
        ValueMap values = this.getState();
        values.put("Vo", new PropertyItem("CtrInVout", "15", 0.1, 2000.0));
        values.put("Vr", new PropertyItem("CtrInVref", "2.5", 0.001, 2000.0));
        values.put("C", new PropertyItem("CtrInCTR", Units.formatGeneral(0.3), 0.01, 100.0));
        values.put("F", new PropertyItem("CtrInFreqBoost", "1000", 1.0, 1000000.0));
        values.put("GainDb", new PropertyItem("CtrInGainBoostDb", "20", -60.0, 120.0));
        values.put("Gain", new PropertyItem("CtrInGainBoost", "10", 0.001, 1000000.0));
        values.put("P", new PropertyItem("CtrInPhaseBoost", "50", 1.0, 89.0));
        values.put("Z1", new PropertyItem("CtrInFreqZero1", TheApp.translate("WzdInAuto"), 0.1, 1000000.0));
        values.put("P1", new PropertyItem("CtrInFreqPole1", TheApp.translate("WzdInAuto"), 1.0, 5000000.0));
    }

    @Override
    public final Map getExtraData(Object key, Object value)
    {
        // Returns the other form fields that must change when field key is edited, or null when no
        // other field depends on it. Gain and GainDb mirror each other in decibels. P on one side
        // and Z1/P1 on the other exclude each other: editing one side resets the other to the auto
        // text.
        HashMap result;
        if(key.equals("Gain")) {
            HashMap gainMap;
            boolean parsed;
            HashMap gainResult = gainMap = new HashMap(1);
            double gain = 0.0;

            try {
                gain = Units.parseValue(value.toString());
                parsed = true;
            } catch (NumberFormatException ignored) {
                parsed = false;
            }
            // Example: Gain "10" parses to 10 and yields GainDb "20". Zero, negative or unparsable
            // text clears GainDb, since decibels exist only for positive ratios.
            if(parsed && gain > 0.0) {
                gainMap.put("GainDb", Units.formatGeneral(Units.toDecibels(gain)));
                return gainResult;
            }

            gainMap.put("GainDb", "");
            return gainResult;
        }
        else if(key.equals("GainDb")) {
            result = new HashMap(1);

            try {
                // Any decibel value converts, so only a parse failure clears Gain; GainDb 20 gives
                // Gain 10.
                result.put("Gain", Units.formatGeneral(Units.fromDecibels(Units.parseValue(value.toString()))));
                return result;
            }
            catch (NumberFormatException ex) {
                result.put("Gain", "");
                return result;
            }
        } else if(key.equals("P")) {
            // Choosing a phase boost puts both the zero and the pole frequency back on the auto
            // text.
            result = new HashMap(2);
            result.put("Z1", TheApp.translate("WzdInAuto"));
            result.put("P1", TheApp.translate("WzdInAuto"));
            return result;
        }
        else if(key.equals("Z1") || key.equals("P1")) {
            // An explicit zero or pole frequency puts the phase-boost field back on the auto text.
            result = new HashMap(1);
            result.put("P", TheApp.translate("WzdInAuto"));
            return result;
        }
        else return null;
    }

    private boolean isPhaseDisabled() {
        boolean result;
        // A zero or negative phase boost selects the mode where the zero and pole come directly
        // from Z1 and P1 instead of from P.
        if(this.phaseBoost <= 0.0) {
            result = true;
        }
        else {
            result = false;
        }

        return result;
    }

    private boolean hasFeedbackSense() {
        boolean result;
        // Both voltages must be positive before the ratio Vo/Vr is used. Callers also require Vo >
        // Vr, because otherwise Vo/Vr - 1 is zero or negative.
        if(this.refVoltage > 0.0 && this.outputVoltage > 0.0) {
            result = true;
        }
        else {
            result = false;
        }

        return result;
    }

    private double calcPole0Freq() {
        // Integrator crossover, where ctr*Rp/(Rd*ω*Rfb1*Cz) reaches 1; 6.283185307179586 is 2π.
        // Example: ctr 0.3, Rp 10 kΩ, Rd 300 Ω, Rfb1 20 kΩ and Cz 100 nF give 10/(2π·2e-3) ≈ 796
        // Hz.
        return this.ctr * this.rpCalc / (6.283185307179586 * this.czCalc * this.rfb1Calc * this.rdCalc);
    }

    private double calcPole1Freq() {
        // Pole set by Rp and Cp; for example, 10 kΩ and 10 nF give 1/(2π·1e-4) ≈ 1592 Hz.
        return 1.0 / (6.283185307179586 * this.rpCalc * this.cpCalc);
    }

    private double calcZero1Freq() {
        // Zero set by Rz and Cz; for example, 20 kΩ and 100 nF give 1/(2π·2e-3) ≈ 80 Hz.
        return 1.0 / (6.283185307179586 * this.czCalc * this.rzCalc);
    }

    @Override
    public final String[] getPoleNames() {
        return new String[] { "Fp0", "Fp1" };
    }

    @Override
    public final double[] getPoleFrequencies() {
        // Order matches getPoleNames: the integrator crossover first, then the Rp-Cp pole.
        double[] values = new double[] { this.calcPole0Freq(), this.calcPole1Freq() };
        return values;
    }

    @Override
    public final String[] getZeroNames() {
        return new String[] { "Fz1" };
    }

    @Override
    public final double[] getZeroFrequencies() {
        double[] values = new double[] { this.calcZero1Freq() };
        return values;
    }

    @Override
    public final Complex[] solve(double[] freqs, Complex[] result) {
        // Evaluates H = K(1 + jωRzCz) / (jωRfb1Cz(1 + jωRpCp)) at each frequency, with K =
        // -ctr*Rp/Rd, from the Calc values. It writes into result, which must hold at least
        // freqs.length entries, and returns that same array.
        double gain = -(this.ctr * this.rpCalc / this.rdCalc);
        double zeroTime = this.czCalc * this.rzCalc;
        double integTime = this.rfb1Calc * this.czCalc;
        double poleTime = this.rpCalc * this.cpCalc;
        int count = freqs.length;

        for(int index = 0; index < count; ++index) {
            double omega = 6.283185307179586 * freqs[index];
            // The numerator K + jKωRzCz is K times the zero term (1 + jωRzCz), so the zero keeps
            // the sign of K.
            double zeroImag = gain * omega * zeroTime;
            Complex response = new Complex(gain, zeroImag);
            double integImag = omega * integTime;
            Complex integrator = new Complex(0.0, integImag);
            double poleImag = omega * poleTime;
            Complex pole = new Complex(1.0, poleImag);
            // Example: with K = -10 at the zero frequency, the numerator is -10 - 10j before it is
            // divided by the integrator and pole terms.
            response = Complex.divide(response, Complex.multiply(integrator, pole));

            result[index] = response;
        }

        return result;
    }

    @Override
    public final Parameter getParameter(String name, boolean includeOpto)
    {
        double freq;
        String key;
        // Dispatches on the name's hash and confirms each case with equals, so unmatched names
        // fall through to null. Parts return their exact and rounded values, and fp0, fp1 and fz1
        // return the computed frequency in both slots. U1 returns the CTR only when includeOpto is
        // set.
        switch ((key = name).hashCode()) {
            case 2189:
                if (key.equals("Cp")) {
                    return new Parameter(this, name, 4, this.cpInput, this.cpCalc);
                }
                break;
            case 2199:
                if (key.equals("Cz")) {
                    return new Parameter(this, name, 4, this.czInput, this.czCalc);
                }
                break;
            case 2642:
                if (key.equals("Rd")) {
                    return new Parameter(this, name, 1, this.rdInput, this.rdCalc);
                }
                break;
            case 2654:
                if (key.equals("Rp")) {
                    return new Parameter(this, name, 1, this.rpInput, this.rpCalc);
                }
                break;
            case 2664:
                if (key.equals("Rz")) {
                    return new Parameter(this, name, 1, this.rzInput, this.rzCalc);
                }
                break;
            case 2684:
                if (key.equals("U1")) {
                    if (includeOpto) {
                        return new Parameter(this, name, -37, this.ctr, this.ctr);
                    }

                    return null;
                }
                break;
            case 2543971:
                if (key.equals("Rfb1")) {
                    return new Parameter(this, name, 1, this.rfb1Input, this.rfb1Calc);
                }
                break;
            case 2543972:
                if (key.equals("Rfb2")) {
                    return new Parameter(this, name, 1, this.rfb2Input, this.rfb2Calc);
                }
                break;
            case 101542:
                if (key.equals("fp0")) {
                    freq = this.calcPole0Freq();
                    return new Parameter(this, name, -20, freq, freq);
                }
                break;
            case 101543:
                if (key.equals("fp1")) {
                    freq = this.calcPole1Freq();
                    return new Parameter(this, name, -20, freq, freq);
                }
                break;
            case 101853:
                if (key.equals("fz1")) {
                    freq = this.calcZero1Freq();
                    return new Parameter(this, name, -20, freq, freq);
                }
        }

        return null;
    }

    @Override
    public final void calculate(ValueMap values) throws CircuitException {
        // Only GainDb is read for the gain, converted back to a ratio, so the Gain field matters
        // only through getExtraData keeping GainDb in step.
        this.outputVoltage = values.getRangedDouble("Vo");
        this.refVoltage = values.getRangedDouble("Vr");
        this.ctr = values.getDouble("C");
        this.boostFreq = values.getDouble("F");
        this.gainBoost = Units.fromDecibels(values.getDouble("GainDb"));
        this.phaseBoost = values.getRangedDouble("P");
        this.zero1Freq = values.getRangedDouble("Z1");
        this.pole1Freq = values.getRangedDouble("P1");
        // Without a positive phase boost, both Z1 and P1 must be positive, because that design
        // places the zero and pole from them directly.
        if(this.phaseBoost <= 0.0 && (this.zero1Freq <= 0.0 || this.pole1Freq <= 0.0)) {
            throw new CircuitException(TheApp.translate("CtrExNoPhaseNoFr"));
        }
        // In the same mode the zero must lie below the pole, and equal values are rejected too.
        // The message names both frequencies and shows the pole value.
        if(this.isPhaseDisabled() && this.zero1Freq >= this.pole1Freq) {
            String zeroLabel = TheApp.translate("CtrCompFz1");
            String poleLabel = TheApp.translate("CtrCompFp1");
            String poleText = Units.formatFrequency(this.pole1Freq);
            throw new CircuitException(TheApp.translateFormat("SchExMustLessThan3", zeroLabel, poleLabel, poleText));
        }
    }

    @Override
    public final void updateValues(double[] resistorSeries, double[] capacitorSeries)
    {
        // Rounds every exact Input value onto the given resistor or capacitor series and
        // overwrites the earlier Calc values. ctr and the design targets are untouched, so the
        // derived frequencies move with the rounding.
        this.rfb1Calc = ESeries.roundToSeries(this.rfb1Input, resistorSeries);
        this.rfb2Calc = ESeries.roundToSeries(this.rfb2Input, resistorSeries);
        this.rzCalc = ESeries.roundToSeries(this.rzInput, resistorSeries);
        this.rpCalc = ESeries.roundToSeries(this.rpInput, resistorSeries);
        this.rdCalc = ESeries.roundToSeries(this.rdInput, resistorSeries);
        this.cpCalc = ESeries.roundToSeries(this.cpInput, capacitorSeries);
        this.czCalc = ESeries.roundToSeries(this.czInput, capacitorSeries);
    }

    // Sets Cz, Cp and Rz so that the network has the given pole and zero frequencies.
    private void deriveFromTargets(double pole0, double pole1, double zero1)
    {
        // ratio is Rd/(ctr*Rp), the reciprocal of the mid-band gain, taken from the current Calc
        // fields, so Rd and Rp must already hold their values.
        double ratio = this.rdCalc / (this.ctr * this.rpCalc);
        // Inverts fp0 = 1/(2π*Rfb1*Cz*ratio) to get Cz.
        this.czInput = this.czCalc = 1.0 / (pole0 * 6.283185307179586 * this.rfb1Calc * ratio);
        this.cpInput = this.cpCalc = 1.0 / (pole1 * 6.283185307179586 * this.rpCalc);
        // Rz = 1/(2π*Cz*fz), with 1/(2π*Cz) replaced by fp0*Rfb1*ratio. All three results go into
        // Input and Calc unrounded, and callers round Calc afterwards.
        this.rzInput = this.rzCalc = ratio * (pole0 * this.rfb1Calc) / zero1;
    }

    @Override
    public final void computeParts(double[] resArr, double[] capArr) {
        // The divider is sized only when both voltages are positive and Vo exceeds Vref; otherwise
        // Rfb1 and Rfb2 keep their values.
        boolean hasFb = this.hasFeedbackSense() && this.outputVoltage > this.refVoltage;
        if(hasFb) {
            if(resArr == null) {
                // Without a series, Rfb2 is fixed at 10 kΩ and Rfb1 is solved from Vo = Vref(1 +
                // Rfb1/Rfb2). For 15 V and 2.5 V this gives 10 kΩ·(6 - 1) = 50 kΩ.
                this.rfb2Calc = 10000.0;
                this.rfb1Calc = 10000.0 * (this.outputVoltage / this.refVoltage - 1.0);
                this.rfb1Input = this.rfb1Calc;
                this.rfb2Input = this.rfb2Calc;
            }
            else {
                // With a series, the first RatioPoint from findClosestValues for ratio Vo/Vref - 1
                // with a 10 kΩ base supplies three values: Rfb2 from base, the exact Rfb1 from
                // required and the rounded Rfb1 from actual.
                List list = findClosestValues(this.outputVoltage / this.refVoltage - 1.0, 10000.0, resArr);
                RatioPoint point = (RatioPoint)list.get(0);
                this.rfb2Calc = point.base;
                this.rfb2Input = this.rfb2Calc;
                this.rfb1Input = point.required;
                this.rfb1Calc = point.actual;
            }
        }

        if(this.isPhaseDisabled()) {
            // Picks fp0 so that |H| at the boost frequency equals gainBoost. It solves |H(fb)| =
            // (fp0/fb)·sqrt(1+(fb/fz)²)/sqrt(1+(fb/fp)²) for fp0. Example: fb 1 kHz, fz 100 Hz, fp
            // 10 kHz and gain 10 give 1000·10050·100·10/(10000·1005) = 1000 Hz.
            double pole0Target = this.boostFreq * Math.sqrt(this.pole1Freq * this.pole1Freq + this.boostFreq * this.boostFreq) * this.zero1Freq * this.gainBoost / (this.pole1Freq * Math.sqrt(this.zero1Freq * this.zero1Freq + this.boostFreq * this.boostFreq));
            // Rd is chosen so that ctr*Rp/Rd equals gainBoost, so ctr 0.3, Rp 10 kΩ and gain 10
            // give 300 Ω. Rd is rounded before deriveFromTargets, so the capacitors and Rz are
            // computed around the rounded part.
            this.rdInput = this.ctr * this.rpCalc / this.gainBoost;
            this.rdCalc = ESeries.roundToSeries(this.rdInput, resArr);
            this.deriveFromTargets(pole0Target, this.pole1Freq, this.zero1Freq);
            // deriveFromTargets leaves the Calc values unrounded, so these three are rounded here.
            this.czCalc = ESeries.roundToSeries(this.czInput, capArr);
            this.cpCalc = ESeries.roundToSeries(this.cpInput, capArr);
            this.rzCalc = ESeries.roundToSeries(this.rzInput, resArr);
        }
        else {
            // Uses the factor k = tan(45° + P/2) to place the zero at fb/k and the pole at fb*k,
            // centred geometrically on the boost frequency. Example: P 50° gives tan 70° ≈ 2.75,
            // so with fb 1 kHz the zero is near 364 Hz and the pole near 2.75 kHz.
            double omega = 6.283185307179586 * this.boostFreq;
            double tan = Math.tan(Math.toRadians(45.0 + this.phaseBoost * 0.5));
            this.rdInput = this.ctr * this.rpCalc / this.gainBoost;
            this.rdCalc = ESeries.roundToSeries(this.rdInput, resArr);
            // Makes the plateau gain between zero and pole, (ctr*Rp/Rd)·(Rz/Rfb1), equal gainBoost
            // using the rounded Rd, so Rz absorbs the rounding of Rd. Before any rounding, Rz
            // equals Rfb1.
            this.rzInput = this.rfb1Calc * this.gainBoost * this.rdCalc / (this.ctr * this.rpCalc);
            this.rzCalc = ESeries.roundToSeries(this.rzInput, resArr);
            // Cz = k/(ωRz) puts the zero at fb/k and Cp = 1/(ωkRp) puts the pole at fb*k. Cz uses
            // the rounded Rz, so the zero follows the part that is actually used.
            this.czInput = tan / (omega * this.rzCalc);
            this.cpInput = 1.0 / (omega * tan * this.rpCalc);
            this.cpCalc = ESeries.roundToSeries(this.cpInput, capArr);
            this.czCalc = ESeries.roundToSeries(this.czInput, capArr);
        }
    }

    // Sets one component and recalculates the dependent ones to keep the design targets.
    @Override
    public final void applyParameter(String param, double val, double[] resArr, double[] capArr) throws CircuitException {
        // Rejects zero or negative values before any field changes. The new value is stored
        // unrounded in both Input and Calc, then the dependent parts are recomputed in an order
        // where each formula reads the Calc values already updated. Names without a case, U1
        // included, change nothing.
        if(val <= 0.0) {
            throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", param, Units.formatGeneral(val)));
        }
        else {
            if(this.isPhaseDisabled()) {
                // target (fp0 for the gain at the boost frequency) and ratio Rd/(ctr*Rp) are taken
                // from the state before the change, so each case keeps the earlier gain design.
                double target = this.boostFreq * Math.sqrt(this.pole1Freq * this.pole1Freq + this.boostFreq * this.boostFreq) * this.zero1Freq * this.gainBoost / (this.pole1Freq * Math.sqrt(this.zero1Freq * this.zero1Freq + this.boostFreq * this.boostFreq));
                double ratio = this.rdCalc / (this.ctr * this.rpCalc);
                switch(param.hashCode()) {
                    case 2189:
                        if(param.equals("Cp")) {
                            this.cpInput = val;
                            this.cpCalc = val;
                            // Rp follows Cp so that 1/(2π*Rp*Cp) stays at P1. Rd then scales with
                            // Rp, so Rd/(ctr*Rp) keeps the old ratio.
                            this.rpInput = 1.0 / (6.283185307179586 * this.pole1Freq * this.cpCalc);
                            this.rpCalc = ESeries.roundToSeries(this.rpInput, resArr);
                            this.rdInput = ratio * this.ctr * this.rpCalc;
                            this.rdCalc = ESeries.roundToSeries(this.rdInput, resArr);
                        }
                        break;
                    case 2199:
                        if(param.equals("Cz")) {
                            this.czInput = val;
                            this.czCalc = val;
                            // Rfb1 is solved from fp0 = 1/(2π*Rfb1*Cz*ratio) to hold the
                            // crossover. Rfb2 then follows to keep Vo, and Rz follows to keep the
                            // zero at Z1.
                            this.rfb1Input = 1.0 / (target * 6.283185307179586 * this.czCalc * ratio);
                            this.rfb1Calc = ESeries.roundToSeries(this.rfb1Input, resArr);
                            if(this.hasFeedbackSense() && this.outputVoltage > this.refVoltage) {
                                this.rfb2Input = this.rfb1Calc / (this.outputVoltage / this.refVoltage - 1.0);
                                this.rfb2Calc = ESeries.roundToSeries(this.rfb2Input, resArr);
                            }
                            this.rzInput = ratio * (target * this.rfb1Calc) / this.zero1Freq;
                            this.rzCalc = ESeries.roundToSeries(this.rzInput, resArr);
                        }
                        break;
                    case 2642:
                        if(param.equals("Rd")) {
                            this.rdInput = val;
                            this.rdCalc = val;
                            // deriveFromTargets recomputes its own ratio from the new Rd, unlike
                            // the local ratio above; Rz, Cz and Cp are then rounded.
                            this.deriveFromTargets(target, this.pole1Freq, this.zero1Freq);
                            this.rzCalc = ESeries.roundToSeries(this.rzInput, resArr);
                            this.czCalc = ESeries.roundToSeries(this.czInput, capArr);
                            this.cpCalc = ESeries.roundToSeries(this.cpInput, capArr);
                        }
                        break;
                    case 2654:
                        if(param.equals("Rp")) {
                            this.rpInput = val;
                            this.rpCalc = val;
                            // As for Rd, the new Rp enters both the ratio and the Cp formula
                            // inside deriveFromTargets.
                            this.deriveFromTargets(target, this.pole1Freq, this.zero1Freq);
                            this.rzCalc = ESeries.roundToSeries(this.rzInput, resArr);
                            this.czCalc = ESeries.roundToSeries(this.czInput, capArr);
                            this.cpCalc = ESeries.roundToSeries(this.cpInput, capArr);
                        }
                        break;
                    case 2664:
                        if(param.equals("Rz")) {
                            this.rzInput = val;
                            this.rzCalc = val;
                            // Inverts Rz = ratio*fp0*Rfb1/fz to find the Rfb1 that keeps the zero,
                            // then restores the divider through Rfb2 and fp0 through Cz.
                            this.rfb1Input = this.rzInput * this.zero1Freq / (ratio * target);
                            this.rfb1Calc = ESeries.roundToSeries(this.rfb1Input, resArr);
                            if(this.hasFeedbackSense() && this.outputVoltage > this.refVoltage) {
                                this.rfb2Input = this.rfb1Calc / (this.outputVoltage / this.refVoltage - 1.0);
                                this.rfb2Calc = ESeries.roundToSeries(this.rfb2Input, resArr);
                            }
                            this.czInput = 1.0 / (target * 6.283185307179586 * this.rfb1Calc * ratio);
                            this.czCalc = ESeries.roundToSeries(this.czInput, capArr);
                        }
                        break;
                    case 2543971:
                        if(param.equals("Rfb1")) {
                            this.rfb1Input = val;
                            this.rfb1Calc = val;
                            // With Rfb1 fixed, Cz and Rz are solved for fp0 and the zero; Rfb2
                            // changes only when a divider can be sized.
                            this.czInput = 1.0 / (target * 6.283185307179586 * this.rfb1Calc * ratio);
                            this.czCalc = ESeries.roundToSeries(this.czInput, capArr);
                            this.rzInput = ratio * (target * this.rfb1Calc) / this.zero1Freq;
                            this.rzCalc = ESeries.roundToSeries(this.rzInput, resArr);
                            if(this.hasFeedbackSense() && this.outputVoltage > this.refVoltage) {
                                this.rfb2Input = this.rfb1Calc / (this.outputVoltage / this.refVoltage - 1.0);
                                this.rfb2Calc = ESeries.roundToSeries(this.rfb2Input, resArr);
                            }
                        }
                        break;
                    case 2543972:
                        if(param.equals("Rfb2")) {
                            this.rfb2Input = val;
                            this.rfb2Calc = val;
                            // Without a usable Vo/Vref pair, only Rfb2 is stored and no other part
                            // moves.
                            if(this.hasFeedbackSense() && this.outputVoltage > this.refVoltage) {
                                this.rfb1Input = this.rfb2Calc * (this.outputVoltage / this.refVoltage - 1.0);
                                this.rfb1Calc = ESeries.roundToSeries(this.rfb1Input, resArr);
                                this.czInput = 1.0 / (target * 6.283185307179586 * this.rfb1Calc * ratio);
                                this.czCalc = ESeries.roundToSeries(this.czInput, capArr);
                                this.rzInput = ratio * (target * this.rfb1Calc) / this.zero1Freq;
                                this.rzCalc = ESeries.roundToSeries(this.rzInput, resArr);
                            }
                        }
                }
            }
            else {
                // ω and k come from the stored targets, and each case below holds the zero at
                // fb/k, the pole at fb*k and the plateau gain at gainBoost.
                double omega = 6.283185307179586 * this.boostFreq;
                double tan = Math.tan(Math.toRadians(45.0 + this.phaseBoost * 0.5));
                switch(param.hashCode()) {
                    case 2189:
                        if(param.equals("Cp")) {
                            this.cpInput = val;
                            this.cpCalc = val;
                            // Rp is solved again so the pole stays at fb*k with the new Cp. Rz
                            // then restores the plateau gain and Cz the zero.
                            this.rpInput = 1.0 / (omega * tan * this.cpCalc);
                            this.rpCalc = ESeries.roundToSeries(this.rpInput, resArr);
                            this.rzInput = this.rfb1Calc * this.gainBoost * this.rdCalc / (this.ctr * this.rpCalc);
                            this.rzCalc = ESeries.roundToSeries(this.rzInput, resArr);
                            this.czInput = tan / (omega * this.rzCalc);
                            this.czCalc = ESeries.roundToSeries(this.czInput, capArr);
                        }
                        break;
                    case 2199:
                        if(param.equals("Cz")) {
                            this.czInput = val;
                            this.czCalc = val;
                            // Rz keeps the zero for the new Cz. Rfb1 then inverts the plateau
                            // formula so that ctr*Rp*Rz/(Rd*Rfb1) stays at gainBoost, and Rfb2
                            // follows Rfb1.
                            this.rzInput = tan / (omega * this.czInput);
                            this.rzCalc = ESeries.roundToSeries(this.rzInput, resArr);
                            this.rfb1Input = this.rzCalc * this.ctr * this.rpCalc / (this.gainBoost * this.rdCalc);
                            this.rfb1Calc = ESeries.roundToSeries(this.rfb1Input, resArr);
                            if(this.hasFeedbackSense() && this.outputVoltage > this.refVoltage) {
                                this.rfb2Input = this.rfb1Calc / (this.outputVoltage / this.refVoltage - 1.0);
                                this.rfb2Calc = ESeries.roundToSeries(this.rfb2Input, resArr);
                            }
                        }
                        break;
                    case 2642:
                        if(param.equals("Rd")) {
                            this.rdInput = val;
                            this.rdCalc = val;
                            // A new Rd changes the mid-band gain, which Rz offsets before Cz
                            // places the zero again.
                            this.rzInput = this.rfb1Calc * this.gainBoost * this.rdCalc / (this.ctr * this.rpCalc);
                            this.rzCalc = ESeries.roundToSeries(this.rzInput, resArr);
                            this.czInput = tan / (omega * this.rzCalc);
                            this.czCalc = ESeries.roundToSeries(this.czInput, capArr);
                        }
                        break;
                    case 2654:
                        if(param.equals("Rp")) {
                            this.rpInput = val;
                            this.rpCalc = val;
                            // Cp keeps the pole at fb*k for the new Rp; Rz and Cz then follow as
                            // in the Rd case.
                            this.cpInput = 1.0 / (omega * tan * this.rpCalc);
                            this.cpCalc = ESeries.roundToSeries(this.cpInput, capArr);
                            this.rzInput = this.rfb1Calc * this.gainBoost * this.rdCalc / (this.ctr * this.rpCalc);
                            this.rzCalc = ESeries.roundToSeries(this.rzInput, resArr);
                            this.czInput = tan / (omega * this.rzCalc);
                            this.czCalc = ESeries.roundToSeries(this.czInput, capArr);
                        }
                        break;
                    case 2664:
                        if(param.equals("Rz")) {
                            this.rzInput = val;
                            this.rzCalc = val;
                            // Cz keeps the zero for the new Rz, and Rfb1 keeps the plateau gain,
                            // using the same inversion as the Cz case.
                            this.czInput = tan / (omega * this.rzCalc);
                            this.czCalc = ESeries.roundToSeries(this.czInput, capArr);
                            this.rfb1Input = this.rzCalc * this.ctr * this.rpCalc / (this.gainBoost * this.rdCalc);
                            this.rfb1Calc = ESeries.roundToSeries(this.rfb1Input, resArr);
                            if(this.hasFeedbackSense() && this.outputVoltage > this.refVoltage) {
                                this.rfb2Input = this.rfb1Calc / (this.outputVoltage / this.refVoltage - 1.0);
                                this.rfb2Calc = ESeries.roundToSeries(this.rfb2Input, resArr);
                            }
                        }
                        break;
                    case 2543971:
                        if(param.equals("Rfb1")) {
                            this.rfb1Input = val;
                            this.rfb1Calc = val;
                            // Rz restores the plateau gain for the new Rfb1 before Cz places the
                            // zero.
                            this.rzInput = this.rfb1Calc * this.gainBoost * this.rdCalc / (this.ctr * this.rpCalc);
                            this.rzCalc = ESeries.roundToSeries(this.rzInput, resArr);
                            this.czInput = tan / (omega * this.rzCalc);
                            this.czCalc = ESeries.roundToSeries(this.czInput, capArr);
                            if(this.hasFeedbackSense() && this.outputVoltage > this.refVoltage) {
                                this.rfb2Input = this.rfb1Calc / (this.outputVoltage / this.refVoltage - 1.0);
                                this.rfb2Calc = ESeries.roundToSeries(this.rfb2Input, resArr);
                            }
                        }
                        break;
                    case 2543972:
                        if(param.equals("Rfb2")) {
                            this.rfb2Input = val;
                            this.rfb2Calc = val;
                            if(this.hasFeedbackSense() && this.outputVoltage > this.refVoltage) {
                                // Rfb1 comes from the divider here, so the output voltage drives
                                // the rest of the chain.
                                this.rfb1Input = this.rfb2Calc * (this.outputVoltage / this.refVoltage - 1.0);
                                this.rfb1Calc = ESeries.roundToSeries(this.rfb1Input, resArr);
                                this.rzInput = this.rfb1Calc * this.gainBoost * this.rdCalc / (this.ctr * this.rpCalc);
                                this.rzCalc = ESeries.roundToSeries(this.rzInput, resArr);
                                this.czInput = tan / (omega * this.rzCalc);
                                this.czCalc = ESeries.roundToSeries(this.czInput, capArr);
                            }
                        }
                }
            }
        }
    }

    @Override
    public final void setParameter(String name, double value) throws CircuitException
    {
        // Stores a part value directly without deriving the others. fp0, fp1 and fz1 are the
        // exception: they redesign Cz, Cp and Rz through deriveFromTargets. Values arrive
        // unrounded in both Input and Calc.
        if(value <= 0.0) {
            throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name, Units.formatGeneral(value)));
        }
        else {
            String key;
            switch((key = name).hashCode())
            {
                case 2189:
                    if(key.equals("Cp")) {
                        this.cpInput = value;
                        this.cpCalc = value;
                    }
                    break;
                case 2199:
                    if(key.equals("Cz")) {
                        this.czInput = value;
                        this.czCalc = value;
                    }
                    break;
                case 2642:
                    if(key.equals("Rd")) {
                        this.rdInput = value;
                        this.rdCalc = value;
                    }
                    break;
                case 2654:
                    if(key.equals("Rp")) {
                        this.rpInput = value;
                        this.rpCalc = value;
                    }
                    break;
                case 2664:
                    if(key.equals("Rz")) {
                        this.rzInput = value;
                        this.rzCalc = value;
                    }
                    break;
                case 2684:
                    if(key.equals("U1")) {
                        // The new CTR changes fp0 and the mid-band gain in every later
                        // calculation.
                        this.ctr = value;
                    }
                    break;
                case 2543971:
                    if(key.equals("Rfb1")) {
                        this.rfb1Input = value;
                        this.rfb1Calc = value;
                    }
                    break;
                case 2543972:
                    if(key.equals("Rfb2")) {
                        this.rfb2Input = value;
                        this.rfb2Calc = value;
                    }
                    break;
                case 101542:
                    if(key.equals("fp0")) {
                        // Java evaluates the two other frequencies before deriveFromTargets
                        // changes Cz, Cp and Rz, so they keep their current values.
                        this.deriveFromTargets(value, this.calcPole1Freq(), this.calcZero1Freq());
                    }
                    break;
                case 101543:
                    if(key.equals("fp1")) {
                        this.deriveFromTargets(this.calcPole0Freq(), value, this.calcZero1Freq());
                    }
                    break;
                case 101853:
                    if(key.equals("fz1")) {
                        this.deriveFromTargets(this.calcPole0Freq(), this.calcPole1Freq(), value);
                    }
            }
        }
    }

    @Override
    public final ArrayList getValueLabels()
    {
        // Builds the label texts for the Bode sketch from the rounded Calc values. Each Parameter
        // name matches a TextElement key in getPlotShapes.
        ArrayList labels = new ArrayList();
        double zero1 = this.calcZero1Freq();
        double pole1 = this.calcPole1Freq();
        labels.add(new Parameter(this, "zf1", -51, Units.formatFrequency(zero1)));
        labels.add(new Parameter(this, "pf1", -51, Units.formatFrequency(pole1)));
        // geometric mean of zero and pole: frequency of maximum phase boost
        double centerFreq = Math.sqrt(zero1 * pole1);
        labels.add(new Parameter(this, "cf", -51, TheApp.translateFormat("CtrCompSchFboost1", Units.formatFrequency(centerFreq))));
        labels.add(new Parameter(this, "pf0", -51, Units.formatFrequency(this.calcPole0Freq())));
        double[] freqs = new double[] { centerFreq };
        // The response at the centre frequency gives the gain label both as a ratio and in
        // decibels.
        Complex[] response = this.solve(freqs, new Complex[1]);
        double magnitude = response[0].magnitude();
        labels.add(new Parameter(this, "A", -51, TheApp.translateFormat("CtrCompSchA2", Units.formatGeneral(magnitude), Units.formatGeneral(Units.toDecibels(magnitude)))));
        // The negative K adds 180° and the j of the integrator in the denominator -90°. This
        // subtraction removes that net +90°, leaving the phase the zero and pole contribute.
        double phase = response[0].phase() - 90.0;
        labels.add(new Parameter(this, "P", -51, TheApp.translateFormat("CtrCompSchPhase1", Units.formatAngle(phase))));
        return labels;
    }

    @Override
    public final ArrayList getParameters()
    {
        // Lists the parts in display order with exact and rounded values, followed by the
        // optocoupler with its CTR and the shunt reference.
        ArrayList inputs = new ArrayList();
        inputs.add(new Parameter(this, "Rfb1", 1, this.rfb1Input, this.rfb1Calc));
        // Rfb2 starts at -1 and is listed only once it is positive.
        if(this.rfb2Calc > 0.0) {
            inputs.add(new Parameter(this, "Rfb2", 1, this.rfb2Input, this.rfb2Calc));
        }

        inputs.add(new Parameter(this, "Rz", 1, this.rzInput, this.rzCalc));
        inputs.add(new Parameter(this, "Rd", 1, this.rdInput, this.rdCalc));
        inputs.add(new Parameter(this, "Rp", 1, this.rpInput, this.rpCalc));
        inputs.add(new Parameter(this, "Cp", 4, this.cpInput, this.cpCalc));
        inputs.add(new Parameter(this, "Cz", 4, this.czInput, this.czCalc));
        inputs.add((new Parameter(this, "U1", 49, TheApp.translate("LblOpto"))).addExtra(TheApp.translate("ICCTR"), Units.formatGeneral(this.ctr)));
        inputs.add(new Parameter(this, "U2", 49, "TL431"));
        if(this.hasFeedbackSense()) {
            inputs.add(new Parameter(this, "Vref", -51, Units.formatVoltage(this.refVoltage)));
            if(this.outputVoltage > this.refVoltage) {
                // The output voltage shown is Vref(1 + Rfb1/Rfb2) from the rounded divider, so it
                // reflects the rounding; 2.5 V with 50 kΩ over 10 kΩ gives 15 V.
                inputs.add(new Parameter(this, "Vout", -51, Units.formatVoltage(this.refVoltage * (1.0 + this.rfb1Calc / this.rfb2Calc))));
            }
        }
        else {
            // Without usable voltages, the reference is labelled only by name.
            inputs.add(new Parameter(this, "Vref", -51, "Vref"));
        }

        return inputs;
    }

    @Override
    public final ArrayList getPlotShapes()
    {
        // Draws a fixed Bode sketch with an axis pair meeting at (475, 100). The gain trace falls,
        // levels off between the fz1 mark at x=575 and the fp1 mark at x=725, then falls again.
        // The phase trace rises across the same span.
        ArrayList shapes = new ArrayList();
        float[] axisX = new float[] { 475.0F, 475.0F, 875.0F };
        float[] axisY = new float[] { 275.0F, 100.0F, 100.0F };
        shapes.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, axisX, axisY).setArrows(2, 2));
        float[] gainX = new float[] { 475.0F, 575.0F, 725.0F, 825.0F };
        float[] gainY = new float[] { 250.0F, 200.0F, 200.0F, 150.0F };
        shapes.add(new Polyline(SchematicShape.ACCENT, gainX, gainY));
        float[] phaseX = new float[] { 475.0F, 550.0F, 600.0F, 700.0F, 750.0F, 825.0F };
        float[] phaseY = new float[] { 125.0F, 125.0F, 175.0F, 175.0F, 125.0F, 125.0F };
        shapes.add(new Polyline(SchematicShape.ACCENT, phaseX, phaseY));
        // This guide continues the first gain slope down to the axis at x=775, where the fp0
        // marker sits. The vertical guides that follow mark the zero and the pole.
        float[] guideX = new float[] { 575.0F, 775.0F };
        float[] guideY = new float[] { 200.0F, 100.0F };
        shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1F, guideX, guideY));
        shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1F, new float[] { 575.0F, 575.0F }, new float[] { 100.0F, 200.0F }));
        shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1F, new float[] { 725.0F, 725.0F }, new float[] { 100.0F, 200.0F }));
        shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1F, new float[] { 625.0F, 675.0F }, new float[] { 125.0F, 125.0F }));
        // Double arrows at x=650 span the gain plateau height and the phase bump.
        shapes.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1F, new float[] { 650.0F, 650.0F }, new float[] { 100.0F, 200.0F }).setArrows(2, 2));
        shapes.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1F, new float[] { 650.0F, 650.0F }, new float[] { 125.0F, 175.0F }).setArrows(2, 2));
        shapes.add(new CompositeElement(575.0F, 105.0F, "fz1", ">fz1", 2));
        shapes.add(new CompositeElement(725.0F, 105.0F, "fp1", ">fp1", 2));
        shapes.add(new CompositeElement(775.0F, 105.0F, "fp0", ">fp0", 2));
        // Text elements are keyed by the Parameter names that getValueLabels produces.
        shapes.add(new TextElement("pf0", 775.0F, 135.0F));
        shapes.add(new TextElement("cf", 575.0F, 210.0F, (byte)0));
        shapes.add(new TextElement("zf1", 575.0F, 75.0F));
        shapes.add(new TextElement("pf1", 725.0F, 75.0F));
        shapes.add(new TextElement("A", 675.0F, 50.0F));
        shapes.add(new TextElement("P", 675.0F, 25.0F));
        return shapes;
    }

    @Override
    public final ArrayList getSchematicShapes()
    {
        // Lays out the schematic in fixed coordinates. The named components carry the same names
        // as getParameters; wires, junction dots and net labels follow.
        ArrayList elements = new ArrayList();
        elements.add(new CompositeElement(225.0F, 125.0F, SchematicShape.OPTOCOUPLER, "U1", 40.0F, 35.0F, 100.0F, -165.0F, new ChildSpec[] { new ChildSpec(TheApp.translate("ICCTR"), 40.0F, -65.0F, 2) }));
        elements.add(new CompositeElement(225.0F, -25.0F, SchematicShape.DIODE_MODULE, "U2", 30.0F, 0.0F, "TL431", 30.0F, -20.0F));
        elements.add(new CompositeElement(25.0F, 250.0F, SchematicShape.RESISTOR_ALT, "Rfb1", 20.0F, -20.0F, 20.0F, -40.0F));
        elements.add(new CompositeElement(25.0F, 0.0F, SchematicShape.RESISTOR_ALT, "Rfb2", 20.0F, -50.0F, 20.0F, -70.0F));
        // This resistor has an empty name, so no parameter of this class matches it.
        elements.add(new CompositeElement(125.0F, 225.0F, SchematicShape.RESISTOR_ALT, "", 20.0F, -20.0F, 20.0F, -40.0F));
        elements.add(new CompositeElement(125.0F, 125.0F, SchematicShape.RESISTOR_ALT, "Rz", -50.0F, -20.0F, -20.0F, -40.0F, 1));
        elements.add(new CompositeElement(225.0F, 250.0F, SchematicShape.RESISTOR_ALT, "Rd", 20.0F, -20.0F, 20.0F, -40.0F));
        elements.add(new CompositeElement(325.0F, 250.0F, SchematicShape.RESISTOR_ALT, "Rp", 20.0F, -20.0F, 20.0F, -40.0F));
        elements.add(new CompositeElement(125.0F, 25.0F, SchematicShape.CAPACITOR_ALT, "Cz", 5.0F, -40.0F, -20.0F, -75.0F));
        elements.add(new CompositeElement(375.0F, 75.0F, SchematicShape.CAPACITOR_ALT, "Cp", 5.0F, 0.0F, 5.0F, -40.0F));
        elements.add(new CompositeElement(25.0F, 275.0F, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vout", 10.0F, 0.0F));
        elements.add(new CompositeElement(225.0F, 275.0F, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vled", 0.0F, 0.0F));
        elements.add(new CompositeElement(325.0F, 275.0F, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vcc", 0.0F, 0.0F));
        elements.add(new CompositeElement(25.0F, -75.0F, SchematicShape.EARTH));
        elements.add(new CompositeElement(225.0F, -75.0F, SchematicShape.EARTH));
        elements.add(new CompositeElement(325.0F, 25.0F, SchematicShape.GROUND));
        elements.add(new CompositeElement(375.0F, 25.0F, SchematicShape.GROUND));
        // Wires connect the parts, and each Dot below marks a point where wires join.
        elements.add(new Polyline(new float[] { 25.0F, 25.0F, 75.0F, 75.0F, 175.0F }, new float[] { 175.0F, 25.0F, 25.0F, -25.0F, -25.0F }));
        elements.add(new Polyline(new float[] { 125.0F, 175.0F, 175.0F, 225.0F }, new float[] { 150.0F, 150.0F, 25.0F, 25.0F }));
        elements.add(new Polyline(new float[] { 125.0F, 125.0F, 225.0F }, new float[] { 250.0F, 275.0F, 275.0F }));
        elements.add(new Polyline(new float[] { 325.0F, 450.0F }, new float[] { 175.0F, 175.0F }));
        elements.add(new Polyline(new float[] { 375.0F, 375.0F }, new float[] { 100.0F, 175.0F }));
        elements.add(new Dot(25.0F, 25.0F));
        elements.add(new Dot(125.0F, -25.0F));
        elements.add(new Dot(125.0F, 150.0F));
        elements.add(new Dot(225.0F, 25.0F));
        elements.add(new Dot(225.0F, 275.0F));
        elements.add(new Dot(325.0F, 175.0F));
        elements.add(new Dot(375.0F, 175.0F));
        // Vref labels the divider tap, and Verr labels the output wire at the right.
        elements.add(new TextElement("Vref", 35.0F, 35.0F, (byte)0));
        elements.add(new TextElement(400.0F, 185.0F, "Verr"));
        return elements;
    }
}
