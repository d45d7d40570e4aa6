/*
 * Sizes a push-pull PWM converter with a transformer, two rectifier diodes and an output inductor,
 * then reports component ratings and a small-signal response. The constructor seeds the state map
 * with user entries; calculate copies them into inherited fields, computeParts derives the turns
 * ratio and minimum inductances, and refreshDerived runs updateBounds at both input-voltage
 * extremes to collect worst-case currents. applyParameter lets one part be overridden and
 * recomputes what depends on it. getParameters, getParameter and getSchematicShapes present the
 * results, while solve and the pole and zero methods give the transfer function. Inherited fields
 * are reused as storage: loadResistance holds Vout, secondaryInductance holds Iout, capacitance
 * holds Fsw in Hz and frequency holds Cout.
 */
package converter;

import gui.TheApp;

import java.util.ArrayList;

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

final class PushPullBasicModel extends PwmConverterModel {

    /**
     * Fractions from the percent entries: calculate divides by 100, so the default 6 becomes 0.06.
     */
    private double pctDImag = 0;
    private double pctDImax = 0;
    private double pctDC = 0;
    /**
     * Forward drop shared by both diodes; it starts at 0.5 and changes only through a D1 or D2
     * edit, which reruns computeParts.
     */
    private double diodeVoltage = 0.5;
    /**
     * Input and output ripple voltages, seeded in calculate at 1 percent and kept consistent with
     * Cin and Cout by applyParameter.
     */
    private double rippleVinMin = 0;
    private double rippleVout = 0;
    /**
     * Turns ratio set by the duty-cycle limit in computeParts; a TR edit must lie between half of
     * it and all of it.
     */
    private double turnsRatioMax = 0;
    private double turnsRatio = 0;
    /**
     * Lower bound and chosen value for the transformer primary inductance; the chosen value is
     * never set below the bound.
     */
    private double t1Min = 0;
    private double t1Wp = 0;
    /**
     * Lower bound and chosen value for L1, related in the same way as the T1 pair.
     */
    private double l1Min = 0;
    private double l1Inductance = 0;
    /**
     * Running maxima, reset to zero in refreshDerived and raised by each updateBounds call.
     */
    private double maxPeakCurrentA = 0;
    private double maxPeakCurrentB = 0;
    private double maxRmsL1 = 0;
    /**
     * Unlike the maxima, these ripple values are overwritten, so they hold the last updateBounds
     * call.
     */
    private double rippleCurrentPrimary = 0;
    private double rippleCurrentSecondary = 0;
    /**
     * Snapshot of the ripple from the high-line pass, taken between the two updateBounds calls.
     */
    private double rippleBaseA = 0;
    private double rippleBaseB = 0;
    private double rmsCurrentMax = 0;
    private double peakCurrentMax = 0;
    private double rippleAtMaxRms = 0;
    private double avgDiodeCurrent = 0;
    private double rmsDiodeCurrent = 0;
    private double peakDiodeCurrent = 0;
    private double diodePowerMax = 0;
    private double rippleCurrentOut = 0;
    private double rippleCurrentOutMax = 0;
    /**
     * Despite the names, both hold input power: inputCurrentPeak from the last pass and
     * inputCurrentMin from the high-line pass; getParameters divides them by voltage.
     */
    private double inputCurrentPeak = 0;
    private double inputCurrentMin = 0;

    /**
     * Each entry has a translation key, a default given as text and two numeric limits; the DC
     * limit of 49.99 keeps the entered duty cycle under 50 percent.
     */
    PushPullBasicModel() {
        super(Topology.PushPullBasic);
        final var state = getState();
        state.put("Vinmin", new PropertyItem("PwrInVinMin", "6", 0.1, 800));
        state.put("Vinmax", new PropertyItem("PwrInVinMax", "16", 0.1, 800));
        state.put("Vout", new PropertyItem("PwrInVout", "50", 0.1, 800));
        state.put("Iout", new PropertyItem("PwrInIout", "6", 1.0e-3, 500));
        state.put("Fsw", new PropertyItem("PwrConvInFswK", "200", 10, 10000));
        state.put("DC", new PropertyItem("PwrConvInDCmax", "46", 1, 49.99));
        state.put("dImag", new PropertyItem("PwrConvInImag", "6", 0.01, 50));
        state.put("dImax", new PropertyItem("PwrConvInDImax1", "40", 1, 200));
    }

    /**
     * With the ratio from computeParts this returns pctDC at the low input: defaults give 0.10931
     * × 50.5 / 12 = 0.46, and 0.1725 at 16 V.
     */
    private double dutyCycleAt(final double vin) {
        return turnsRatio * (loadResistance + diodeVoltage) / (2.0 * vin);
    }

    /**
     * Scaled output power plus both diode drops over vin; defaults give (50 + 1) × 6 / 6 = 51,
     * which sizes Cin together with rippleVinMin and Fsw.
     */
    private double turnsRippleRatio(final double vin, final double iLoad) {
        return (loadResistance + diodeVoltage + diodeVoltage) * iLoad / vin;
    }

