/*
 * Sizes and draws an active-clamp forward converter. calculate() reads the entered input range,
 * output voltage and current, switching frequency and percentage limits. computeParts() then sets
 * the maximum turns ratio and the minimum magnetizing and output inductances, and recalculate()
 * evaluates both ends of the input range, keeps the worst cases in the max* fields and sizes the
 * clamp, input and output capacitors. applyParameter() overrides single values within limits and
 * re-runs the affected part of that chain, while getParameters(), getParameter(),
 * getSchematicShapes() and the pole, zero and solve methods read the stored state. Inherited
 * fields carry these values: capacitance is the switching frequency in hertz, frequency the output
 * capacitance, loadResistance the output voltage, secondaryInductance the output current, and
 * inputVoltage and outputVoltage the low and high input voltages.
 */
package converter;

import gui.TheApp;
import core.CircuitException;
import core.Complex;
import core.Parameter;
import core.PropertyItem;
import core.Units;
import core.ValueMap;
import drawing.ChildSpec;
import drawing.CompositeElement;
import drawing.Dot;
import drawing.Polyline;
import drawing.SchematicShape;
import drawing.TextElement;

import java.util.ArrayList;

/**
 * turnRatio and the switching frequency start at zero, so every sizing and reporting formula
 * yields infinities or NaN until calculate() and then computeParts() have run.
 */
final class ForwardActiveClampSchematic extends PwmConverterModel {
    /**
     * Only HiSide uses dcmVoltageWithRipple(), adds the input voltage to the switch stress and
     * gets the high-side drawing; LowSide uses dcmVoltageNoRipple() and the low-side drawing.
     */
    private ForwardSide topology = ForwardSide.LowSide;

    /**
     * Entered percentages stored as fractions by calculate(): allowed magnetizing ripple, output
     * inductor ripple and maximum duty cycle, so 60 % becomes 0.6.
     */
    private double imagRipplePct = 0d;
    private double dImaxPct = 0d;
    private double dcMaxPct = 0d;

    /**
     * Diode drop in volts, shared by D1 and D2, so editing either one changes this single value.
     */
    private double forwardVoltage = 0.5d;

    /**
     * Allowed ripple voltages; calculate() starts them at 1 % of the lower input and of the output
     * voltage, and the Ri and Ro edits replace them.
     */
    private double inputRippleVoltage = 0d;
    private double outputRippleVoltage = 0d;

    /**
     * maxTurnRatio gives the entered maximum duty at the lowest input; turnRatio is the chosen
     * value, kept between half of maxTurnRatio and maxTurnRatio itself.
     */
    private double maxTurnRatio = 0d;
    private double turnRatio = 0d;

    /**
     * Magnetizing inductance (primaryInductance3) and output inductance, each with a lower bound
     * that follows the turns ratio and the ripple percentages.
     */
    private double minPrimaryInductance = 0d;
    private double primaryInductance3 = 0d;
    private double minFilterInductance = 0d;

    private double filterInductance = 0d;
    private double minClampCapacitance = 0d;
    private double clampCapacitance = 0d;

    /**
     * Worst-case results gathered by computeStressAt() over both input extremes; recalculate()
     * zeroes them first so Math.max only compares values from the current run.
     */
    private double peakClampCurrentMax = 0d;
    private double maxClampStressRms = 0d;

    private double maxTransformerRms = 0d;
    private double maxFilterRms = 0d;

    /**
     * These four hold output inductor ripple in amperes and percent: the AcPeak/Avg pair from the
     * latest computeStressAt() call (the low input), the Current/CurrentPeak pair copied from the
     * high-input call.
     */
    private double inputRippleAcPeak = 0d;
    private double inputRippleAvg = 0d;

    private double inputRippleCurrent = 0d;
    private double inputRippleCurrentPeak = 0d;

    private double maxPrimaryRms = 0d;
    private double maxPrimaryPeak = 0d;
    private double maxPrimaryRippleRms = 0d;
    private double maxVoltageStress = 0d;

    private double maxDiodeAvg = 0d;
    private double maxDiodeRms = 0d;
    private double maxDiodePeak = 0d;

    private double maxSecondaryAvg = 0d;
    private double maxSecondaryRms = 0d;
    private double maxSecondaryPeak = 0d;

    private double maxDiodePower = 0d;
    private double maxSecondaryPower = 0d;

    private double maxSwitchRms = 0d;
    private double maxSwitchPeak = 0d;
    private double maxSwitchRippleRms = 0d;

    /**
     * Highest clamp capacitor voltage over both inputs, set by recalculate() according to the
     * topology.
     */
    private double clampVoltageMax = 0d;

    /**
     * Worst-case rms ripple currents of the input and output capacitors.
     */
    private double maxInputCapRipple = 0d;
    private double maxOutputCapRipple = 0d;

    /**
     * inputPowerMax holds the power at the low input and inputPowerMin the power at the high
     * input; with the defaults both come out at 38 W.
     */
    private double inputPowerMax = 0d;
    private double inputPowerMin = 0d;

    /**
     * Registers every input with its default text and allowed range; calculate() reads them back
     * under the same keys. Fsw is entered in kHz, and DC, dImag and dImax are entered in percent.
     */
    ForwardActiveClampSchematic() {
        super(Topology.ForwardActiveClampBasic);

        ValueMap values = getState();
        values.put("Vinmin", new PropertyItem("PwrInVinMin", "36", 0.1, 800d));
        values.put("Vinmax", new PropertyItem("PwrInVinMax", "72", 0.1, 800d));
        values.put("Vout", new PropertyItem("PwrInVout", "3.3", 0.1, 800d));
        values.put("Iout", new PropertyItem("PwrInIout", "10", 1.0E-03, 500d));
        values.put("Fsw", new PropertyItem("PwrConvInFswK", "250", 10d, 10000d));
        values.put("DC", new PropertyItem("PwrConvInDCmax", "60", 1d, 75d));
        values.put("dImag", new PropertyItem("PwrConvInImag", "5", 0.01, 50d));
        values.put("dImax", new PropertyItem("PwrConvInDImax1", "20", 1d, 200d));

        values.put("ACT", new PropertyItem("PwrConvInForwardACTopology", ForwardSide.LowSide, ForwardSide.values()));
    }

    /**
     * Duty cycle from the forward-converter volt-second balance D = n·(Vout + Vf)/Vin. With the
     * defaults and n = 0.6·36/3.8 ≈ 5.684, D is 0.60 at 36 V and 0.30 at 72 V, so the entered
     * maximum is met exactly at the low input.
     */
    private double dutyCycle(double vIn) {
        return turnRatio * (loadResistance + forwardVoltage) / vIn;
    }

