/*
 * Sizes the parts of a half-bridge PWM converter from entered input and output voltages, load
 * current, switching frequency, duty limit and ripple fractions, then reports part stresses, a
 * small-signal response and a schematic. calculate() copies the state map into fields.
 * computeParts() derives the turns-ratio and inductance limits, starts each part at its limit and
 * calls recalculate(). recalculate() runs accumulateRipple() at the higher and then the lower
 * input voltage to gather peak and RMS stresses, then sizes both capacitors. applyParameter()
 * takes one user override, checks its bounds and reruns the affected part of that chain;
 * getParameters(), solve() and the pole/zero methods only read the fields this chain leaves.
 */
package converter;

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
import gui.TheApp;

import java.util.ArrayList;

/**
 * Several inherited fields carry values other than their names suggest, as set by calculate().
 * loadResistance holds the Vout entry and secondaryInductance the Iout entry. capacitance holds
 * the switching frequency in hertz, and frequency holds the output capacitor value reported as
 * Cout.
 */
final class HalfBridgeBasic extends PwmConverterModel {

    // Design parameters
    private double dImagFraction, dImaxFraction, dcFraction, diodeForwardVoltage, inputRippleVoltage, outputRippleVoltage;

    // Limits computed in computeParts()
    private double maxTurnsRatio, minPrimaryInductance, minInductance;

    // Set by computeParts(), modifiable via applyParameter()
    private double turnsRatio, primaryInductance5, inductance;

    // Set by recalculate(); reported by getParameters()
    private double maxPrimaryCurrent, maxLossPercent, maxPrimaryRmsWp, maxInductorRms, inductorRippleCurrent,
	    ripplePercent, ripplePrimary, ripplePercentAtMax, maxSwitchRms, maxSwitchPeak, maxSwitchRipple, maxDiodeAverage,
	    maxDiodeRms, maxDiodePeak, maxDiodeLoss, maxInputRippleRms, maxOutputRippleRms, inputPowerMin, inputPowerMax;

    /**
     * Registers the eight design entries in the state map, each with a default text and two
     * numeric bounds. The DC bound stops just under 50, which keeps the duty fraction below one
     * half.
     */
    HalfBridgeBasic() {
	super(Topology.HalfBridgeBasic);
	minPrimaryInductance = minInductance = maxTurnsRatio = turnsRatio = primaryInductance5 = inductance = 0;
	maxPrimaryCurrent = maxLossPercent = maxPrimaryRmsWp = maxInductorRms = inductorRippleCurrent = ripplePercent = ripplePrimary = ripplePercentAtMax = maxSwitchRms = maxSwitchPeak = maxSwitchRipple = maxDiodeAverage = maxDiodeRms = maxDiodePeak = maxDiodeLoss = maxInputRippleRms = maxOutputRippleRms = inputPowerMin = inputPowerMax = 0;
	// Default rectifier drop in volts; applyParameter() lets D1/D2 replace it with any value above
	// 0 and below 3.
	diodeForwardVoltage = 0.5;
	dImagFraction = dImaxFraction = dcFraction = inputRippleVoltage = outputRippleVoltage = 0;
	ValueMap value = getState();
	value.put("Vinmin", new PropertyItem("PwrInVinMin", "80", 0.1, 800));
	value.put("Vinmax", new PropertyItem("PwrInVinMax", "440", 0.1, 800));
	value.put("Vout", new PropertyItem("PwrInVout", "12", 0.1, 800));
	value.put("Iout", new PropertyItem("PwrInIout", "10", 0.001, 500));
	value.put("Fsw", new PropertyItem("PwrConvInFswK", "200", 10, 10000));
	value.put("DC", new PropertyItem("PwrConvInDCmax", "46", 1, 49.99));
	value.put("dImag", new PropertyItem("PwrConvInImag", "10", 0.01, 50));
	value.put("dImax", new PropertyItem("PwrConvInDImax1", "20", 1, 200));
    }

    /**
     * On-time fraction for a given input voltage, n·(Vout+Vf)/Vin. With the defaults n starts at
     * 2.944, so dutyCycle(80) = 2.944·12.5/80 = 0.46, the DC limit, and dutyCycle(440) ≈ 0.084.
     */
    private double dutyCycle(double inputVoltage) {
	return turnsRatio * (loadResistance + diodeForwardVoltage) / inputVoltage;
    }

    /**
     * Iout·(Vout+2·Vf)/Vin, used with the input ripple voltage to size Cin. The defaults give
     * 10·13/80 = 1.625.
     */
    private double computeRatio(double inputVoltage, double loadCurrent) {
	return loadCurrent * (loadResistance + diodeForwardVoltage + diodeForwardVoltage) / inputVoltage;
    }

    /**
     * Reactance of the capacitor value held in frequency at the switching rate held in
     * capacitance. recalculate() and the Ro override use it as the output capacitor ESR.
     */
    private double outputResonance() {
	return 1 / (2 * Math.PI * capacitance * frequency);
    }

    // Derive frequency response
    @Override
    public final PwmSettings derive(PwmSettings response) throws CircuitException {
	// Hands the switching frequency, the Vout entry and the filter inductance to the shared
	// settings routine.
	return applyParams(response, capacitance, loadResistance, inductance);
    }

    // Label of the pole frequency
    @Override
    public final String[] getPoleNames() {
	// The same enabled flag also picks the branch in getPoleFrequencies() and solve(), so the
	// label matches the formula used.
	return enabled ? new String[] { "Fdp" } : new String[] { "Fp" };
    }