    /**
     * outputVoltage holds the larger input voltage after calculate's swap, so 16 V gives 32 V
     * across each switch.
     */
    private double peakSwitchVoltage() {
        return 2.0 * outputVoltage;
    }

    /**
     * Uses Fsw in capacitance and Cout in frequency, so any change to either must recompute esr.
     */
    private double outputCornerFreq() {
        return 1.0 / (2.0 * Math.PI * capacitance * frequency);
    }

    /**
     * Hands Fsw, Vout and the chosen L1 to the inherited applyParams.
     */
    @Override
    public final PwmSettings derive(final PwmSettings resp) throws CircuitException {
        return applyParams(resp, capacitance, loadResistance, l1Inductance);
    }

    @Override
    public final String[] getPoleNames() {
        // One name either way, matching the single-element array from getPoleFrequencies.
        return enabled ? new String[]{"Fdp"} : new String[]{"Fp"};
    }

    @Override
    public final double[] getPoleFrequencies() {
        // Uses L1 times Cout, the frequency field.
        if (enabled)
            return new double[]{1.0 / (2.0 * Math.PI * Math.sqrt(l1Inductance * frequency))};
        // Repeats the coefficients of solve's non-enabled branch under different names, so the two
        // must change together.
        final double vinMin = this.inputVoltage;
        final double lu = transconductance * turnsRatio;
        final double coef1 = slopeCompensation * loadResistance / (lu * l1Inductance);
        final double coef2 = (vinMin / turnsRatio - loadResistance - diodeVoltage) / (lu * l1Inductance);
        // Twice the low-line duty cycle; after computeParts this is 2 × pctDC, or 0.92 with
        // defaults.
        final double d = 2.0 * dutyCycleAt(vinMin);
        final double rLoad = loadResistance / secondaryInductance;
        final double omega2 = 2.0 * capacitance;
        final double invL = 1.0 / (l1Inductance * Math.PI * Math.PI * omega2 * omega2);
        final double gainC = ((1.0 - d) * coef1 / coef2 + 0.5 - d) / (omega2 * l1Inductance);
        final double gainNum = gainC * rLoad + 1.0;
        final double denom = (frequency + invL) * rLoad + gainC * l1Inductance;
        // Equals gainNum / (2π × denom): the frequency where solve's first-order denominator term
        // ω·g10 equals its constant g9.
        return new double[]{1.0 / (denom * 2.0 * Math.PI / gainNum)};
    }

    @Override
    public final String[] getZeroNames() {
        return new String[]{"Fz.esr"};
    }

    @Override
    public final double[] getZeroFrequencies() {
        // Matches the numerator factor 1 + jω·Cout·ESR in both branches of solve.
        return new double[]{1.0 / (2.0 * Math.PI * frequency * esr)};
    }

    @Override
    public final Complex[] solve(final double[] freqs, final Complex[] out) {
        // Fills out in place, one value per entry of freqs, and returns the same array, so out
        // must be at least as long as freqs.
        if (enabled) {
            final var resultN = out;
            final var freqN = freqs;
            final var model = this;
            final double vinMin = this.inputVoltage;
            // Holds the reciprocal of Cout × ESR, so ω / cr in the numerator gives the ESR zero.
            final double cr = 1.0 / (model.frequency * model.esr);
            final double ka = vinMin / (model.turnsRatio * model.rampVoltage);
            final double ld = model.l1Inductance * model.secondaryInductance / model.loadResistance;
            final double lc = model.l1Inductance * model.frequency;
            for (int z = 0, fs = freqN.length; z < fs; ++z) {
                final double omega = 2.0 * Math.PI * freqN[z];

                // Gain ka times (1 + jω·Cout·ESR), divided by 1 − ω²·L1·Cout + jω·L1·Iout/Vout.
                resultN[z] = Complex.divide(new Complex(ka, ka * omega / cr), new Complex(1.0 - omega * omega * lc, omega * ld));
            }
            return resultN;
        }
        final var resultN = out;
        final var freqN = freqs;
        final var model = this;
        final double vinMin = this.inputVoltage;
        // Every coefficient depends only on model fields, so they are computed once, outside the
        // frequency loop.
        final double lt = model.transconductance * model.turnsRatio;
        final double g1 = model.slopeCompensation * model.loadResistance / (lt * model.l1Inductance);
        final double g2 = (vinMin / model.turnsRatio - model.loadResistance - model.diodeVoltage) / (lt * model.l1Inductance);
        final double g3 = 2.0 * model.dutyCycleAt(vinMin);
        final double g4 = 1.0 / (model.frequency * model.esr);
        final double g5 = model.loadResistance / model.secondaryInductance;
        final double fs2 = 2.0 * model.capacitance;
        final double g6 = 1.0 / (model.l1Inductance * Math.PI * Math.PI * fs2 * fs2);
        final double g7 = ((1.0 - g3) * g1 / g2 + 0.5 - g3) / (fs2 * model.l1Inductance);
        final double g8 = lt * g5;
        final double g9 = g7 * g5 + 1.0;
        final double g10 = (model.frequency + g6) * g5 + g7 * model.l1Inductance;
        final double g11 = (g7 * model.frequency * g5 + g6) * model.l1Inductance;
        final double g12 = g6 * model.frequency * model.l1Inductance * g5;
        for (int z = 0, fs = freqN.length; z < fs; ++z) {
            final double omega = 2.0 * Math.PI * freqN[z];

            final double wq = omega;
            final double w2 = wq * wq;
            final var k1 = new Complex(g8, 0);
            // Third-order denominator g9 − ω²·g11 + j(ω·g10 − ω³·g12); its first two terms set the
            // pole that getPoleFrequencies reports.
            final var k2 = new Complex(g9 - w2 * g11, wq * g10 - wq * w2 * g12);
            // The constant gain g8 times the ESR-zero factor, divided by the cubic.
            resultN[z] = Complex.divide(Complex.multiply(k1, new Complex(1.0, wq / g4)), k2);
        }
        return resultN;
    }