    /**
     * HiSide clamp voltage: a base of Vin·D/(1−D) plus a correction term; at 36 V and D = 0.6 the
     * base is 54 V. The Fsw² comes from capacitance·capacitance, and clampCapacitance must already
     * be set or the term divides by zero.
     */
    private double dcmVoltageWithRipple(double vIn) {
        //  Vc + Vc*(1-D)^2/(8*Cclp*Lm*Fsw^2), with Vc = Vin*D/(1-D)

        double d = dutyCycle(vIn);
        double v = vIn*d/(1d-d);

        // When Cclp sits at the minimum recalculate() picks for the high input, this term at that
        // input is the base times 4π²/80, about 0.49.
        double i = v*(1-d)*(1-d)/(8*clampCapacitance*primaryInductance3*capacitance*capacitance);
        return v + i;
    }

    /**
     * LowSide clamp voltage: a base of Vin/(1−D) plus the same correction term as the HiSide
     * version; at 36 V with D = 0.6 the base is 90 V.
     */
    private double dcmVoltageNoRipple(double vIn) {
        double d = dutyCycle(vIn);
        double v = vIn / (1d-d);

        double i = v*(1-d)*(1-d)/(8*clampCapacitance*primaryInductance3*capacitance*capacitance);
        return v + i;
    }

    /**
     * Resonance of the magnetizing inductance with the clamp capacitor, scaled by the off fraction
     * 1−D. With Cclp at its computed minimum this equals Fsw/√10 at the high input, about 79 kHz
     * for 250 kHz.
     */
    private double clampFrequency(double vIn) {
        //  (1-D)/(2*pi*sqrt(Lm*Cclp))

        double d = dutyCycle(vIn);
        return (1-d)/(2*Math.PI*Math.sqrt(primaryInductance3*clampCapacitance));
    }

    /**
     * Returns 1/(2π·Fsw·Cout), the output capacitor's reactance at the switching frequency, which
     * recalculate() and the Ro edit store as esr. With 250 kHz and 30.3 µF this is about 21 mΩ.
     */
    private double outputFilterPole() {
        return 1d/(2*Math.PI*capacitance*frequency);
    }

    /**
     * Passes the switching frequency, output voltage and output inductance held in these fields to
     * the inherited applyParams().
     */
    @Override
    public final PwmSettings derive(PwmSettings inResp)
            throws CircuitException
    {
        return applyParams(inResp, capacitance, loadResistance, filterInductance);
    }

    /**
     * Names pair by index with getPoleFrequencies(): the first entry changes with enabled, the
     * second is always the clamp resonance.
     */
    @Override
    public final String[] getPoleNames() {
        if (enabled)
            return new String[] { "Fdp", "Fclp"};
        return new String[] { "Fp", "Fclp"};
    }

    /**
     * The clamp pole is always taken at the low input, where the duty is largest.
     */
    @Override
    public final double[] getPoleFrequencies() {
        double vIn = inputVoltage;
        double fClp = clampFrequency(vIn);

        // LC resonance of the output filter, 1/(2π√(L1·Cout)), because frequency holds Cout.
        if (enabled) {
            return new double[] {
                  1d / (2d * Math.PI * Math.sqrt(filterInductance * frequency)),
                  fClp
               };
        }

        // Built from the same constants as the non-enabled branch of solve(): numer and denom
        // equal its h and i, so the first pole is h/(2π·i), the corner of the first-order part h +
        // jω·i of that denominator.
        double lo = transconductance*turnRatio;
        double gain = slopeCompensation*loadResistance/(lo*filterInductance);
        double offset = (vIn/turnRatio - loadResistance - forwardVoltage)/(lo*filterInductance);
        double d = dutyCycle(vIn);
        double ratio = loadResistance/secondaryInductance;
        double poleTerm = 1d/(filterInductance*Math.PI*Math.PI*capacitance*capacitance);
        double coeff2 = ((1 - d)*gain/offset + 0.5d - d)/(capacitance*filterInductance);

        double numer = coeff2*ratio + 1d;
        double denom = frequency*ratio + poleTerm*ratio + coeff2*filterInductance;
        return new double[] {
                1d / (denom*2d*Math.PI/numer),
                fClp
           };
    }
    
    @Override
    public final String[] getZeroNames() {
        return new String[] {
            "Fz.esr",   //  freq for output zero due to ESRcout
        };
    }

    /**
     * ESR zero of the output capacitor, 1/(2π·Cout·ESR); while esr still holds the value from
     * outputFilterPole(), this equals the switching frequency exactly.
     */
    @Override
    public final double[] getZeroFrequencies() {
        return new double[] {
            1d / (2d*Math.PI*frequency*esr),  //  F(Z) = 1/(2*pi*R*C)
        };
    }

    /**
     * Fills gain in place for each frequency in hertz and returns the same array, so gain must be
     * at least as long as freq. Both branches put the output capacitor's ESR zero in the
     * numerator.
     */
    @Override
    public final Complex[] solve(double[] freq, Complex[] gain) {

        if (enabled) {
            double vIn = inputVoltage;

            // a is the ESR zero in rad/s and kDamp the DC gain Vin/(n·Vramp); c is L1/R with R =
            // Vout/Iout, and d is L1·Cout. The loop therefore evaluates k(1 + jω·Cout·ESR)/(1 −
            // ω²L1Cout + jωL1/R).
            double a = 1d/(frequency*esr);
            double kDamp = vIn/(turnRatio*rampVoltage);
            double c = filterInductance*secondaryInductance/loadResistance;
            double d = filterInductance*frequency;

            for (int i = 0, n = freq.length; i < n; i++) {
                double f = 2d*Math.PI*freq[i];          //  angular frequency
                Complex z1 = Complex.divide(new Complex(kDamp, kDamp*f/a), new Complex(1d - f*f*d, f*c));
    
                gain[i] = z1;
            }
            return gain;
        }
          
        // Precomputes the coefficients once; the loop evaluates g(1 + jω/d) over (h − ω²·j) +
        // j(ω·i − ω³·l), a third-order denominator in ω.
        double vIn = inputVoltage;

        double a = transconductance*turnRatio;
        double b = slopeCompensation*loadResistance/(a*filterInductance);
        double c = (vIn/turnRatio - loadResistance - forwardVoltage)/(a*filterInductance);
        double duty = dutyCycle(vIn);
        double d = 1d/(frequency*esr);
        double e = loadResistance/secondaryInductance;
        // f here is a constant built from L1 and the switching frequency (capacitance), not an
        // angular frequency; the loop uses fr for that.
        double f = 1d/(filterInductance*Math.PI*Math.PI*capacitance*capacitance);
        double k = ((1 - duty)*b/c + 0.5d - duty)/(capacitance*filterInductance);
        double g = a*e;
        double h = k*e + 1d;
        double i = frequency*e + f*e + k*filterInductance;
        double j = k*frequency*filterInductance*e + f*filterInductance;
        double l = f*frequency*filterInductance*e;

        for (int x = 0, n = freq.length; x < n; x++) {
            double fr = 2d*Math.PI*freq[x];          //  angular frequency
            double fr2 = fr*fr;
            Complex z1 = Complex.multiply(new Complex(g, 0d), new Complex(1d, fr/d));    //  ESR zero
            Complex z2 = new Complex(h - fr2*j, fr*i - fr*fr2*l);
            Complex z3 = Complex.divide(z1, z2);

            gain[x] = z3;
        }
        return gain;
    }