    // Value of the pole frequency
    @Override
    public final double[] getPoleFrequencies() {
	// With enabled set, the single pole is the LC corner 1/(2π√(L·C)), where C is the value held
	// in frequency.
	if (enabled) return new double[] { 1 / (2 * Math.PI * Math.sqrt(inductance * frequency)) };
	double input = inputVoltage;
	// These setup lines repeat those of the second branch of solve(), so the reported pole comes
	// from the same coefficients as the plotted response.
	double turnsProduct = transconductance * turnsRatio;
	double current1 = slopeCompensation * loadResistance / (turnsProduct * inductance);
	double current2 = (input / turnsRatio - loadResistance - diodeForwardVoltage) / (turnsProduct * inductance);
	double switchDuty = 2 * dutyCycle(input);
	// Vout/Iout, the load resistance; the defaults give 12/10 = 1.2.
	double loadReactance = loadResistance / secondaryInductance;
	// Twice the switching frequency.
	double cTotal = 2 * capacitance;
	double resonanceSquared = 1 / (inductance * Math.PI * Math.PI * cTotal * cTotal);
	double compensation = ((1 - switchDuty) * current1 / current2 + 0.5 - switchDuty) / (cTotal * inductance);
	double numerator = (frequency + resonanceSquared) * loadReactance + compensation * inductance;
	double denominator = compensation * loadReactance + 1;
	return new double[] { 1 / (2 * Math.PI * numerator / denominator) };
    }

    // Parameter names and values
    @Override
    public final String[] getZeroNames() {
	return new String[] { "Fz.esr" };
    }

    @Override
    public final double[] getZeroFrequencies() {
	// ESR zero of the output capacitor, 1/(2π·C·ESR), with C being the value held in frequency.
	return new double[] { 1 / (2 * Math.PI * frequency * esr) };
    }

    // frequency response
    @Override
    public final Complex[] solve(double freq[], Complex response[]) {
	// Writes into the caller's response array, which must hold at least freq.length entries, and
	// returns that same array.
	if (enabled) {
	    double input = inputVoltage;
	    // Stores the reciprocal of C·ESR, so omega/esrFreq below equals ω·C·ESR, the zero term of
	    // the numerator.
	    double esrFreq = 1 / (frequency * esr);
	    double gain = input / (turnsRatio * rampVoltage);
	    // L/R, the damping term; z is L·C, so each point is gain·(1+jωC·ESR)/(1−ω²LC+jωL/R).
	    double w = inductance * secondaryInductance / loadResistance;
	    double z = inductance * frequency;
	    for (int i = 0, len = freq.length; i < len; i++) {
		double omega = 2 * Math.PI * freq[i];
		response[i] = Complex.divide(new Complex(gain, gain * omega / esrFreq),
			new Complex(1 - omega * omega * z, omega * w));
	    }
	    return response;
	}
	double input = inputVoltage;
	double turnsProduct = transconductance * turnsRatio;
	double current1 = slopeCompensation * loadResistance / (turnsProduct * inductance);
	double current2 = (input / turnsRatio - loadResistance - diodeForwardVoltage) / (turnsProduct * inductance);
	double switchDuty = 2 * dutyCycle(input);
	double esrFreq = 1 / (frequency * esr);
	double loadReactance = loadResistance / secondaryInductance;
	double cTotal = 2 * capacitance;
	double resonanceSquared = 1 / (inductance * Math.PI * Math.PI * cTotal * cTotal);
	double compensation = ((1 - switchDuty) * current1 / current2 + 0.5 - switchDuty) / (cTotal * inductance);
	// term2 − ω²·term4 forms the real part of a third-order denominator, and ω·term3 − ω³·term5
	// forms the imaginary part. The numerator keeps the same ESR zero as the enabled branch.
	double term1 = turnsProduct * loadReactance;
	double term2 = compensation * loadReactance + 1;
	double term3 = (frequency + resonanceSquared) * loadReactance + compensation * inductance;
	double term4 = (compensation * frequency * loadReactance + resonanceSquared) * inductance;
	double term5 = resonanceSquared * frequency * inductance * loadReactance;
	for (int i = 0, len = freq.length; i < len; i++) {
	    double omega = 2 * Math.PI * freq[i];
	    double omega1 = omega;
	    double omega2 = omega * omega;
	    Complex numerator = new Complex(term1, 0);
	    Complex iFreq = new Complex(1, omega1 / esrFreq);
	    Complex product = Complex.multiply(numerator, iFreq);
	    Complex filter = new Complex(term2 - omega2 * term4, omega1 * term3 - omega1 * omega2 * term5);
	    response[i] = Complex.divide(product, filter);
	}
	return response;
    }