    @Override
    public final Parameter getParameter(final String name, final boolean isEditable) {
        // Builds a fresh Parameter on every call; names not listed return null, and Q1 and Q2 get
        // identical ratings.
        return switch (name) {
            case "Cout" -> new Parameter(this, name, 5, frequency, frequency);
            case "Cin" -> new Parameter(this, name, 5, inputCapacitance, inputCapacitance);
            case "Ri" -> new Parameter(this, name, -12, rippleVinMin, rippleVinMin);
            case "Ro" -> new Parameter(this, name, -12, rippleVout, rippleVout);
            case "ESRcout" -> new Parameter(this, name, 1, esr, esr);
            case "L1" -> new Parameter(this, name, 9, l1Min, l1Inductance);
            case "T1" -> new Parameter(this, name, 9, t1Min, t1Wp);
            case "Q1", "Q2" -> new Parameter(this, name, -50, "FET")
                    .addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(peakSwitchVoltage()))
                    .addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(rmsCurrentMax))
                    .addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakCurrentMax))
                    .addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(rippleAtMaxRms));
            case "D1", "D2" -> new Parameter(this, name, -12, diodeVoltage, diodeVoltage);
            case "TR" -> new Parameter(this, name, -42, turnsRatioMax, turnsRatio);
            default -> null;
        };
    }

    @Override
    public final void calculate(final ValueMap state) throws CircuitException {
        // Order matters: the ripple seeds below use min() because the swap has not yet run.
        inputVoltage = state.getDouble("Vinmin");
        outputVoltage = state.getDouble("Vinmax");
        loadResistance = state.getDouble("Vout");
        secondaryInductance = state.getDouble("Iout");
        pctDImag = state.getDouble("dImag") / 100;
        pctDImax = state.getDouble("dImax") / 100;
        pctDC = state.getDouble("DC") / 100;
        // The entry is in kHz, so 200 becomes 200000.
        capacitance = 1000.0 * state.getDouble("Fsw");
        rippleVinMin = 0.01 * Math.min(inputVoltage, outputVoltage);
        rippleVout = 0.01 * loadResistance;
        // After this, inputVoltage is the smaller value and outputVoltage the larger, whatever
        // order they were entered in; entries of 16 and 6 end as 6 and 16.
        if (inputVoltage > outputVoltage) {
            final double tmp = inputVoltage;
            inputVoltage = outputVoltage;
            outputVoltage = tmp;
        }
    }

    @Override
    public final void updateValues(final double[] matrix, final double[] rhs) {
    }

    /**
     * Computes one operating point at the given input voltage and load current and folds its
     * ratings into the running maxima, so callers must reset those fields first.
     */
    private void updateBounds(final double vin, final double iLoad) {
        boolean continuous;
        // Input reflected through the turns ratio, minus one diode drop: 16 / 0.10931 − 0.5 ≈
        // 145.9 with defaults.
        final double effVin = vin / turnsRatio - diodeVoltage;
        double t1;
        double t2;
        double t3;
        // true while half the inductor ripple stays below the load current
        continuous = (effVin - loadResistance) * (loadResistance + diodeVoltage)
                / ((effVin + diodeVoltage + diodeVoltage) * 2.0 * capacitance * l1Inductance) <= iLoad + iLoad;
        // Continuous case: t1 is the on-time, t2 the rest of the half period 0.5 / Fsw, and there
        // is no idle time. At 6 V, t1 = 5.52 / 2.4e6 = 2.3 µs and t2 = 0.2 µs.
        if (continuous) {
            t1 = (loadResistance + diodeVoltage) * turnsRatio / (2.0 * capacitance * vin);
            t2 = 0.5 / capacitance - t1;
            t3 = 0;
        } else {
            // Discontinuous case: t1 comes from the energy balance, t2 is the fall time and t3 is
            // the idle rest of the half period.
            t1 = Math.sqrt(iLoad * l1Inductance * (loadResistance + diodeVoltage)
                    / (capacitance * (effVin - loadResistance) * (effVin + diodeVoltage)));
            t2 = t1 * (effVin + diodeVoltage) / (loadResistance + diodeVoltage) - t1;
            t3 = 0.5 / capacitance - t1 - t2;
        }
        // Magnetizing current ramp over the on-time through the chosen primary inductance t1Wp.
        final double peakCurrentA = vin * t1 / t1Wp;
        final double deltaMain = (effVin - loadResistance) * t1 / l1Inductance;
        final double deltaSec = 100.0 * deltaMain / iLoad;
        // With continuous timing the divisor reduces to iLoad / turnsRatio, so this gives the
        // magnetizing peak as a percent of the reflected load current.
        final double deltaAux = 100.0 * peakCurrentA / (iLoad * (loadResistance + diodeVoltage) / (vin * 2.0 * t1 * capacitance));
        double iTrcLo;
        double iTrcHi;
        // Continuous current swings evenly about iLoad; discontinuous current starts from zero.
        if (continuous) {
            iTrcLo = iLoad - deltaMain * 0.5;
            iTrcHi = iLoad + deltaMain * 0.5;
        } else {
            iTrcLo = 0;
            iTrcHi = (effVin - loadResistance) * t1 / l1Inductance;
        }
        // Primary peak is the reflected inductor peak plus half the magnetizing ramp.
        final double iPrimHi = iTrcHi / turnsRatio + peakCurrentA * 0.5;
        double iPrimLo;
        double iPrimaryRms;
        if (continuous) {
            iPrimLo = iTrcLo / turnsRatio - peakCurrentA * 0.5;
            iPrimaryRms = Math.sqrt(t1 * capacitance * PwmConverterModel.computeSpread(iPrimLo, iPrimHi));
        } else {
            iPrimLo = 0;
            // RMS of a triangular pulse: peak times the square root of its duty fraction over 3.
            iPrimaryRms = iPrimHi * Math.sqrt(t1 * capacitance / 3.0);
        }
        // Current levels reused by the diode, L1 and Cout RMS sums during t2 and t3.
        final double splitStart = 0.5 * (iPrimHi * turnsRatio - deltaMain);
        final double splitPeak = iPrimHi * 0.5 * turnsRatio;
        final double splitEnd = iTrcHi - splitPeak;
        // Each diode carries half the load current on average, so 6 A gives 3 A.
        final double iAvgDiode = iLoad * 0.5;
        final double splitDiff = splitPeak - splitEnd;
        double iRmsDiode;
        if (continuous) {
            iRmsDiode = Math.sqrt(capacitance * (t1 * PwmConverterModel.computeSpread(iTrcLo, iTrcHi)
                    + t2 * (PwmConverterModel.computeSpread(splitStart, splitPeak)
                            + PwmConverterModel.computeSpread(iTrcLo - splitStart, splitEnd))));
        } else {
            iRmsDiode = Math.sqrt(capacitance * (iTrcHi * iTrcHi * t1 / 3.0
                    + (splitDiff * splitDiff * t3 + splitEnd * splitEnd * t2) / 3.0
                    + t2 * PwmConverterModel.computeSpread(splitStart, splitPeak)));
        }
        // Two drops at the average diode current: 2 × 0.5 × 3 = 3 W, so the input power is 300 + 3
        // = 303 W, or 50.5 A at 6 V.
        final double diodePower = 2.0 * diodeVoltage * iAvgDiode;
        final double inputPower = loadResistance * iLoad + diodePower;
        final double inputCurrent = inputPower / vin;
        // Cin current bounds are the average input current minus the primary current at each end
        // of the on-time.
        final double iCinLo = inputCurrent - iPrimHi;
        final double iCoutHi = iTrcHi - iLoad;
        final double iCoutLo = iTrcLo - iLoad;
        double iRmsL1;
        double iRmsCin;
        double iRmsCout;
        if (continuous) {
            iRmsL1 = Math.sqrt(2.0 * capacitance * (t1 + t2) * PwmConverterModel.computeSpread(iTrcLo, iTrcHi));
            iRmsCin = Math.sqrt(2.0 * capacitance * (t1 * PwmConverterModel.computeSpread(iCinLo, inputCurrent - iPrimLo)
                    + t2 * inputCurrent * inputCurrent));
            iRmsCout = Math.sqrt(2.0 * capacitance * (t1 + t2) * PwmConverterModel.computeSpread(iCoutLo, iCoutHi));
        } else {
            iRmsL1 = Math.sqrt(2.0 * capacitance * (t1 * PwmConverterModel.computeSpread(0.0, iTrcHi)
                    + t2 * PwmConverterModel.computeSpread(splitDiff, iTrcHi)
                    + t3 * PwmConverterModel.computeSpread(0.0, splitDiff)));
            iRmsCin = Math.sqrt(2.0 * capacitance * (t1 * PwmConverterModel.computeSpread(iCinLo, inputCurrent)
                    + (t2 + t3) * inputCurrent * inputCurrent));
            final double iCoutFall = splitDiff - iLoad;
            iRmsCout = Math.sqrt(2.0 * capacitance * (t1 * PwmConverterModel.computeSpread(iCoutLo, iCoutHi)
                    + t2 * PwmConverterModel.computeSpread(iCoutFall, iCoutHi)
                    + t3 * PwmConverterModel.computeSpread(0.0 - iLoad, iCoutFall)));
        }
        // Maxima make the ratings cover both passes; the ripple values and inputCurrentPeak are
        // simply overwritten.
        maxPeakCurrentA = Math.max(maxPeakCurrentA, peakCurrentA);
        maxPeakCurrentB = Math.max(maxPeakCurrentB, deltaAux);
        maxRmsL1 = Math.max(maxRmsL1, iRmsL1);
        rippleCurrentPrimary = deltaMain;
        rippleCurrentSecondary = deltaSec;
        rmsCurrentMax = Math.max(rmsCurrentMax, iPrimaryRms);
        // Strict comparison: on a tie the ripple from the earlier pass is kept.
        if (peakCurrentMax < iPrimHi) {
            peakCurrentMax = iPrimHi;
            rippleAtMaxRms = iPrimHi - iPrimLo;
        }
        avgDiodeCurrent = Math.max(avgDiodeCurrent, iAvgDiode);
        rmsDiodeCurrent = Math.max(rmsDiodeCurrent, iRmsDiode);
        peakDiodeCurrent = Math.max(peakDiodeCurrent, iTrcHi);
        diodePowerMax = Math.max(diodePowerMax, diodePower);
        rippleCurrentOut = Math.max(rippleCurrentOut, iRmsCin);
        rippleCurrentOutMax = Math.max(rippleCurrentOutMax, iRmsCout);
        inputCurrentPeak = inputPower;
    }

    /**
     * Resetting first is required because updateBounds only raises the maxima; without it, values
     * from an earlier design would survive.
     */
    private void refreshDerived() {
        maxPeakCurrentA = 0;
        maxPeakCurrentB = 0;
        maxRmsL1 = 0;
        rippleCurrentPrimary = 0;
        rippleCurrentSecondary = 0;
        rippleBaseA = 0;
        rippleBaseB = 0;
        rmsCurrentMax = 0;
        peakCurrentMax = 0;
        rippleAtMaxRms = 0;
        avgDiodeCurrent = 0;
        rmsDiodeCurrent = 0;
        peakDiodeCurrent = 0;
        diodePowerMax = 0;
        rippleCurrentOut = 0;
        rippleCurrentOutMax = 0;
        inputCurrentPeak = 0;
        inputCurrentMin = 0;
        // High-line pass first; its ripple and input power are kept before the low-line pass
        // overwrites them.
        updateBounds(outputVoltage, secondaryInductance);
        rippleBaseA = rippleCurrentPrimary;
        rippleBaseB = rippleCurrentSecondary;
        inputCurrentMin = inputCurrentPeak;
        updateBounds(inputVoltage, secondaryInductance);
        // Cin follows the low-line ratio; defaults give 51 / (2 × 0.06 × 200000) ≈ 2.1 mF.
        inputCapacitance = turnsRippleRatio(inputVoltage, secondaryInductance) / (2.0 * rippleVinMin * capacitance);
        // Cout is sized from the high-line ripple snapshot against the allowed output ripple, and
        // esr is then tied to the new Cout.
        frequency = rippleBaseA / (16.0 * capacitance * rippleVout);
        esr = outputCornerFreq();
    }

    @Override
    public final void computeParts(final double[] matrix, final double[] rhs) {
        // Chosen so the low-line duty cycle equals pctDC: 2 × 0.46 × 6 / 50.5 ≈ 0.1093.
        turnsRatio = 2.0 * pctDC * inputVoltage / (loadResistance + diodeVoltage);
        turnsRatioMax = turnsRatio;
        // Defaults give 50.5 × 0.10931² / 144000 ≈ 4.19 µH.
        t1Min = (loadResistance + diodeVoltage) * turnsRatio * turnsRatio / (2.0 * capacitance * pctDImag * secondaryInductance);
        t1Wp = t1Min;
        // Defaults give 50.5 × (16 − 5.52) / 15360000 ≈ 34.5 µH.
        l1Min = (loadResistance + diodeVoltage) * (outputVoltage - (loadResistance + diodeVoltage) * turnsRatio)
                / (2.0 * capacitance * pctDImax * secondaryInductance * outputVoltage);
        // Resets the chosen inductances to their minima, discarding any earlier T1 or L1 edits.
        l1Inductance = l1Min;
        refreshDerived();
    }

    @Override
    public final void applyParameter(final String name, final double value, final double[] matrix,
            final double[] rhs) throws CircuitException {
        // Applies to every name, including ones the switch ignores.
        if (value <= 0)
            throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2",
                    name, Units.formatGeneral(value)));
        switch(name) {
        case "Ri" -> {
            if (value >= 0.5 * inputVoltage)
                throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1",
                        Units.formatVoltage(0.5 * inputVoltage)));
            rippleVinMin = value;
            // Inverse of the Cin case: the chosen ripple fixes the capacitance.
            inputCapacitance = turnsRippleRatio(inputVoltage, secondaryInductance) / (2.0 * rippleVinMin * capacitance);
        }
        case "Ro" -> {
            if (value >= 0.5 * loadResistance)
                throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1",
                        Units.formatVoltage(0.5 * loadResistance)));
            rippleVout = value;
            frequency = rippleBaseA / (16.0 * capacitance * rippleVout);
            esr = outputCornerFreq();
        }
        case "Cin" -> {
            inputCapacitance = value;
            // Capacitance fixes the ripple, using the same relation solved the other way.
            rippleVinMin = turnsRippleRatio(inputVoltage, secondaryInductance) / (2.0 * inputCapacitance * capacitance);
        }
        case "Cout" -> {
            frequency = value;
            // Only the ripple is recomputed; esr keeps its current value.
            rippleVout = rippleBaseA / (16.0 * capacitance * frequency);
        }
        case "ESRcout" -> esr = value;
        case "TR" -> {
            if (value < 0.5 * turnsRatioMax)
                throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1",
                        Units.formatGeneral(0.5 * turnsRatioMax)));
            if (value > turnsRatioMax)
                throw new CircuitException(TheApp.translateFormat("SchExMustNotGreaterThan1",
                        Units.formatGeneral(turnsRatioMax)));
            turnsRatio = value;
            t1Min = (loadResistance + diodeVoltage) * turnsRatio * turnsRatio / (2.0 * capacitance * pctDImag * secondaryInductance);
            l1Min = (loadResistance + diodeVoltage) * (outputVoltage - (loadResistance + diodeVoltage) * turnsRatio)
                    / (2.0 * capacitance * pctDImax * secondaryInductance * outputVoltage);
            // Raising to the new minima keeps larger user choices, but changes the chosen values
            // when the bounds go up.
            t1Wp = Math.max(t1Wp, t1Min);
            l1Inductance = Math.max(l1Inductance, l1Min);
            refreshDerived();
        }
        case "T1" -> {
            if (value < t1Min)
                throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1",
                        Units.formatInductanceSpaced(t1Min)));
            t1Wp = value;
            // Each T1 or L1 change reruns both passes because the peak currents and ripple depend
            // on them.
            refreshDerived();
        }
        case "L1" -> {
            if (value < l1Min)
                throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1",
                        Units.formatInductanceSpaced(l1Min)));
            l1Inductance = value;
            refreshDerived();
        }
        case "D1", "D2" -> {
            if (value >= 3)
                throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1",
                        Units.formatVoltage(3)));
            diodeVoltage = value;
            // Reruns computeParts, which also resets TR, T1 and L1 to their computed values.
            computeParts(matrix, rhs);
        }
        default -> {
        }
        }
    }

    @Override
    public final void setParameter(final String name, final double value) throws CircuitException {
        // Direct setting is refused for every name; edits go through applyParameter.
        throw new CircuitException();
    }

    /**
     * Builds the display list from the fields set by computeParts and refreshDerived, so it should
     * follow them.
     */
    @Override
    public final ArrayList getParameters() {
        final var params = new ArrayList();
        final double peakV = peakSwitchVoltage();
        final var fetInfo = Units.formatVoltage(peakV) + "/" + Units.formatCurrent(rmsCurrentMax) + "/"
                + Units.formatCurrent(peakCurrentMax);
        params.add(new Parameter(this, "Q1", 48, fetInfo)
                .addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(peakV))
                .addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(rmsCurrentMax))
                .addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakCurrentMax))
                .addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(rippleAtMaxRms)));
        params.add(new Parameter(this, "Q2", 48, fetInfo)
                .addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(peakV))
                .addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(rmsCurrentMax))
                .addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakCurrentMax))
                .addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(rippleAtMaxRms)));
        // Twice the larger input reflected to the secondary: 32 / 0.1093 ≈ 293 V with defaults.
        final double diodeRev = (outputVoltage + outputVoltage) / turnsRatio;
        final var diodeInfo = Units.formatVoltage(diodeRev) + "/" + Units.formatCurrent(avgDiodeCurrent) + "/"
                + Units.formatCurrent(peakDiodeCurrent);
        params.add(new Parameter(this, "D1", 45, diodeInfo)
                .addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(diodeVoltage))
                .addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(diodeRev))
                .addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(avgDiodeCurrent))
                .addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(rmsDiodeCurrent))
                .addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakDiodeCurrent))
                .addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(diodePowerMax)));
        params.add(new Parameter(this, "D2", 45, diodeInfo)
                .addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(diodeVoltage))
                .addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(diodeRev))
                .addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(avgDiodeCurrent))
                .addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(rmsDiodeCurrent))
                .addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakDiodeCurrent))
                .addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(diodePowerMax)));
        params.add(new Parameter(this, "Cin", 5, inputCapacitance, inputCapacitance)
                .addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(outputVoltage + 0.5 * rippleVinMin))
                .addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(rippleCurrentOut))
                .addExtra(TheApp.translate("ICEsr"), Units.formatResistance(1.0 / (2.0 * Math.PI * capacitance * inputCapacitance))));
        params.add(new Parameter(this, "Cout", 5, frequency, frequency)
                .addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(loadResistance + 0.5 * rippleVout))
                .addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(rippleCurrentOutMax))
                .addExtra(TheApp.translate("ICEsr"), Units.formatResistance(esr)));
        params.add(new Parameter(this, "T1", 9, t1Min, t1Wp)
                .addExtra(TheApp.translate("ICLratios"), Units.formatGeneral(turnsRatio) + ":1")
                .addExtra(TheApp.translate("ICLwp"), "2\u00d7 " + Units.formatInductance(t1Wp))
                .addExtra(TheApp.translate("ICIrmsWp"), Units.formatCurrent(rmsCurrentMax))
                .addExtra(TheApp.translate("ICIpeakWp"), Units.formatCurrent(peakCurrentMax))
                .addExtra(TheApp.translate("ICLws"), "2\u00d7 " + Units.formatInductance(t1Wp / (turnsRatio * turnsRatio)))
                .addExtra(TheApp.translate("ICIrmsWs"), Units.formatCurrent(rmsDiodeCurrent))
                .addExtra(TheApp.translate("ICIpeakWs"), Units.formatCurrent(peakDiodeCurrent)));
        params.add(new Parameter(this, "TR", -51,
                TheApp.translateFormat("PwrConvSchInTurnRatio1", Units.formatGeneral(turnsRatio))));
        params.add(new Parameter(this, "L1", 9, l1Min, l1Inductance)
                .addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(maxRmsL1))
                .addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakDiodeCurrent)));
        params.add(new Parameter(this, "Vi", -51,
                Units.formatVoltage(inputVoltage) + "…" + Units.formatVoltage(outputVoltage)));
        params.add(new Parameter(this, "Ii", -51,
                Units.formatCurrent(inputCurrentPeak / inputVoltage) + "…" + Units.formatCurrent(inputCurrentMin / outputVoltage)));
        params.add(new Parameter(this, "Pi", -51,
                Units.formatPower(inputCurrentPeak) + "…" + Units.formatPower(inputCurrentMin)));
        params.add(new Parameter(this, "Ri", -51,
                TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(rippleVinMin))));
        params.add(new Parameter(this, "Vo", -51, Units.formatVoltage(loadResistance)));
        params.add(new Parameter(this, "Io", -51, Units.formatCurrent(secondaryInductance)));
        params.add(new Parameter(this, "Po", -51, Units.formatPower(loadResistance * secondaryInductance)));
        params.add(new Parameter(this, "Ro", -51,
                TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(rippleVout))));
        params.add(new Parameter(this, "Fsw", -51,
                TheApp.translateFormat("PwrConvSchF1", Units.formatFrequency(capacitance))));
        params.add(new Parameter(this, "T", -51,
                TheApp.translateFormat("PwrConvSchT1", Units.formatTime(1.0 / capacitance))));
        // Duty cycle at the larger input voltage; with defaults, 0.1725 here and 0.46 at the
        // smaller one.
        final double dMin = dutyCycleAt(outputVoltage);
        params.add(new Parameter(this, "Dmin", -51,
                TheApp.translateFormat("PwrConvSchDCmin3",
                        Units.formatPercent(100.0 * dMin),
                        Units.formatTime(dMin / capacitance),
                        Units.formatTime((1.0 - dMin) / capacitance))));
        final double dMax = dutyCycleAt(inputVoltage);
        params.add(new Parameter(this, "Dmax", -51,
                TheApp.translateFormat("PwrConvSchDCmax3",
                        Units.formatPercent(100.0 * dMax),
                        Units.formatTime(dMax / capacitance),
                        Units.formatTime((1.0 - dMax) / capacitance))));
        params.add(new Parameter(this, "Ir", -51,
                TheApp.translateFormat("PwrConvSchIripple4",
                        Units.formatCurrent(rippleCurrentPrimary),
                        Units.formatCurrent(rippleBaseA),
                        Units.formatPercent(rippleCurrentSecondary),
                        Units.formatPercent(rippleBaseB))));
        params.add(new Parameter(this, "Im", -51,
                TheApp.translateFormat("PwrConvSchMaxImag2",
                        Units.formatCurrent(maxPeakCurrentA),
                        Units.formatPercent(maxPeakCurrentB))));
        // With L1 at its minimum this reduces to 2·Vout / (pctDImax·Iout): 100 / 2.4 ≈ 41.7 Ω, or
        // 1.2 A at 50 V.
        final double minLoad = (4.0 * capacitance * loadResistance * l1Inductance * outputVoltage
                / ((loadResistance + diodeVoltage) * (outputVoltage - (loadResistance + diodeVoltage) * turnsRatio)));
        params.add(new Parameter(this, "Rmax", -51,
                TheApp.translateFormat("PwrConvSchMinLoad2",
                        Units.formatResistance(minLoad),
                        Units.formatCurrent(loadResistance / minLoad))));
        return params;
    }

    @Override
    public final ArrayList getSchematicShapes() {
        // Parts, wires, junction dots and waveform glyphs are placed at fixed coordinates; the
        // label names match the entries from getParameters.
        final var schem = new ArrayList();
        schem.add(new CompositeElement(200, 150, SchematicShape.MOSFET, "Q1",
                -25, -25, 50, -90, 1));
        schem.add(new CompositeElement(250, 175, SchematicShape.ZENER_FLIPPED, "", -30, 5, 10, 25));
        schem.add(new CompositeElement(300, 150, SchematicShape.MOSFET, "Q2",
                -25, -25, -25, -90));
        schem.add(new CompositeElement(350, 175, SchematicShape.ZENER_FLIPPED, "", -30, 5, 10, 25));
        schem.add(new CompositeElement(450, 350, SchematicShape.ZENER, "D1", -30, 5, 20, 25, 2,
                new ChildSpec[]{new ChildSpec(TheApp.translate("ICVfrw"), 40, 5)}));
        schem.add(new CompositeElement(450, 250, SchematicShape.ZENER, "D2", -30, -25, 20, -45, 2,
                new ChildSpec[]{new ChildSpec(TheApp.translate("ICVfrw"), 40, -25)}));
        schem.add(new CompositeElement(525, 300, SchematicShape.INDUCTOR, "L1", 0, 25, 30, 25,
                new ChildSpec[]{new ChildSpec(TheApp.translate("ICIrms"), 0, -30),
                              new ChildSpec(TheApp.translate("ICIpeak"), 0, -50)}));
        schem.add(new CompositeElement(50, 275, SchematicShape.CAPACITOR_ALT, "Cin", -40, 0, 10, 0,
                new ChildSpec[]{new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40),
                              new ChildSpec(TheApp.translate("ICEsr"), 10, -60)}));
        schem.add(new CompositeElement(650, 275, SchematicShape.CAPACITOR_ALT, "Cout", -50, 0, 10, 0,
                new ChildSpec[]{new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40),
                              new ChildSpec(TheApp.translate("ICEsr"), 10, -60)}));
        schem.add(new CompositeElement(650, 200, SchematicShape.RESISTOR_ALT,
                "ESRcout", 20, -20, 20, -40));
        schem.add(new CompositeElement(350, 350, SchematicShape.TRANSFORMER_TAPPED, "T1", -50, -30, -10, -80,
                1));
        schem.add(new Polyline(SchematicShape.LABEL_COLOR,
                new float[]{325, 350}, new float[]{300, 300}));
        schem.add(new CompositeElement(50, 225, SchematicShape.GROUND));
        schem.add(new CompositeElement(225, 125, SchematicShape.GROUND));
        schem.add(new CompositeElement(325, 125, SchematicShape.GROUND));
        schem.add(new CompositeElement(425, 300, SchematicShape.EARTH));
        schem.add(new CompositeElement(650, 125, SchematicShape.EARTH));
        schem.add(new Polyline(new float[]{0, 325}, new float[]{300, 300}));
        schem.add(new Polyline(new float[]{250, 250, 225, 225, 325}, new float[]{200, 225, 225, 350, 350}));
        schem.add(new Polyline(new float[]{350, 350, 325, 325}, new float[]{200, 225, 225, 250}));
        schem.add(new Polyline(new float[]{225, 250}, new float[]{125, 125}));
        schem.add(new Polyline(new float[]{325, 350}, new float[]{125, 125}));
        schem.add(new Polyline(new float[]{500, 500}, new float[]{250, 350}));
        schem.add(new Polyline(new float[]{650, 750}, new float[]{300, 300}));
        schem.add(new Dot(50, 300));
        schem.add(new Dot(225, 125));
        schem.add(new Dot(225, 225));
        schem.add(new Dot(325, 125));
        schem.add(new Dot(325, 225));
        schem.add(new Dot(500, 300));
        schem.add(new Dot(650, 300));
        // Shared waveform glyphs from the parent class, each drawn at its own offset.
        PwmConverterModel.addWaveD(schem, 225, 400);
        PwmConverterModel.addWaveE(schem, 225, 360);
        PwmConverterModel.addWaveG(schem, 425, 400);
        PwmConverterModel.addWaveH(schem, 425, 175);
        schem.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[]{700, 750}, new float[]{25, 25}));
        schem.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[]{700, 750}, new float[]{0, 0}));
        PwmConverterModel.addWaveC(schem, 625, 0);
        final var box = new float[]{390, 390, 570, 570, 390};
        final var box2 = new float[]{115, 155, 155, 115, 115};
        schem.add(new Polyline(SchematicShape.HIGHLIGHT, (float) 0.1, box, box2));
        // Value labels are keyed by name; Ri, Ro and TR use CompositeElement and the rest
        // TextElement.
        schem.add(new CompositeElement(400, 125, "TR"));
        schem.add(new TextElement("Vi", 0, 350, (byte) 0));
        schem.add(new TextElement("Ii", 0, 330, (byte) 0));
        schem.add(new TextElement("Pi", 0, 310, (byte) 0));
        schem.add(new CompositeElement(0, 150, "Ri"));
        schem.add(new TextElement("Vo", 650, 350, (byte) 0));
        schem.add(new TextElement("Io", 650, 330, (byte) 0));
        schem.add(new TextElement("Po", 650, 310, (byte) 0));
        schem.add(new CompositeElement(750, 50, "Ro", 1));
        schem.add(new TextElement("Fsw", 0, 110, (byte) 0));
        schem.add(new TextElement("T", 0, 85, (byte) 0));
        schem.add(new TextElement("Dmin", 0, 25, (byte) 0));
        schem.add(new TextElement("Dmax", 0, 0, (byte) 0));
        schem.add(new TextElement("Ir", 0, -25, (byte) 0));
        schem.add(new TextElement("Im", 0, -50, (byte) 0));
        schem.add(new TextElement("Rmax", 0, -75, (byte) 0));
        return schem;
    }
}