    /**
     * Returns the display data for one schematic label, or null for an unknown name. Inductors,
     * Cclp and TR report their bound and current value; Cin, Cout, ESRcout, D1, D2, Ri and Ro
     * report the same value twice.
     */
    @Override
    public final Parameter getParameter(String name, boolean reactive) {
        switch (name) {
            case "Cin":
                return new Parameter(this, name, 5, inputCapacitance, inputCapacitance);
            case "Cout":
                return new Parameter(this, name, 5, frequency, frequency);
            case "ESRcout":
                return new Parameter(this, name, 1, esr, esr);
            case "TR":
                return new Parameter(this, name, -42, maxTurnRatio, turnRatio);
            case "L1":
                return new Parameter(this, name, 9, minFilterInductance, filterInductance);
            case "T1":
                return new Parameter(this, name, 9, minPrimaryInductance, primaryInductance3);
            case "Cclp":
                return new Parameter(this, name, 5, minClampCapacitance, clampCapacitance);
            // Q1 shows the main switch's primary-side stresses; Q2 below shows the clamp switch,
            // whose currents come from the magnetizing current.
            case "Q1":
                return new Parameter(this, name, -50, "nFET")
                        .addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(maxVoltageStress)).
                                addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(maxPrimaryRms)).
                                addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(maxPrimaryPeak)).
                                addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(maxPrimaryRippleRms));
            case "Q2":
                return new Parameter(this, name, -50, "pFET")
                        .addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(maxVoltageStress)).
                                addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(maxSwitchRms)).
                                addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(maxSwitchPeak)).
                                addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(maxSwitchRippleRms));
            case "D1":
                return new Parameter(this, name, -12, forwardVoltage, forwardVoltage);
            case "D2":
                return new Parameter(this, name, -12, forwardVoltage, forwardVoltage);
            case "Ri":
                return new Parameter(this, name, -12, inputRippleVoltage, inputRippleVoltage);
            case "Ro":
                return new Parameter(this, name, -12, outputRippleVoltage, outputRippleVoltage);
        }
        return null;
    }

    /**
     * Only reads and normalises the inputs; computeParts() must follow before any result is valid.
     */
    @Override
    public final void calculate(ValueMap properties)
            throws CircuitException
    {
        topology = (ForwardSide) properties.getObject("ACT");

        inputVoltage = properties.getDouble("Vinmin");
        outputVoltage = properties.getDouble("Vinmax");
        loadResistance = properties.getDouble("Vout");
        secondaryInductance = properties.getDouble("Iout");
        imagRipplePct = properties.getDouble("dImag") / 100d;
        dImaxPct = properties.getDouble("dImax") / 100d;
        dcMaxPct = properties.getDouble("DC") / 100d;
        // Fsw arrives in kHz, so 250 becomes 250000 Hz.
        capacitance = properties.getDouble("Fsw") * 1000d;

        //  Default ripple voltages are 1% of the input and output voltages
        inputRippleVoltage = 0.01d*Math.min(inputVoltage, outputVoltage);
        outputRippleVoltage = 0.01d*loadResistance;

        // The ripple defaults above already use the smaller input; after this swap inputVoltage is
        // the low and outputVoltage the high input, which every later formula assumes.
        if (inputVoltage > outputVoltage) {
            double swap = inputVoltage;
            inputVoltage = outputVoltage;
            outputVoltage = swap;
        }
    }

    /**
     * Does nothing in this model; all values come from computeParts() and applyParameter().
     */
    @Override
    public final void updateValues(double[] freq, double[] omega) {
    }

    /**
     * Evaluates one operating point (input vTest, load iOut) and folds the results into the
     * worst-case fields. inputRippleAcPeak, inputRippleAvg and inputPowerMax are assigned rather
     * than maximised, so they keep only the last call's values, which recalculate() relies on.
     */
    private void computeStressAt(double vTest, double iOut) {
        //  Secondary voltage reduced by the diode drop
        double v2 = vTest/turnRatio - forwardVoltage;
        double vOutD = loadResistance + forwardVoltage;

        //  Continuous conduction when the filter ripple at the nominal duty stays within 2*Iout
        boolean continuous = (v2 - loadResistance)*vOutD/(capacitance*filterInductance*(v2 + forwardVoltage)) <= iOut + iOut;
        double tOn;
        double tReset;
        // Continuous mode: tOn = D/Fsw with D = (Vout+Vf)/(v2+Vf), and reset fills the rest of the
        // period, so tIdle is zero. Defaults at 72 V: v2 ≈ 12.17 V, tOn ≈ 1.2 µs and tReset ≈ 2.8
        // µs of the 4 µs period.
        if (continuous) {
            tOn = vOutD/(capacitance*(v2 + forwardVoltage));
            tReset = 1d/capacitance - tOn;
        } else {
            tOn = Math.sqrt((iOut + iOut)*filterInductance*(vOutD/(capacitance*(v2 - loadResistance)*(v2 + forwardVoltage))));
            tReset = tOn*(v2 + forwardVoltage)/vOutD - tOn;
        }
        double tIdle = 1d/capacitance - tOn - tReset;

        //  Magnetizing current swing and its share of the reflected load current
        double magRipple = vTest*tOn/primaryInductance3;
        double magPct = magRipple*100d/(vOutD*iOut/(vTest*tOn*capacitance));

        //  Output inductor ripple
        double ripple = (v2 - loadResistance)*tOn/filterInductance;
        // At 72 V: 8.87 V·1.2 µs/5.32 µH ≈ 2.0 A, or 20 % of 10 A (the entered dImax); at 36 V it
        // falls to about 1.14 A.
        double ripplePct = ripple*100d/iOut;

        double iPeak;
        double iValley;
        double primValley;
        // Continuous mode swings half the ripple around Iout, and the primary valley subtracts
        // half the magnetizing swing; in discontinuous mode the current starts from zero and the
        // primary valley is taken as zero.
        if (continuous) {
            iPeak = iOut + ripple*0.5d;
            iValley = iOut - ripple*0.5d;
            primValley = iValley/turnRatio - magRipple*0.5d;
        } else {
            iPeak = (v2 - loadResistance)*tOn/filterInductance;
            iValley = 0d;
            primValley = 0d;
        }
        // Example at 72 V: iPeak = 11 A, so primPeak ≈ 11/5.684 + 0.044 ≈ 1.98 A.
        double primPeak = iPeak/turnRatio + magRipple*0.5d;

        //  Primary switch currents
        double primAvg = tOn*0.5d*capacitance*(primValley + primPeak);
        double primRms = Math.sqrt(tOn*capacitance*computeSpread(primValley, primPeak));

        //  Clamp switch currents (magnetizing current during reset)
        double magMin = magRipple*-0.5d;
        double magMax = magRipple*0.5d;
        double magRms = magRipple*0.5d*Math.sqrt((tReset + tIdle)*capacitance/3d);
        double primTotalRms = Math.sqrt(primRms*primRms + magRms*magRms);

        //  Forward and freewheeling diode currents, output inductor rms
        double d1Avg = tOn*0.5d*capacitance*(iValley + iPeak);
        double d1Rms = Math.sqrt(tOn*capacitance*computeSpread(iValley, iPeak));
        double d2Avg = tReset*0.5d*capacitance*(iValley + iPeak);
        double d2Rms = Math.sqrt(tReset*capacitance*computeSpread(iValley, iPeak));
        double lRms = Math.sqrt((tOn + tReset)*capacitance*computeSpread(iValley, iPeak));

        //  Input and output capacitor ripple currents
        double cinRms = Math.sqrt(capacitance*(tOn*computeSpread(primAvg - primPeak, primAvg - primValley)
                + (tReset + tIdle)*primAvg*primAvg));
        // The input capacitor supplies the switch current minus its average during tOn and takes
        // the average otherwise; the output capacitor takes the inductor current minus Iout, which
        // is −Iout during tIdle.
        double outDev = iValley - iOut;
        double coutRms = Math.sqrt(capacitance*((tOn + tReset)*computeSpread(outDev, iPeak - iOut) + tIdle*outDev*outDev));

        //  Diode losses and input power
        double d1Loss = forwardVoltage*d1Avg;
        double d2Loss = forwardVoltage*d2Avg;
        // Input power counts only output power and diode conduction loss: with the defaults 33 W +
        // 0.5 V·(6 A + 4 A) = 38 W at 36 V, and also 38 W at 72 V, where the averages are 3 A and
        // 7 A.
        double pIn = loadResistance*iOut + d1Loss + d2Loss;

        //  Aggregate values used for determining component specs
        peakClampCurrentMax = Math.max(peakClampCurrentMax, magRipple);
        maxClampStressRms = Math.max(maxClampStressRms, magPct);

        maxTransformerRms = Math.max(maxTransformerRms, primTotalRms);
        maxFilterRms = Math.max(maxFilterRms, lRms);

        // Assigned rather than maximised: they record this call only, and recalculate() copies
        // them aside after the first call.
        inputRippleAcPeak = ripple;
        inputRippleAvg = ripplePct;

        maxPrimaryRms = Math.max(maxPrimaryRms, primRms);
        // Keeps the primary peak and its peak-to-peak swing from the same operating point; the
        // strict < means a tie keeps the first call's (high-input) swing.
        if (maxPrimaryPeak < primPeak) {
            maxPrimaryPeak = primPeak;
            maxPrimaryRippleRms = primPeak - primValley;
        }

        maxDiodeAvg = Math.max(maxDiodeAvg, d1Avg);
        maxDiodeRms = Math.max(maxDiodeRms, d1Rms);
        maxDiodePeak = Math.max(maxDiodePeak, iPeak);

        maxSecondaryAvg = Math.max(maxSecondaryAvg, d2Avg);
        maxSecondaryRms = Math.max(maxSecondaryRms, d2Rms);
        maxSecondaryPeak = Math.max(maxSecondaryPeak, iPeak);

        maxDiodePower = Math.max(maxDiodePower, d1Loss);
        maxSecondaryPower = Math.max(maxSecondaryPower, d2Loss);

        // Same pairing for the clamp switch: the swing stored belongs to the call with the larger
        // magnetizing rms.
        if (maxSwitchRms < magRms) {
            maxSwitchRms = magRms;
            maxSwitchRippleRms = magMax - magMin;
        }
        maxSwitchPeak = Math.max(maxSwitchPeak, magMax);

        maxInputCapRipple = Math.max(maxInputCapRipple, cinRms);
        maxOutputCapRipple = Math.max(maxOutputCapRipple, coutRms);

        inputPowerMax = pIn;
    }

    /**
     * Re-runs the worst-case evaluation for the current turns ratio, inductances and clamp
     * capacitance, then sizes the capacitors from the results. It must run whenever one of those
     * inputs changes, because the dcm, clamp and capacitor values all read the fields it sets.
     */
    private void recalculate() {
        //  Reset aggregate values used for determining component specs
        peakClampCurrentMax = 0d;
        maxClampStressRms = 0d;
        maxTransformerRms = 0d;
        maxFilterRms = 0d;
        inputRippleAcPeak = 0d;
        inputRippleAvg = 0d;
        inputRippleCurrent = 0d;
        inputRippleCurrentPeak = 0d;
        maxPrimaryRms = 0d;
        maxPrimaryPeak = 0d;
        maxPrimaryRippleRms = 0d;
        maxDiodeAvg = 0d;
        maxDiodeRms = 0d;
        maxDiodePeak = 0d;
        maxSecondaryAvg = 0d;
        maxSecondaryRms = 0d;
        maxSecondaryPeak = 0d;
        maxDiodePower = 0d;
        maxSecondaryPower = 0d;
        maxSwitchRms = 0d;
        maxSwitchPeak = 0d;
        maxSwitchRippleRms = 0d;
        maxInputCapRipple = 0d;
        maxOutputCapRipple = 0d;
        inputPowerMax = 0d;
        inputPowerMin = 0d;

        // High input first: its assigned ripple and power are copied aside before the low-input
        // call overwrites them. Its ripple (2.0 A, 20 % with defaults) is the larger one and later
        // sizes Cout.
        computeStressAt(outputVoltage, secondaryInductance);
        inputRippleCurrent = inputRippleAcPeak;
        inputRippleCurrentPeak = inputRippleAvg;
        inputPowerMin = inputPowerMax;

        computeStressAt(inputVoltage, secondaryInductance);

        double duty = dutyCycle(outputVoltage);

        double f = capacitance;
        // Uses the duty at the high input, where 1−D is largest. Defaults: 10·0.49/(4π²·(250
        // kHz)²·982 µH) ≈ 2.0 nF. Math.max keeps a larger user value, and computeParts() zeroes
        // Cclp first so a fresh design starts at this minimum.
        minClampCapacitance = 10d*(1-duty)*(1-duty)/(4*Math.PI*Math.PI*f*f*primaryInductance3);
        clampCapacitance = Math.max(clampCapacitance, minClampCapacitance);

        // LowSide stress is the larger clamp voltage plus Vf; HiSide adds each extreme's input
        // voltage to its clamp voltage before taking the maximum.
        switch (topology) {
            case LowSide: {
                double vClmA = dcmVoltageNoRipple(inputVoltage);
                double vClmB = dcmVoltageNoRipple(outputVoltage);
                clampVoltageMax = Math.max(vClmA, vClmB);
                maxVoltageStress = Math.max(vClmA, vClmB)+forwardVoltage;
                break;
            }
            case HiSide: {
                double vClmA = dcmVoltageWithRipple(inputVoltage);
                double vClmB = dcmVoltageWithRipple(outputVoltage);
                clampVoltageMax = Math.max(vClmA, vClmB);
                maxVoltageStress = Math.max(inputVoltage + vClmA, outputVoltage + vClmB)+forwardVoltage;
                break;
            }
            default:
                break;
        }

        // Input capacitor for the allowed input ripple: peak primary current over 2·Vripple·Fsw.
        // Defaults: 1.98 A/(2·0.36 V·250 kHz) ≈ 11 µF.
        inputCapacitance = maxPrimaryPeak/(2*inputRippleVoltage*capacitance);

        // Output capacitor (stored in frequency) from the high-input inductor ripple: 2.0 A/(8·250
        // kHz·0.033 V) ≈ 30 µF. esr then takes that capacitor's reactance at Fsw.
        frequency = inputRippleCurrent/(8*capacitance*outputRippleVoltage);
        esr = outputFilterPole();
    }

    /**
     * Starts a fresh design from the entered values; freq and omega are not read. Defaults: n =
     * 0.6·36/3.8 ≈ 5.684, Lm ≈ 3.8·32.3/(250 kHz·0.05·10 A) ≈ 982 µH, L1 ≈ 3.8·(72 − 21.6)/(250
     * kHz·0.2·10 A·72) ≈ 5.3 µH.
     */
    @Override
    public final void computeParts(double[] freq, double[] omega) {
        turnRatio = maxTurnRatio = dcMaxPct*inputVoltage/(loadResistance + forwardVoltage);
        // Magnetizing inductance whose ripple is dImag of the reflected current: Lm =
        // (Vout+Vf)·n²/(Fsw·dImag·Iout).
        primaryInductance3 = minPrimaryInductance = (loadResistance+forwardVoltage)*turnRatio*turnRatio/(capacitance*imagRipplePct*secondaryInductance);

        // Output inductance whose ripple at the high input is dImax of Iout: (Vout+Vf)(1 −
        // D)/(Fsw·dImax·Iout), with D = n(Vout+Vf)/Vinmax.
        filterInductance = minFilterInductance = (loadResistance+forwardVoltage)*(outputVoltage - turnRatio*(loadResistance+forwardVoltage))/(capacitance*dImaxPct*secondaryInductance*outputVoltage);
        clampCapacitance = 0d;          //  recalculate() sets it to its minimum

        recalculate();
    }

    /**
     * Validates and applies one user edit, and every value must be positive. Edits that change
     * currents re-run recalculate(); capacitor and ripple edits only recompute their partner
     * value. A name not listed passes the positivity check and changes nothing.
     */
    @Override
    public final void applyParameter(String name, double value, double[] freq, double[] omega)
            throws CircuitException
    {
        if (value <= 0d)
            throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name, Units.formatGeneral(value)));
        switch (name) {
            // Allowed from half the maximum up to the maximum, 2.842 to 5.684 with defaults, where
            // 2.842 gives D = 0.30 at 36 V. The minimum inductances follow the new ratio, and the
            // current values are raised to them if below, never lowered.
            case "TR": {
                if (value < 0.5 * maxTurnRatio)
                    throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatGeneral(0.5 * maxTurnRatio)));
                if (value > maxTurnRatio)
                    throw new CircuitException(TheApp.translateFormat("SchExMustNotGreaterThan1", Units.formatGeneral(maxTurnRatio)));

                turnRatio = value;
                minPrimaryInductance = (loadResistance+forwardVoltage)*turnRatio*turnRatio/(capacitance*imagRipplePct*secondaryInductance);
                minFilterInductance = (loadResistance+forwardVoltage)*(outputVoltage - turnRatio*(loadResistance+forwardVoltage))/(capacitance*dImaxPct*secondaryInductance*outputVoltage);
                primaryInductance3 = Math.max(primaryInductance3, minPrimaryInductance);
                filterInductance = Math.max(filterInductance, minFilterInductance);
                recalculate();
                break;
            }
            // Cin and Ri are two views of Cin = Ipeak/(2·Vripple·Fsw); editing one recomputes the
            // other without recalculate().
            case "Cin":
                inputCapacitance = value;                    //  Updates ripple voltage
                inputRippleVoltage = maxPrimaryPeak/(2*inputCapacitance*capacitance);
                break;
            // Cout and Ro are likewise linked through Cout = Iripple/(8·Fsw·Vripple); unlike the
            // Ro edit, this one leaves esr unchanged.
            case "Cout":
                frequency = value;              //  Updates ripple voltage
                outputRippleVoltage = inputRippleCurrent/(8*capacitance*frequency);
                break;
            case "Cclp":
                if (value < minClampCapacitance)
                    throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatCapacitanceSpaced(minClampCapacitance)));
                clampCapacitance = value;
                recalculate();
                break;
            // Only stored; the next Ro edit or recalculate() replaces it with outputFilterPole().
            case "ESRcout": {
                esr = value;
                break;
            }
            case "L1":
                if (value < minFilterInductance)
                    throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(minFilterInductance)));
                filterInductance = value;
                recalculate();
                break;
            case "T1":
                if (value < minPrimaryInductance)
                    throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(minPrimaryInductance)));
                primaryInductance3 = value;
                recalculate();
                break;
            // Must stay below half the output voltage, 1.65 V with defaults.
            case "Ro":
                if (value >= 0.5d * loadResistance)
                    throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(0.5d * loadResistance)));
                outputRippleVoltage = value;
                frequency = inputRippleCurrent/(8*capacitance*outputRippleVoltage);
                esr = outputFilterPole();
                break;
            // Must stay below half the low input voltage, 18 V with defaults.
            case "Ri":
                if (value >= 0.5d*inputVoltage)
                    throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(0.5d*inputVoltage)));
                inputRippleVoltage = value;                 //  Updates input capacitance
                inputCapacitance = maxPrimaryPeak / (2*inputRippleVoltage*capacitance);
                break;
            // D1 and D2 share forwardVoltage, which must stay below 3 V. computeParts() then
            // restarts the design, so a turns ratio, inductance or clamp capacitance set earlier
            // returns to its recomputed limit, and Cin, Cout and esr are resized.
            case "D2":
            case "D1":
                if (value >= 3d)
                    throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(3d)));
                forwardVoltage = value;
                computeParts(freq, omega);
                break;

        }
    }

    /**
     * Always throws CircuitException; edits in this model go through applyParameter().
     */
    @Override
    public final void setParameter(String name, double value)
            throws CircuitException {
        throw new CircuitException();

    }

    /**
     * Builds every schematic label from the stored results, so it reflects the last
     * computeParts(), recalculate() or edit. Each component gets a short summary string plus named
     * extras.
     */
    @Override
    public final ArrayList getParameters() {
        ArrayList out = new ArrayList();
        out.add(new Parameter(this, "Q1", 48, new StringBuilder(Units.formatVoltage(maxVoltageStress))
                            .append("/").append(Units.formatCurrent(maxPrimaryRms)).
                            append("/").append(Units.formatCurrent(maxPrimaryPeak)).toString()).
                                addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(maxVoltageStress)).
                                addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(maxPrimaryRms)).
                                addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(maxPrimaryPeak)).
                                addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(maxPrimaryRippleRms)));
        out.add(new Parameter(this, "Q2", 48, new StringBuilder(Units.formatVoltage(maxVoltageStress))
                            .append("/").append(Units.formatCurrent(maxSwitchRms)).
                            append("/").append(Units.formatCurrent(maxSwitchPeak)).toString()).
                                addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(maxVoltageStress)).
                                addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(maxSwitchRms)).
                                addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(maxSwitchPeak)).
                                addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(maxSwitchRippleRms)));
        // D1 reverse voltage is the high input reflected to the secondary plus two diode drops:
        // (72 + 1)/5.684 ≈ 12.8 V. D2 below uses 72/5.684 ≈ 12.7 V.
        double reverseVoltage = (outputVoltage + forwardVoltage + forwardVoltage)/turnRatio;
        out.add(new Parameter(this, "D1", 45, new StringBuilder(Units.formatVoltage(reverseVoltage))
                            .append("/").append(Units.formatCurrent(maxDiodeAvg))
                            .append("/").append(Units.formatCurrent(maxDiodePeak)).toString()).
                                addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(forwardVoltage)).
                                addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(reverseVoltage)).
                                addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(maxDiodeAvg)).
                                addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(maxDiodeRms)).
                                addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(maxDiodePeak)).
                                addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(maxDiodePower)));

        reverseVoltage = outputVoltage / turnRatio;
        out.add(new Parameter(this, "D2", 45, new StringBuilder(Units.formatVoltage(reverseVoltage))
                            .append("/").append(Units.formatCurrent(maxSecondaryAvg))
                            .append("/").append(Units.formatCurrent(maxSecondaryPeak)).toString()).
                                addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(forwardVoltage)).
                                addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(reverseVoltage)).
                                addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(maxSecondaryAvg)).
                                addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(maxSecondaryRms)).
                                addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(maxSecondaryPeak)).
                                addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(maxSecondaryPower)));
        // Cclp's ESR extra is its reactance at Fsw, and its ripple current is the clamp switch
        // rms.
        out.add(new Parameter(this, "Cclp", 5, clampCapacitance, clampCapacitance).
                            addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(clampVoltageMax)).
                            addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(maxSwitchRms)).
                            addExtra(TheApp.translate("ICEsr"), Units.formatResistance(
                                    1 / (2 * Math.PI * capacitance * clampCapacitance))));
        // Cin must withstand the high input plus half its ripple, and Cout below the output
        // voltage plus half its ripple.
        out.add(new Parameter(this, "Cin", 5, inputCapacitance, inputCapacitance).
                            addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(outputVoltage+0.5d*inputRippleVoltage)).
                            addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(maxInputCapRipple)).
                            addExtra(TheApp.translate("ICEsr"), Units.formatResistance(1/(2*Math.PI*capacitance*inputCapacitance))));
        out.add(new Parameter(this, "Cout", 5, frequency, frequency).
                            addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(loadResistance+0.5d*outputRippleVoltage)).
                            addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(maxOutputCapRipple)).
                            addExtra(TheApp.translate("ICEsr"), Units.formatResistance(esr)));
        // Secondary inductance is Lm/n²: 982 µH/32.3 ≈ 30 µH with defaults.
        out.add(new Parameter(this, "T1", 9, minPrimaryInductance, primaryInductance3)
                            .addExtra(TheApp.translate("ICLratios"), Units.formatGeneral(turnRatio)+":1")
                            .addExtra(TheApp.translate("ICLwp"), Units.formatInductance(primaryInductance3))
                            .addExtra(TheApp.translate("ICIrmsWp"), Units.formatCurrent(maxTransformerRms))
                            .addExtra(TheApp.translate("ICIpeakWp"), Units.formatCurrent(maxPrimaryPeak))
                            .addExtra(TheApp.translate("ICLws"), Units.formatInductance(primaryInductance3/(turnRatio*turnRatio)))
                            .addExtra(TheApp.translate("ICIrmsWs"), Units.formatCurrent(maxDiodeRms))
                            .addExtra(TheApp.translate("ICIpeakWs"), Units.formatCurrent(maxDiodePeak)));

        out.add(new Parameter(this, "TR", -51, TheApp.translateFormat("PwrConvSchInTurnRatio1", Units.formatGeneral(turnRatio))));
        out.add(new Parameter(this, "L1", 9, minFilterInductance, filterInductance)
                                        .addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(maxFilterRms))
                                        .addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(maxDiodePeak)));
        out.add(new Parameter(this, "Vi", -51, new StringBuilder(Units.formatVoltage(inputVoltage)).append("\u2026")
                                        .append(Units.formatVoltage(outputVoltage)).toString()));
        // Runs from low-input to high-input current, because inputPowerMax holds the low-input
        // power: 38 W/36 V ≈ 1.06 A … 38 W/72 V ≈ 0.53 A.
        out.add(new Parameter(this, "Ii", -51, new StringBuilder(Units.formatCurrent(inputPowerMax/inputVoltage)).append("\u2026")
                                        .append(Units.formatCurrent(inputPowerMin/outputVoltage)).toString()));
        out.add(new Parameter(this, "Pi", -51, new StringBuilder(Units.formatPower(inputPowerMax)).append("\u2026")
                                        .append(Units.formatPower(inputPowerMin)).toString()));
        out.add(new Parameter(this, "Ri", -51, TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(inputRippleVoltage))));
        out.add(new Parameter(this, "Vo", -51, Units.formatVoltage(loadResistance)));
        out.add(new Parameter(this, "Io", -51, Units.formatCurrent(secondaryInductance)));
        out.add(new Parameter(this, "Po", -51, Units.formatPower(loadResistance*secondaryInductance)));
        out.add(new Parameter(this, "Ro", -51, TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(outputRippleVoltage))));
        out.add(new Parameter(this, "Fsw", -51, TheApp.translateFormat("PwrConvSchF1", Units.formatFrequency(capacitance))));
        out.add(new Parameter(this, "T", -51, TheApp.translateFormat("PwrConvSchT1", Units.formatTime(1d/capacitance))));
        // Dmin comes from the high input and Dmax from the low input; the two times are the on and
        // off times, 1.2/2.8 µs and 2.4/1.6 µs with defaults.
        double dMin = dutyCycle(outputVoltage);
        out.add(new Parameter(this, "Dmin", -51, TheApp.translateFormat("PwrConvSchDCmin3", Units.formatPercent(dMin*100),
                        Units.formatTime(dMin/capacitance), Units.formatTime((1d-dMin)/capacitance))));
        double dMax = dutyCycle(inputVoltage);
        out.add(new Parameter(this, "Dmax", -51, TheApp.translateFormat("PwrConvSchDCmax3", Units.formatPercent(dMax*100),
                        Units.formatTime(dMax/capacitance), Units.formatTime((1d-dMax)/capacitance))));
        // Clamp resonance at the low input first, then at the high input.
        out.add(new Parameter(this, "Fclp", -51, TheApp.translateFormat("PwrConvSchFclp2", Units.formatFrequency(clampFrequency(inputVoltage)),
                        Units.formatFrequency(clampFrequency(outputVoltage)))));
        // Ripple amperes at the low input then the high input, followed by the percentages in the
        // same order: about 1.14 A, 2.0 A, 11.4 %, 20 %.
        out.add(new Parameter(this, "Ir", -51, TheApp.translateFormat("PwrConvSchIripple4", Units.formatCurrent(inputRippleAcPeak),
                        Units.formatCurrent(inputRippleCurrent), Units.formatPercent(inputRippleAvg), Units.formatPercent(inputRippleCurrentPeak))));
        // The magnetizing swing and its percentage of the reflected current, kept by
        // computeStressAt() as the worst case over both inputs.
        out.add(new Parameter(this, "Im", -51, TheApp.translateFormat("PwrConvSchMaxImag2", Units.formatCurrent(peakClampCurrentMax), Units.formatPercent(maxClampStressRms))));
        // Load resistance at which the high-input ripple reaches twice the load current, the mode
        // boundary used in computeStressAt(): 2·Fsw·Vout·L1/((Vout+Vf)(1 − D)) ≈ 3.3 Ω, or 1.0 A,
        // with defaults.
        double rMaxLoad = 2d*capacitance*loadResistance*filterInductance*outputVoltage/(((loadResistance+forwardVoltage)*(outputVoltage - (loadResistance+forwardVoltage)*turnRatio)));
        out.add(new Parameter(this, "Rmax", -51, TheApp.translateFormat("PwrConvSchMinLoad2", Units.formatResistance(rMaxLoad), Units.formatCurrent(loadResistance/rMaxLoad))));
        return out;
    }

    /**
     * Returns drawing elements for the current topology: HiSide gets its own switch, clamp and
     * wiring layout, and every other value gets the low-side layout. The diodes, inductor,
     * capacitors, transformer and the labels added after the switch are common to both, and labels
     * use the same names as getParameters().
     */
    @Override
    public final ArrayList getSchematicShapes() {
        ArrayList out = new ArrayList();

        switch (topology) {
            case HiSide: {
                out.add(new CompositeElement(
                        325, 50, SchematicShape.MOSFET, "Q1",
                        -35, -25, 35, -25));
                out.add(new CompositeElement(
                        300, 100, SchematicShape.MOSFET_ALT, "Q2",
                        -75, -25, -10, -50, 1));
                out.add(new CompositeElement(
                        250, 150, SchematicShape.ZENER_SHIFTED,
                        "", -30, -50, -50, -140));

                out.add(new CompositeElement(
                        475, 300, SchematicShape.ZENER,
                        "D1", -30, 5, 60, 25, 1, new ChildSpec[] {
                            new ChildSpec(TheApp.translate("ICVfrw"), 0, -35, 2)
                            }));
                out.add(new CompositeElement(
                        525, 250, SchematicShape.ZENER_FLIPPED,
                        "D2", -40, -45, 0, -75, 2, new ChildSpec[] {
                            new ChildSpec(TheApp.translate("ICVfrw"), 10, -45)
                            }));
                out.add(new CompositeElement(
                        550, 300, SchematicShape.INDUCTOR,
                        "L1", 0, 25, 30, 25, new ChildSpec[] {
                            new ChildSpec(TheApp.translate("ICIrms"), 0, -25),
                            new ChildSpec(TheApp.translate("ICIpeak"), 0, -45)
                            }));
                out.add(new CompositeElement(50, 275, SchematicShape.CAPACITOR_ALT,
                        "Cin", -40, 0, 10, 0,  new ChildSpec[] {
                            new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40),
                            new ChildSpec(TheApp.translate("ICEsr"), 10, -60)
                            }));
                out.add(new CompositeElement(175, 275, SchematicShape.CAPACITOR_ALT,
                        "Cclp", 10, 0, 10, -40, new ChildSpec[] {
                            new ChildSpec(TheApp.translate("ICVmax"), 10, -60),
                            new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -80)
                            }));
                out.add(new CompositeElement(675, 275, SchematicShape.CAPACITOR_ALT,
                        "Cout", -50, 0, 10, 0,  new ChildSpec[] {
                            new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40),
                            new ChildSpec(TheApp.translate("ICEsr"), 10, -60)
                            }));

                out.add(new CompositeElement(
                        675, 200, SchematicShape.RESISTOR_ALT,
                        "ESRcout", 20, -20, 20, -40));

                out.add(new CompositeElement(
                        375, 300,  SchematicShape.TRANSFORMER_FLIPPED,
                        "T1", -40, -30, -15, -50, 1, new ChildSpec[] {
                            new ChildSpec(TheApp.translate("ICIrmsWp"), -15, -70, 1),
                            new ChildSpec(TheApp.translate("ICIpeakWp"), -15, -90, 1)
                            }));

                out.add(new CompositeElement(50, 225, SchematicShape.GROUND));
                out.add(new CompositeElement(350, 25, SchematicShape.GROUND));
                out.add(new CompositeElement(675, 125, SchematicShape.EARTH));

                // Each Polyline takes parallel x and y arrays, and each Dot marks a wire junction
                // at a polyline corner.
                out.add(new Polyline(new float[] { 0f, 350f }, new float[] { 300f, 300f }));
                out.add(new Polyline(new float[] { 175f, 175f, 225f, 225f}, new float[] { 225f, 125f, 125f, 150f }));
                out.add(new Polyline(new float[] { 300f, 325f, 325f, 350f, 350f }, new float[] { 150f, 150f, 125f, 125f, 200f }));
                out.add(new Polyline(new float[] { 525f, 525f }, new float[] { 275f, 300f }));
                out.add(new Polyline(new float[] { 675f, 775f }, new float[] { 300f, 300f }));
                out.add(new Polyline(new float[] { 450f, 650f, 650f, 675f }, new float[] { 200f, 200f, 125f, 125f }));

                out.add(new Dot(50f, 300f));
                out.add(new Dot(175f, 300f));
                out.add(new Dot(225f, 125f));
                out.add(new Dot(325f, 125f));
                out.add(new Dot(350f, 125f));
                out.add(new Dot(525f, 200f));
                out.add(new Dot(525f, 300f));
                out.add(new Dot(675f, 125f));
                out.add(new Dot(675f, 300f));

                break;
            }
            // The low-side layout places the P-channel clamp switch Q2 and Cclp between the input
            // rail and ground, so it needs the extra ground and wires at x = 225.
            default: {
                out.add(new CompositeElement(
                        325, 50, SchematicShape.MOSFET, "Q1",
                        -35, -25, -35, -90));
                out.add(new CompositeElement(
                        200, 50, SchematicShape.MOSFET_P, "Q2",
                        -35, -25, 75, -90, 1));
                out.add(new CompositeElement(
                        250, 75, SchematicShape.ZENER_ALT, "",
                        -30, -50, -50, -140));

                out.add(new CompositeElement(
                        475, 300, SchematicShape.ZENER,
                        "D1", -30, 5, 60, 25, 1, new ChildSpec[] {
                            new ChildSpec(TheApp.translate("ICVfrw"), 0, -35, 2)
                            }));
                out.add(new CompositeElement(
                        525, 250, SchematicShape.ZENER_FLIPPED,
                        "D2", -40, -45, 0, -75, 2, new ChildSpec[] {
                            new ChildSpec(TheApp.translate("ICVfrw"), 10, -45)
                            }));
                out.add(new CompositeElement(
                        550, 300, SchematicShape.INDUCTOR,
                        "L1", 0, 25, 30, 25, new ChildSpec[] {
                            new ChildSpec(TheApp.translate("ICIrms"), 0, -25),
                            new ChildSpec(TheApp.translate("ICIpeak"), 0, -45)
                            }));
                out.add(new CompositeElement(50, 275, SchematicShape.CAPACITOR_ALT,
                        "Cin", -40, 0, 10, 0,  new ChildSpec[] {
                            new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40),
                            new ChildSpec(TheApp.translate("ICEsr"), 10, -60)
                            }));
                out.add(new CompositeElement(225, 175, SchematicShape.CAPACITOR_ALT,
                        "Cclp", -50, 0, 10, 0,  new ChildSpec[] {
                            new ChildSpec(TheApp.translate("ICVmax"), 35, -20),
                            new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40)
                            }));
                out.add(new CompositeElement(675, 275, SchematicShape.CAPACITOR_ALT,
                        "Cout", -50, 0, 10, 0,  new ChildSpec[] {
                            new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40),
                            new ChildSpec(TheApp.translate("ICEsr"), 10, -60)
                            }));

                out.add(new CompositeElement(
                        675, 200, SchematicShape.RESISTOR_ALT,
                        "ESRcout", 20, -20, 20, -40));

                out.add(new CompositeElement(
                        375, 300,  SchematicShape.TRANSFORMER_FLIPPED,
                        "T1", -40, -30, -15, -50, 1, new ChildSpec[] {
                            new ChildSpec(TheApp.translate("ICIrmsWp"), -15, -70, 1),
                            new ChildSpec(TheApp.translate("ICIpeakWp"), -15, -90, 1)
                            }));

                out.add(new CompositeElement(50, 225, SchematicShape.GROUND));
                out.add(new CompositeElement(225, 25, SchematicShape.GROUND));
                out.add(new CompositeElement(350, 25, SchematicShape.GROUND));
                out.add(new CompositeElement(675, 125, SchematicShape.EARTH));

                out.add(new Polyline(new float[] { 0f, 350f }, new float[] { 300f, 300f }));
                out.add(new Polyline(new float[] { 225f, 350f, 350f }, new float[] { 200f, 200f, 125f }));
                out.add(new Polyline(new float[] { 225f, 250f, 250f }, new float[] { 125f, 125f, 100f }));
                out.add(new Polyline(new float[] { 225f, 250f }, new float[] { 25f, 25f }));
                out.add(new Polyline(new float[] { 525f, 525f }, new float[] { 275f, 300f }));
                out.add(new Polyline(new float[] { 675f, 775f }, new float[] { 300f, 300f }));
                out.add(new Polyline(new float[] { 450f, 650f, 650f, 675f }, new float[] { 200f, 200f, 125f, 125f }));

                out.add(new Dot(50f, 300f));
                out.add(new Dot(225f, 25f));
                out.add(new Dot(225f, 125f));
                out.add(new Dot(350f, 200f));
                out.add(new Dot(525f, 200f));
                out.add(new Dot(525f, 300f));
                out.add(new Dot(675f, 125f));
                out.add(new Dot(675f, 300f));

                break;
            }
        }

        out.add(new Polyline(SchematicShape.ACCENT, 3f,
                                new float[] { 75, 90, 90, 125, 125, 140, 140, 175, 175 },
                                new float[] { 100, 100, 112, 88, 100, 100, 112, 88, 100 } ));

        addWaveD(out, 375, 125);
        addWaveD(out, 450, 350);
        addWaveF(out, 500, 125);

        out.add(new Polyline(SchematicShape.CONTRAST_COLOR,
                                new float[] { 725, 775 }, new float[] { 25, 25 } ));
        out.add(new Polyline(SchematicShape.CONTRAST_COLOR,
                                new float[] { 725, 775 }, new float[] { 0, 0 } ));
        addWaveC(out, 650, 0);

        //  Frame around the turns-ratio label
        out.add(new Polyline(SchematicShape.HIGHLIGHT, .1f, new float[] { 365, 365, 545, 545, 365 },
                                    new float[] { 65, 105, 105, 65, 65 } ));
        out.add(new CompositeElement(375, 75, "TR"));

        // The text rows on the left stack downward from Vi at y = 350 to Rmax at y = −200, so each
        // new row needs its own y value.
        out.add(new TextElement("Vi", 0, 350, (byte) 0));
        out.add(new TextElement("Ii", 0, 330, (byte) 0));
        out.add(new TextElement("Pi", 0, 310, (byte) 0));
        out.add(new CompositeElement(0, 150, "Ri"));
        out.add(new TextElement("Vo", 675, 350, (byte) 0));
        out.add(new TextElement("Io", 675, 330, (byte) 0));
        out.add(new TextElement("Po", 675, 310, (byte) 0));
        out.add(new CompositeElement(775, 50, "Ro", 1));
        out.add(new TextElement("Fsw", 0, 25, (byte) 0));
        out.add(new TextElement("T", 0, 0, (byte) 0));
        out.add(new TextElement("Dmin", 0, -75, (byte) 0));
        out.add(new TextElement("Dmax", 0, -100, (byte) 0));
        out.add(new TextElement("Fclp", 0, -125, (byte) 0));
        out.add(new TextElement("Ir", 0, -150, (byte) 0));
        out.add(new TextElement("Im", 0, -175, (byte) 0));
        out.add(new TextElement("Rmax", 0, -200, (byte) 0));
        return out;
    }
}