    // Component parameters by label
    @Override
    public final Parameter getParameter(String label, boolean returnNew) {
	// Builds a fresh Parameter for one part label from the current fields; any other label falls
	// through to null.
	switch (label) {
	case "Q1", "Q2" -> {
	    // The switch voltage shown is outputVoltage, which after calculate() holds the higher of
	    // the two input voltages.
	    return new Parameter(this, label, -50, "FET")
		    .addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(outputVoltage))
		    .addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(maxSwitchRms))
		    .addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(maxSwitchPeak))
		    .addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(maxSwitchRipple));
	}
	case "D1", "D2" -> {
	    return new Parameter(this, label, -12, diodeForwardVoltage, diodeForwardVoltage);
	}
	case "Cin" -> {
	    return new Parameter(this, label, 5, inputCapacitance, inputCapacitance);
	}
	case "Cout" -> {
	    // The Cout value lives in the inherited field frequency.
	    return new Parameter(this, label, 5, frequency, frequency);
	}
	case "T1" -> {
	    // Each sized part passes its lower limit and its chosen value, and applyParameter()
	    // enforces that limit.
	    return new Parameter(this, label, 9, minPrimaryInductance, primaryInductance5);
	}
	case "TR" -> {
	    return new Parameter(this, label, -42, maxTurnsRatio, turnsRatio);
	}
	case "L1" -> {
	    return new Parameter(this, label, 9, minInductance, inductance);
	}
	case "Ri" -> {
	    return new Parameter(this, label, -12, inputRippleVoltage, inputRippleVoltage);
	}
	case "Ro" -> {
	    return new Parameter(this, label, -12, outputRippleVoltage, outputRippleVoltage);
	}
	case "ESRcout" -> {
	    return new Parameter(this, label, 1, esr, esr);
	}
	}
	return null;
    }

    // Accept and calculate input parameters
    @Override
    public final void calculate(ValueMap v) throws CircuitException {
	// Field roles come from the entries read here: outputVoltage receives Vinmax, and the swap
	// below orders the pair.
	inputVoltage = v.getDouble("Vinmin");
	outputVoltage = v.getDouble("Vinmax");
	loadResistance = v.getDouble("Vout");
	secondaryInductance = v.getDouble("Iout");
	dImagFraction = v.getDouble("dImag") / 100;
	dImaxFraction = v.getDouble("dImax") / 100;
	dcFraction = v.getDouble("DC") / 100;
	// The entry is multiplied by 1000, so the default 200 becomes 200000 Hz.
	capacitance = 1000 * v.getDouble("Fsw");
	// Both ripple voltages default to 1 percent: 0.01·80 = 0.8 V at the input and 0.01·12 = 0.12 V
	// at the output. Using min() lets this line run before the swap.
	inputRippleVoltage = 0.01 * Math.min(inputVoltage, outputVoltage);
	outputRippleVoltage = 0.01 * loadResistance;
	// After the swap inputVoltage ≤ outputVoltage holds, which computeParts(), recalculate() and
	// getParameters() depend on to tell the low input from the high one.
	if (inputVoltage > outputVoltage) {
	    double voltage = inputVoltage;
	    inputVoltage = outputVoltage;
	    outputVoltage = voltage;
	}
    }

    // Nothing to update
    @Override
    public final void updateValues(double nodeValues[], double nodeMatrix[]) {
    }

    /**
     * Evaluates the switch, diode, winding and capacitor currents at one input
     * voltage and updates the running maxima.
     */
    private void accumulateRipple(double inputVoltage, double current) {
	double rmsLimit;
	double duty1, duty2, duty3;
	boolean resonance;

	// Input voltage reflected to the secondary, less the diode drop
	rmsLimit = inputVoltage / (turnsRatio + turnsRatio) - diodeForwardVoltage;
	// Chooses the mode by comparing the inductor ripple that continuous operation would give with
	// twice the load current. With the defaults at 440 V the left side is about 2.0 A against 20
	// A, so the continuous branch runs.
	resonance = ((rmsLimit - loadResistance) * (loadResistance + diodeForwardVoltage)
		/ ((rmsLimit + diodeForwardVoltage) * 2 * capacitance * inductance) <= current + current);
	if (resonance) {
	    // Continuous inductor current
	    duty1 = (loadResistance + diodeForwardVoltage) * turnsRatio / (capacitance * inputVoltage);
	    duty2 = 1 / (capacitance + capacitance) - duty1;
	    duty3 = 0;
	} else {
	    // Inductor current falls to zero within the period
	    duty1 = Math.sqrt(current * inductance * (loadResistance + diodeForwardVoltage)
		    / (capacitance * (rmsLimit - loadResistance) * (rmsLimit + diodeForwardVoltage)));
	    // Volt-second balance on the inductor sets the fall time, and duty3 is whatever remains of
	    // the half period.
	    duty2 = duty1 * (rmsLimit + diodeForwardVoltage) / (loadResistance + diodeForwardVoltage) - duty1;
	    duty3 = 1 / (capacitance + capacitance) - duty1 - duty2;
	}
	// In continuous mode Vin·duty1 is the same at every input voltage, so this current matches at
	// both calls. The defaults give 80·2.3 µs/(2·271 µH) ≈ 0.34 A at either end.
	double capCurrent = inputVoltage * duty1 / (primaryInductance5 + primaryInductance5);
	// Expresses capCurrent as a percentage of Iout·(Vout+Vf)/(Vin·duty1·Fsw). At the starting
	// design this is 0.34·100/3.4 ≈ 10, the dImag entry.
	double avgLoss = capCurrent * 100 / ((loadResistance + diodeForwardVoltage) * current / (inputVoltage * duty1 * capacitance));
	// Inductor ripple; at 440 V the defaults give 62.2·0.418 µs/13 µH ≈ 2.0 A, which is 20 percent
	// of Iout, the dImax entry.
	double rectWave = (rmsLimit - loadResistance) * duty1 / inductance;
	double lossPct = rectWave * 100 / current;
	double primaryPeak;
	double primaryValley;
	if (resonance) {
	    primaryPeak = current + rectWave * 0.5;
	    primaryValley = current - rectWave * 0.5;
	} else {
	    primaryPeak = (rmsLimit - loadResistance) * duty1 / inductance;
	    primaryValley = 0;
	}
	// Peak primary-side current: the inductor peak referred through the turns ratio plus half of
	// capCurrent.
	double supportCurrent = primaryPeak / turnsRatio + capCurrent * 0.5;
	double secValley;
	double switchAvg;
	double switchRms;
	double switchPeak;
	if (resonance) {
	    secValley = primaryValley / turnsRatio - capCurrent * 0.5;
	    switchAvg = capacitance * duty1 * 0.5 * (secValley + supportCurrent);
	    switchRms = Math.sqrt(capacitance * duty1 * computeSpread(secValley, supportCurrent));
	    switchPeak = Math.sqrt(2 * capacitance * duty1 * computeSpread(secValley, supportCurrent));
	} else {
	    // Without a valley the switch current is a ramp from zero, so its RMS and its peak-derived
	    // term use the one-third factor.
	    switchRms = supportCurrent * Math.sqrt(capacitance * duty1 / 3.0);
	    switchPeak = supportCurrent * Math.sqrt(2.0 * capacitance * duty1 / 3.0);
	    secValley = 0;
	    switchAvg = 0.5 * capacitance * duty1 * supportCurrent;
	}
	double diodeCurrentPeak = supportCurrent * 0.5 * turnsRatio;
	double diodeCurrentValley = 0.5 * (supportCurrent * turnsRatio - rectWave);
	double secPeak = primaryPeak - diodeCurrentPeak;
	double secValley2;
	if (resonance) {
	    secValley2 = primaryValley - diodeCurrentValley;
	} else {
	    secValley2 = 0;
	}
	double dwellCharge = 0.5 * capacitance * (duty1 * (primaryValley + primaryPeak)
		+ duty2 * (diodeCurrentValley + diodeCurrentPeak + secValley2 + secPeak));
	double zeroSum = diodeCurrentPeak - secPeak;
	double diodeRmsDwell;
	double diodeRmsConduction;
	if (resonance) {
	    diodeRmsDwell = Math.sqrt(capacitance * (duty1 * computeSpread(primaryValley, primaryPeak)
		    + duty2 * (computeSpread(secValley2, secPeak) + computeSpread(diodeCurrentValley, diodeCurrentPeak))));
	    diodeRmsConduction = Math.sqrt(2 * capacitance * (duty1 + duty2) * computeSpread(primaryValley, primaryPeak));
	} else {
	    diodeRmsDwell = Math.sqrt(capacitance
		    * (duty1 * computeSpread(0.0, primaryPeak) + duty2
			    * (computeSpread(0.0, secPeak) + computeSpread(diodeCurrentValley, diodeCurrentPeak)) + duty3
				    * (zeroSum * zeroSum / 3.0)));
	    diodeRmsConduction = Math
		    .sqrt(2 * capacitance * (duty1 * computeSpread(0.0, primaryPeak)
			    + duty2 * computeSpread(zeroSum, primaryPeak) + duty3 * computeSpread(0.0, zeroSum)));
	}
	// A zero-current interval (duty3) only occurs in the discontinuous branch, so the duty2 and
	// duty3 terms in the following formulas add up only in that case.
	double diodeAvg = switchAvg - supportCurrent;
	double diodeRms = Math
		.sqrt(2 * capacitance * (duty1 * computeSpread(diodeAvg, switchAvg - secValley) + (duty2 + duty3) * switchAvg * switchAvg));
	double battCurrentPeak = primaryValley - current;
	double battCurrentValley = primaryPeak - current;
	double battRmsDwell;
	if (resonance) {
	    battRmsDwell = Math
		    .sqrt(2 * capacitance * (duty1 + duty2) * computeSpread(battCurrentPeak, battCurrentValley));
	} else {
	    double dischargeTime = zeroSum - current;
	    battRmsDwell = Math
		    .sqrt(2 * capacitance * duty1 * computeSpread(battCurrentValley, battCurrentPeak) + 2 * capacitance * duty2 * computeSpread(dischargeTime, battCurrentValley) + 2 * capacitance * duty3 * computeSpread(0.0 - current, dischargeTime));
	}
	// The diode loss is twice the forward drop times dwellCharge, and dwellCharge also becomes the
	// diode average current reported below.
	double switchLoss = 2 * diodeForwardVoltage * dwellCharge;
	// Output power Vout·Iout plus the diode loss; recalculate() takes this as the input power at
	// each end.
	double battLoss = loadResistance * current + switchLoss;
	maxPrimaryCurrent = Math.max(maxPrimaryCurrent, capCurrent);
	maxLossPercent = Math.max(maxLossPercent, avgLoss);
	maxInductorRms = Math.max(maxInductorRms, diodeRmsConduction);
	inductorRippleCurrent = rectWave;
	ripplePercent = lossPct;
	maxSwitchRms = Math.max(maxSwitchRms, switchRms);
	maxPrimaryRmsWp = Math.max(maxPrimaryRmsWp, switchPeak);
	// The ripple is recorded only together with a new largest peak, so maxSwitchRipple always
	// belongs to the same operating point as maxSwitchPeak.
	if (maxSwitchPeak < supportCurrent) {
	    maxSwitchPeak = supportCurrent;
	    maxSwitchRipple = supportCurrent - secValley;
	}
	maxDiodeAverage = Math.max(maxDiodeAverage, dwellCharge);
	maxDiodeRms = Math.max(maxDiodeRms, diodeRmsDwell);
	maxDiodePeak = Math.max(maxDiodePeak, primaryPeak);
	maxDiodeLoss = Math.max(maxDiodeLoss, switchLoss);
	maxInputRippleRms = Math.max(maxInputRippleRms, diodeRms);
	maxOutputRippleRms = Math.max(maxOutputRippleRms, battRmsDwell);
	// Overwritten on every call; recalculate() copies it away after the first call.
	inputPowerMin = battLoss;
    }

    /**
     * Recalculate all loss parameters and derived values. Called from computeParts()
     * and applyParameter().
     */
    private void recalculate() {
	// Zero accumulators
	maxPrimaryCurrent = maxLossPercent = maxPrimaryRmsWp = maxInductorRms = inductorRippleCurrent = ripplePercent = ripplePrimary = ripplePercentAtMax = 0.0;
	// accumulateRipple() can only raise the maxima, so without this reset the values from the
	// previous design would survive a smaller new one.
	maxSwitchRms = maxSwitchPeak = maxSwitchRipple = maxDiodeAverage = maxDiodeRms = maxDiodePeak = maxDiodeLoss = maxInputRippleRms = maxOutputRippleRms = 0.0;
	inputPowerMin = inputPowerMax = 0.0;

	// Compute at maximum input voltage
	accumulateRipple(outputVoltage, secondaryInductance);
	ripplePrimary = inductorRippleCurrent;
	ripplePercentAtMax = ripplePercent;
	inputPowerMax = inputPowerMin;

	// Then at minimum input voltage
	accumulateRipple(inputVoltage, secondaryInductance);
	// Input capacitance from the charge per switching period and the allowed input ripple. The
	// defaults give 1.625/(2·0.8·200000) ≈ 5.1 µF.
	inputCapacitance = computeRatio(inputVoltage, secondaryInductance) / (2 * inputRippleVoltage * capacitance);

	// Output capacitor from the allowed output ripple
	frequency = ripplePrimary / (16 * capacitance * outputRippleVoltage);
	esr = outputResonance();
    }

    // Initial component values from the design inputs
    @Override
    public final void computeParts(double nodeValues[], double nodeMatrix[]) {
	// Largest turns ratio that still meets the output at the lower input with the DC limit. The
	// defaults give 80·0.46/12.5 = 2.944, so dutyCycle(inputVoltage) equals the DC fraction.
	maxTurnsRatio = inputVoltage * dcFraction / (loadResistance + diodeForwardVoltage);
	// Inductance that keeps the ripple at the higher input at dImax·Iout; the defaults give about
	// 13 µH. Because DC stays below 0.5, (Vout+Vf)·n stays below half of the lower input, so the
	// bracket stays positive.
	minInductance = (loadResistance + diodeForwardVoltage) * (outputVoltage / 2 - (loadResistance + diodeForwardVoltage) * maxTurnsRatio)
		/ (capacitance * dImaxFraction * secondaryInductance * outputVoltage);
	// Primary inductance that keeps the capCurrent percentage at dImag; the defaults give
	// 12.5·2.944²/(2·200000·10·0.1) ≈ 271 µH.
	minPrimaryInductance = (loadResistance + diodeForwardVoltage) * maxTurnsRatio * maxTurnsRatio
		/ (2 * capacitance * secondaryInductance * dImagFraction);
	// Each part starts at its limit, which discards any earlier TR, T1 or L1 override.
	turnsRatio = maxTurnsRatio;
	inductance = minInductance;
	primaryInductance5 = minPrimaryInductance;
	recalculate();
    }

    // Apply new parameter
    @Override
    public final void applyParameter(String name, double value, double v[], double matrix[]) throws CircuitException {
	// Checked for every name. A name not listed below passes this check and changes nothing.
	if (value <= 0) {
	    throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name, Units.formatGeneral(value)));
	}
	switch (name) {
	case "D1", "D2" -> {
	    if (value >= 3) {
		throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(3)));
	    }
	    diodeForwardVoltage = value;
	    // Rerunning computeParts() rebuilds all limits with the new drop and resets the turns
	    // ratio and both inductances to them.
	    computeParts(v, matrix);
	}
	case "Cin" -> {
	    inputCapacitance = value;
	    // The inverse of the Cin sizing in recalculate(): the new capacitance sets the ripple
	    // voltage, and nothing else is recomputed.
	    inputRippleVoltage = computeRatio(inputVoltage, secondaryInductance) / (2 * inputCapacitance * capacitance);
	}
	case "Cout" -> {
	    frequency = value;
	    // Only the output ripple voltage follows the new capacitance; esr keeps its earlier value.
	    outputRippleVoltage = ripplePrimary / (16 * capacitance * frequency);
	}
	case "T1" -> {
	    if (value < minPrimaryInductance) {
		throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(minPrimaryInductance)));
	    }
	    primaryInductance5 = value;
	    recalculate();
	}
	case "TR" -> {
	    // Accepted range is half the maximum ratio up to the maximum; with the defaults that is
	    // 1.472 to 2.944.
	    if (value < 0.5 * maxTurnsRatio) {
		throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatGeneral(0.5 * maxTurnsRatio)));
	    } else if (value > maxTurnsRatio) {
		throw new CircuitException(TheApp.translateFormat("SchExMustNotGreaterThan1", Units.formatGeneral(maxTurnsRatio)));
	    }
	    turnsRatio = value;
	    // A lower ratio raises the filter-inductor limit and lowers the primary limit, using the
	    // same formulas as computeParts().
	    minInductance = (loadResistance + diodeForwardVoltage) * (outputVoltage / 2 - (loadResistance + diodeForwardVoltage) * turnsRatio)
		    / (capacitance * dImaxFraction * secondaryInductance * outputVoltage);
	    minPrimaryInductance = (loadResistance + diodeForwardVoltage) * turnsRatio * turnsRatio
		    / (2 * capacitance * secondaryInductance * dImagFraction);
	    // Existing inductances are kept unless they fall below the new limits, in which case they
	    // are raised to them.
	    inductance = Math.max(inductance, minInductance);
	    primaryInductance5 = Math.max(primaryInductance5, minPrimaryInductance);
	    recalculate();
	}
	case "L1" -> {
	    if (value < minInductance) {
		throw new CircuitException(
			TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(minInductance)));
	    }
	    inductance = value;
	    recalculate();
	}
	case "Ri" -> {
	    // The bound of half the lower input also keeps the ripple voltage, and so the resulting
	    // Cin, positive and finite.
	    if (value >= 0.5 * inputVoltage) {
		throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(0.5 * inputVoltage)));
	    }
	    inputRippleVoltage = value;
	    inputCapacitance = computeRatio(inputVoltage, secondaryInductance) / (2 * inputRippleVoltage * capacitance);
	}
	case "Ro" -> {
	    if (value >= 0.5 * loadResistance) {
		throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(0.5 * loadResistance)));
	    }
	    outputRippleVoltage = value;
	    // Resizes the output capacitor and then derives esr from it, as recalculate() does.
	    frequency = ripplePrimary / (16 * capacitance * outputRippleVoltage);
	    esr = outputResonance();
	}
	case "ESRcout" -> {
	    esr = value;
	}
	}
    }

    // Not supported
    @Override
    public final void setParameter(String name, double value) throws CircuitException {
	// Individual parameters cannot be set by name here; changes go through applyParameter().
	throw new CircuitException();
    }

    // Parameters and extra information
    @Override
    public final ArrayList getParameters() {
	String turnsLabel;
	// Built in a fixed order: switches, rectifiers, capacitors, transformer, inductor, then the
	// summary lines.
	ArrayList list = new ArrayList();
	double inputMax = outputVoltage;

	// FETs
	list.add(new Parameter(this, "Q1", 48, Units.formatVoltage(inputMax) + "/" + Units.formatCurrent(maxSwitchRms) + "/" + Units.formatCurrent(maxSwitchPeak))
		.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(inputMax))
		.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(maxSwitchRms))
		.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(maxSwitchPeak))
		.addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(maxSwitchRipple)));
	list.add(new Parameter(this, "Q2", 48, Units.formatVoltage(inputMax) + "/" + Units.formatCurrent(maxSwitchRms) + "/" + Units.formatCurrent(maxSwitchPeak))
		.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(inputMax))
		.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(maxSwitchRms))
		.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(maxSwitchPeak))
		.addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(maxSwitchRipple)));

	// Rectifier
	double outputMax = outputVoltage;
	// Diode reverse voltage is the higher input divided by the turns ratio; the defaults give
	// 440/2.944 ≈ 149 V.
	double outputReverse = outputMax / turnsRatio;
	list.add(new Parameter(this, "D1", 45, Units.formatVoltage(outputReverse) + "/" + Units.formatCurrent(maxDiodeAverage)
		+ "/" + Units.formatCurrent(maxDiodePeak))
			.addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(diodeForwardVoltage))
			.addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(outputReverse))
			.addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(maxDiodeAverage))
			.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(maxDiodeRms))
			.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(maxDiodePeak))
			.addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(maxDiodeLoss)));
	list.add(new Parameter(this, "D2", 45, Units.formatVoltage(outputReverse) + "/" + Units.formatCurrent(maxDiodeAverage)
		+ "/" + Units.formatCurrent(maxDiodePeak))
			.addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(diodeForwardVoltage))
			.addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(outputReverse))
			.addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(maxDiodeAverage))
			.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(maxDiodeRms))
			.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(maxDiodePeak))
			.addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(maxDiodeLoss)));

	// Caps
	list.add(new Parameter(this, "Cin", 5, inputCapacitance, inputCapacitance)
		.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(0.5 * (outputVoltage + inputRippleVoltage)))
		.addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(maxInputRippleRms))
		.addExtra(TheApp.translate("ICEsr"),
			Units.formatResistance(1 / (2 * Math.PI * capacitance * inputCapacitance))));
	list.add(new Parameter(this, "Cout", 5, frequency, frequency)
		.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(loadResistance + 0.5 * outputRippleVoltage))
		.addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(maxOutputRippleRms))
		.addExtra(TheApp.translate("ICEsr"), Units.formatResistance(esr)));

	// Transformer
	turnsLabel = Units.formatGeneral(turnsRatio) + ":1";
	list.add(new Parameter(this, "T1", 9, minPrimaryInductance, primaryInductance5)
		.addExtra(TheApp.translate("ICLratios"), turnsLabel + ", " + turnsLabel)
		.addExtra(TheApp.translate("ICLwp"), Units.formatInductance(primaryInductance5))
		.addExtra(TheApp.translate("ICIrmsWp"), Units.formatCurrent(maxPrimaryRmsWp))
		.addExtra(TheApp.translate("ICIpeakWp"), Units.formatCurrent(maxSwitchPeak))
		.addExtra(TheApp.translate("ICLws"), "2\u00D7 "
			+ Units.formatInductance(primaryInductance5 / (turnsRatio * (turnsRatio)))) // Secondary inductance scales
												    // with the inverse square of
												    // the turns ratio
		.addExtra(TheApp.translate("ICIrmsWs"), Units.formatCurrent(maxDiodeRms))
		.addExtra(TheApp.translate("ICIpeakWs"), Units.formatCurrent(maxDiodePeak)));
	// Reports the turns ratio as text only.
	list.add(new Parameter(this, "TR", -51, TheApp.translateFormat("PwrConvSchInTurnRatio1", Units.formatGeneral(turnsRatio))));

	// Filter inductor
	list.add(new Parameter(this, "L1", 9, minInductance, inductance)
		.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(maxInductorRms))
		.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(maxDiodePeak)));

	// Other calculated values
	list.add(new Parameter(this, "Vi", -51, Units.formatVoltage(inputVoltage) + "\u2026" + Units.formatVoltage(outputVoltage)));
	// After recalculate(), inputPowerMin holds the low-input power and inputPowerMax the
	// high-input power, so each is divided by its own voltage.
	list.add(new Parameter(this, "Ii", -51, Units.formatCurrent(inputPowerMin / inputVoltage) + "\u2026"
		+ Units.formatCurrent(inputPowerMax / outputVoltage)));
	list.add(new Parameter(this, "Pi", -51, Units.formatPower(inputPowerMin) + "\u2026" + Units.formatPower(inputPowerMax)));
	list.add(new Parameter(this, "Ri", -51, TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(inputRippleVoltage))));
	list.add(new Parameter(this, "Vo", -51, Units.formatVoltage(loadResistance)));
	list.add(new Parameter(this, "Io", -51, Units.formatCurrent(secondaryInductance)));
	list.add(new Parameter(this, "Po", -51, Units.formatPower(loadResistance * secondaryInductance)));
	list.add(new Parameter(this, "Ro", -51, TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(outputRippleVoltage))));
	list.add(new Parameter(this, "Fsw", -51, TheApp.translateFormat("PwrConvSchF1", Units.formatFrequency(capacitance))));
	list.add(new Parameter(this, "T", -51, TheApp.translateFormat("PwrConvSchT1", Units.formatTime(1 / capacitance))));
	// The higher input gives the shortest on-time: with the defaults about 8.4 percent, or 0.42 µs
	// of the 5 µs period.
	double minDuty = dutyCycle(outputVoltage);
	list.add(new Parameter(this, "Dmin", -51,
		TheApp.translateFormat("PwrConvSchDCmin3", Units.formatPercent(minDuty * 100), Units.formatTime(minDuty / capacitance),
			Units.formatTime((1 - minDuty) / capacitance))));
	double maxDuty = dutyCycle(inputVoltage);
	list.add(new Parameter(this, "Dmax", -51,
		TheApp.translateFormat("PwrConvSchDCmax3", Units.formatPercent(maxDuty * 100), Units.formatTime(maxDuty / capacitance),
			Units.formatTime((1 - maxDuty) / capacitance))));
	// Shows the ripple at the lower input next to the ripple at the higher input, each as current
	// and as a percentage of Iout.
	list.add(new Parameter(this, "Ir", -51,
		TheApp.translateFormat("PwrConvSchIripple4", Units.formatCurrent(inductorRippleCurrent), Units.formatCurrent(ripplePrimary),
			Units.formatPercent(ripplePercent), Units.formatPercent(ripplePercentAtMax))));
	list.add(new Parameter(this, "Im", -51,
		TheApp.translateFormat("PwrConvSchMaxImag2", Units.formatCurrent(maxPrimaryCurrent), Units.formatPercent(maxLossPercent))));
	double outputV = outputVoltage;
	// Load at which the ripple at the higher input reaches the zero-current boundary. The defaults
	// give about 12 Ω and 12/12 = 1 A, half the 2 A ripple. The DC bound keeps the denominator
	// positive.
	double load = 4 * capacitance * loadResistance * inductance * outputV / ((loadResistance + diodeForwardVoltage)
		* (outputV - 2 * (loadResistance + diodeForwardVoltage) * turnsRatio));
	list.add(new Parameter(this, "Rmax", -51,
		TheApp.translateFormat("PwrConvSchMinLoad2", Units.formatResistance(load), Units.formatCurrent(loadResistance / load))));

	return list;
    }

    // Schematic drawing elements
    @Override
    public final ArrayList getSchematicShapes() {
	// Coordinates are in drawing units. The labels match those used by getParameter() and
	// getParameters(), so values attach to the drawn parts.
	ArrayList sv = new ArrayList();
	sv.add(new CompositeElement(250, 225, SchematicShape.MOSFET, "Q1", -35, 25, -35, 85));
	sv.add(new CompositeElement(300, 250, SchematicShape.ZENER_FLIPPED, "", -30, 5, 10, 25));
	sv.add(new CompositeElement(250, 0, SchematicShape.MOSFET, "Q2", -35, -25, -35, -90));
	sv.add(new CompositeElement(300, 25, SchematicShape.ZENER_FLIPPED, "", -30, 5, 10, 25));
	sv.add(new CompositeElement(425, 200, SchematicShape.ZENER, "D1", -30, 5, 20, 25, 2,
		new ChildSpec[] { new ChildSpec(TheApp.translate("ICVfrw"), 40, 5) }));
	sv.add(new CompositeElement(425, 100, SchematicShape.ZENER, "D2", -30, -25, 20, -45, 2,
		new ChildSpec[] { new ChildSpec(TheApp.translate("ICVfrw"), 40, -25) }));
	sv.add(new CompositeElement(500, 150, SchematicShape.INDUCTOR, "L1", 0, 25, 30, 25, new ChildSpec[] {
		new ChildSpec(TheApp.translate("ICIrms"), 0, -30), new ChildSpec(TheApp.translate("ICIpeak"), 0, -50) }));
	// Two Cin elements are drawn, one above the other, and both share the single Cin parameter.
	sv.add(new CompositeElement(50, 275, SchematicShape.CAPACITOR_ALT, "Cin", -40, 0, 10, 0, new ChildSpec[] {
		new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40), new ChildSpec(TheApp.translate("ICEsr"), 10, -60) }));
	sv.add(new CompositeElement(50, 175, SchematicShape.CAPACITOR_ALT, "Cin", -40, 0, 10, 0, new ChildSpec[] {
		new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40), new ChildSpec(TheApp.translate("ICEsr"), 10, -60) }));
	sv.add(new CompositeElement(625, 125, SchematicShape.CAPACITOR_ALT, "Cout", -50, 0, 10, 0, new ChildSpec[] {
		new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40), new ChildSpec(TheApp.translate("ICEsr"), 10, -60) }));
	sv.add(new CompositeElement(625, 50, SchematicShape.RESISTOR_ALT, "ESRcout", 20, -20, 20, -40));
	sv.add(new CompositeElement(325, 200, SchematicShape.TRANSFORMER_TAPPED, "T1", -40, -30, -60, -50, 1,
		new ChildSpec[] { new ChildSpec(TheApp.translate("ICIrmsWp"), -60, -70, 1),
			new ChildSpec(TheApp.translate("ICIpeakWp"), -60, -90, 1) }));
	sv.add(new CompositeElement(50, 125, SchematicShape.GROUND));
	sv.add(new CompositeElement(275, -25, SchematicShape.GROUND));
	sv.add(new CompositeElement(400, 150, SchematicShape.EARTH));
	sv.add(new CompositeElement(625, -25, SchematicShape.EARTH));
	sv.add(new Polyline(new float[] { 0, 300, 300 }, new float[] { 300, 300, 275 }));
	sv.add(new Polyline(new float[] { 50, 50, 150, 150, 300 }, new float[] { 225, 200, 200, 100, 100 }));
	sv.add(new Polyline(new float[] { 300, 300, 275, 275, 300 }, new float[] { 50, 75, 75, 200, 200 }));
	sv.add(new Polyline(new float[] { 275, 300 }, new float[] { -25, -25 }));
	sv.add(new Polyline(new float[] { 475, 475 }, new float[] { 100, 200 }));
	sv.add(new Polyline(new float[] { 625, 725 }, new float[] { 150, 150 }));
	sv.add(new Dot(50, 200));
	sv.add(new Dot(50, 300));
	sv.add(new Dot(275, -25));
	sv.add(new Dot(275, 75));
	sv.add(new Dot(275, 200));
	sv.add(new Dot(275, 300));
	sv.add(new Dot(300, 200));
	sv.add(new Dot(475, 150));
	sv.add(new Dot(625, 150));
	// Places waveform sketches beside the switches, the rectifiers and the output.
	addWaveD(sv, 325, 275);
	addWaveE(sv, 325, 0);
	addWaveG(sv, 425, 250);
	addWaveH(sv, 425, 25);
	sv.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[] { 675, 725 }, new float[] { -125, -125 }));
	sv.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[] { 675, 725 }, new float[] { -150, -150 }));
	addWaveC(sv, 600, -150);
	sv.add(new Polyline(SchematicShape.HIGHLIGHT, 0.1f, new float[] { 340, 340, 520, 520, 340 },
		new float[] { -60, -20, -20, -60, -60 }));
	// Label-only elements mark where the TR, Ri and Ro parameter texts appear.
	sv.add(new CompositeElement(350, -50, "TR"));
	sv.add(new TextElement("Vi", 0, 350, (byte) 0));
	sv.add(new TextElement("Ii", 0, 330, (byte) 0));
	sv.add(new TextElement("Pi", 0, 310, (byte) 0));
	sv.add(new CompositeElement(0, 50, "Ri"));
	sv.add(new TextElement("Vo", 650, 200, (byte) 0));
	sv.add(new TextElement("Io", 650, 180, (byte) 0));
	sv.add(new TextElement("Po", 650, 160, (byte) 0));
	sv.add(new CompositeElement(750, -100, "Ro", 1));
	// Text lines for the summary parameters, placed in the same order as getParameters() adds
	// them.
	sv.add(new TextElement("Fsw", 0, -50, (byte) 0));
	sv.add(new TextElement("T", 0, -75, (byte) 0));
	sv.add(new TextElement("Dmin", 0, -125, (byte) 0));
	sv.add(new TextElement("Dmax", 0, -150, (byte) 0));
	sv.add(new TextElement("Ir", 0, -175, (byte) 0));
	sv.add(new TextElement("Im", 0, -200, (byte) 0));
	sv.add(new TextElement("Rmax", 0, -225, (byte) 0));
	return sv;
    }
}
