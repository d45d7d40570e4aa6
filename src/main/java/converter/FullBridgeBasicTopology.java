/*
 * Sizes a full-bridge PWM converter with a tapped transformer secondary, two rectifier diodes, an
 * output inductor and input and output capacitors, then reports part stresses, draws the schematic
 * and gives a small-signal transfer function. Calls are expected in this order: calculate copies
 * the user entries into fields, computeParts derives the turns ratio and minimum inductances and
 * calls recalculate, and applyParameter later changes one part and repeats only the steps that
 * depend on it. recalculate runs computeStageCurrents at the highest and then the lowest input
 * voltage and keeps worst-case peak and RMS values in fields. getParameter, getParameters and the
 * pole, zero and solve methods read those fields. After calculate, several inherited fields hold
 * values unlike their names: outputVoltage is the higher input voltage, loadResistance the output
 * voltage, secondaryInductance the output current, capacitance the switching frequency in hertz
 * and frequency the output capacitance.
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
 * Converter: Full bridge.
 */
final class FullBridgeBasicTopology extends PwmConverterModel {

	/**
	 * A fraction, not a percent: calculate divides the entry by 100, so the default 10 becomes
	 * 0.10. It sits in the divisor of the minimum transformer inductance, so a larger ratio allows
	 * a smaller inductance.
	 */
	private double rippleCurrentRatio; // dImag
	/**
	 * A fraction taken from the dImax entry (the default 20 becomes 0.20). It divides the minimum
	 * output inductance in the same way.
	 */
	private double maxRippleRatio; // dImax
	/**
	 * Maximum duty cycle as a fraction (46 becomes 0.46). It is used only to derive the turns
	 * ratio in computeParts.
	 */
	private double dutyCycle2; // DC

	/**
	 * Forward drop of each rectifier diode in volts. It changes only through the D1 or D2
	 * parameter, which must stay below 3 V.
	 */
	private double diodeVoltage;
	/**
	 * calculate starts each ripple at 1 percent of its voltage. The Ri and Ro cases of
	 * applyParameter let the user set them, and the matching capacitor is then derived from them.
	 */
	private double inputRippleVoltage, outputRippleVoltage;
	/**
	 * maxTurnsRatio is the ratio derived in computeParts. turnsRatio is the ratio in use, which
	 * the TR case may lower to no less than half of maxTurnsRatio.
	 */
	private double maxTurnsRatio, turnsRatio;
	/**
	 * Each pair holds a computed minimum and the chosen value. applyParameter rejects a chosen
	 * value below its minimum.
	 */
	private double minTransformerInductance, transformerInductance;
	private double minOutputInductance, outputInductance;

	/**
	 * Largest magnetizing current, and its percent share of the reflected load current.
	 * computeStageCurrents keeps both as maxima.
	 */
	private double maxCurrentStress, maxInputCurrentPct;
	private double transformerRmsCurrent;
	private double inductorRmsCurrent;
	/**
	 * Output-inductor ripple in amperes and as a percent of output current, both from the most
	 * recent computeStageCurrents call only.
	 */
	private double rippleDeltaCurrent, ripplePercent;
	/**
	 * Copies of the ripple amperes and percent, taken after the highest-input-voltage pass in
	 * recalculate. secondaryRippleCurrent therefore holds a percentage.
	 */
	private double primaryRippleCurrent, secondaryRippleCurrent;
	private double primaryRmsCurrent;
	/**
	 * Highest primary peak current, and the primary ripple at that same operating point.
	 */
	private double peakCurrent, rippleAtMaxRms;
	private double diodeAverageCurrent, diodeRmsCurrent, diodePeakCurrent, diodePowerDissipation;
	private double cinRippleCurrent, coutRippleCurrent;

	// Input power at minimal and maximal input voltage
	private double inputPower, inputPowerMax;


	FullBridgeBasicTopology() {
		super(Topology.FullBridgeBasic);
		diodeVoltage = 0.5;
		// Every derived value starts at zero and stays zero in the reports until computeParts has
		// run.
		rippleCurrentRatio = maxRippleRatio = dutyCycle2 = inputRippleVoltage = outputRippleVoltage = maxTurnsRatio =
				turnsRatio = minTransformerInductance = transformerInductance = minOutputInductance =
				outputInductance = maxCurrentStress = maxInputCurrentPct = transformerRmsCurrent =
						inductorRmsCurrent = rippleDeltaCurrent = ripplePercent = primaryRippleCurrent =
								secondaryRippleCurrent = primaryRmsCurrent = peakCurrent = rippleAtMaxRms =
										diodeAverageCurrent = diodeRmsCurrent = diodePeakCurrent =
												diodePowerDissipation = cinRippleCurrent = coutRippleCurrent =
														inputPower = inputPowerMax = 0;

		// These keys are exactly the ones calculate reads. Fsw is entered in kHz and DC, dImag and
		// dImax in percent; calculate converts them.
		ValueMap vm = getState();
		vm.put("Vinmin", new PropertyItem("PwrInVinMin", "36", 0.1, 800.0));
		vm.put("Vinmax", new PropertyItem("PwrInVinMax", "75", 0.1, 800.0));
		vm.put("Vout",   new PropertyItem("PwrInVout",   "3.3", 0.1, 800.0));
		vm.put("Iout",   new PropertyItem("PwrInIout",   "30", 0.001, 500.0));
		vm.put("Fsw",    new PropertyItem("PwrConvInFswK", "240", 10.0, 10000.0));
		vm.put("DC",     new PropertyItem("PwrConvInDCmax", "46", 1.0, 49.99));
		vm.put("dImag",  new PropertyItem("PwrConvInImag", "10", 0.01, 50.0)); // dImag
		vm.put("dImax",  new PropertyItem("PwrConvInDImax1", "20", 1.0, 200.0)); // dImax
	}

	// Duty cycle derived from the input voltage.
	private double inputDutyCycle(double vin) {
		// This inverts the turns-ratio formula of computeParts. With the default ratio 8.7158, 3.3
		// V output and 0.5 V drop, 36 V gives 33.12/72 = 0.46, the entered maximum. 75 V gives
		// 33.12/150 = 0.2208.
		return turnsRatio * (loadResistance + diodeVoltage) / (vin + vin);
	}

	// Input current from the output power including both diode drops.
	private double inputCurrentRippleRatio(double vin, double mag) {
		// Computes (Vout + 2·VD)·Iout/Vin. With defaults at 36 V this is 4.3·30/36 ≈ 3.58 A, which
		// recalculate and the Cin and Ri cases divide by 2·ripple·fsw.
		return (loadResistance + diodeVoltage + diodeVoltage) * mag / vin;
	}

	// ESR equal to the output capacitor's reactance at the switching frequency
	private double outputLcFrequency() {
		// Because frequency holds Cout, this equals 1/(2π·fsw·Cout). Storing it in esr puts the
		// zero from getZeroFrequencies exactly at the switching frequency.
		return 1 / (2 * Math.PI * capacitance * frequency);
	}

	// ================================================================
	//  Transfer functions
	// ================================================================

	@Override
	public PwmSettings derive(PwmSettings fr)
			throws CircuitException {
		// Hands the switching frequency (capacitance), the output voltage (loadResistance) and the
		// chosen output inductance to applyParams of the base model.
		return applyParams(fr, capacitance, loadResistance, outputInductance);
	}

	/**
	 * The single name returned here pairs with the single value from getPoleFrequencies, which
	 * tests the same enabled flag.
	 */
	@Override
	public String[] getPoleNames() {
		// f0 = 1/(2*pi*sqrt(L * Cout))
		return enabled ? new String[] {"Fdp"} : new String[] {"Fp"};
	}

	@Override
	public double[] getPoleFrequencies() {
		// enabled chooses between the plain LC double pole and a single pole built from the
		// current-loop terms. solve branches on the same flag, so the pole and the response agree.
		if (enabled) {
			// frequency holds Cout, so this is 1/(2π√(L·Cout)). For example, 0.737 µH with 1 mF
			// gives about 5.9 kHz.
			final double f = 1.0 / (2 * Math.PI * Math.sqrt(outputInductance * frequency));
			return new double[] {f};
		} else {
			// inputVoltage is the lower input voltage after the swap in calculate.
			final double Vin = inputVoltage;
			final double Vout = loadResistance;
			final double VD = diodeVoltage;
			// These terms repeat the constants of the second branch of solve. numer1 equals the
			// constant coefficient of its denominator polynomial and denom equals the first-order
			// coefficient.
			double l1n = transconductance * turnsRatio;
			double term1 = slopeCompensation * Vout / (l1n * outputInductance);
			double term2 = (Vin / turnsRatio - Vout - VD) / (l1n * outputInductance);
			double term3 = 2 * inputDutyCycle(Vin);
			double term4 = Vout / secondaryInductance;
			double term5 = 2 * capacitance;
			double term6 = 1.0 / (outputInductance * Math.PI * Math.PI * term5 * term5);
			double part1 = ((1 - term3) * term1 / term2 + 0.5 - term3) / (term5 * outputInductance);
			double numer1 = part1 * term4 + 1;
			double denom = (frequency + term6) * term4 + part1 * outputInductance;
			// numer1/denom is the low-frequency root in rad/s, and dividing by 2π gives hertz.
			return new double[] {1.0 / (denom * 2 * Math.PI / numer1)};
		}
	}

	/**
	 * One name in both enabled states, pairing with the single value from getZeroFrequencies.
	 */
	@Override
	public String[] getZeroNames() {
		// f0 = 1/(2*pi*ESR*Cout)
		return new String[] {"Fz.esr"};
	}

	@Override
	public double[] getZeroFrequencies() {
		// While esr comes from outputLcFrequency, this equals the switching frequency. After the
		// ESRcout case sets esr directly, the zero moves with that value.
		return new double[] {1/(2 * Math.PI * frequency * esr)};
	}


	/**
	 * Each entry of f is in hertz. The result is written into the caller's array s, which must be
	 * at least f.length long, and s is returned.
	 */
	@Override
	public Complex[] solve(double[] f, Complex[] s) {
		if (enabled) {
			double Vin = inputVoltage;
			// ESR zero in rad/s, 1/(Cout·ESR).
			double wz = 1.0 / (frequency * esr);
			// Low-frequency gain at the lowest input voltage, scaled by the turns ratio and the
			// ramp voltage.
			double k = Vin / (turnsRatio * rampVoltage);
			// Iout/Vout is 1/R of the load, so q = L/R and p = L·Cout. The denominator 1 − ω²LC +
			// jωL/R is the second-order output-filter response.
			double q = outputInductance * secondaryInductance / loadResistance;
			double p = outputInductance * frequency;
			for (int i = 0, sl = f.length; i < sl; i++) {
				final double w = 2 * Math.PI * f[i];
				// Numerator k(1 + jω/wz) adds the ESR zero.
				final Complex numer = new Complex(k, k * w / wz);
				final Complex denom = new Complex(1 - w * w * p, w * q);
				s[i] = Complex.divide(numer, denom);
			}
		} else {
			final double Vin = inputVoltage;
			final double VD = diodeVoltage;
			double l1n = transconductance * turnsRatio;
			double term1 = slopeCompensation * loadResistance / (l1n * outputInductance);
			double term2 = (Vin / turnsRatio - loadResistance - VD) / (l1n * outputInductance);
			// Twice the duty cycle at the lowest input voltage, 0.92 with the defaults.
			double dc2 = 2 * inputDutyCycle(Vin);
			// Q holds the same ESR zero in rad/s as wz in the first branch.
			double Q = 1.0 / (frequency * esr);
			double term3 = loadResistance / secondaryInductance;
			double fs2 = 2 * capacitance;
			double denom1 = 1.0 / (outputInductance * Math.PI * Math.PI * fs2 * fs2);
			double p1 = ((1 - dc2) * term1 / term2 + 0.5 - dc2) / (fs2 * outputInductance);
			// term4 is the constant numerator. The denominator coefficients are term5 (constant),
			// term6 (ω), term7 (ω²) and term8 (ω³).
			double term4 = l1n * term3;
			double term5 = p1 * term3 + 1;
			double term6 = (frequency + denom1) * term3 + p1 * outputInductance;
			double term7 = (p1 * frequency * term3 + denom1) * outputInductance;
			double term8 = denom1 * frequency * outputInductance * term3;
			for (int i = 0, sl = f.length; i < sl; i++) {
				final double w = 2 * Math.PI * f[i];
				final double w2 = w * w;
				final Complex numer12 = new Complex(term4, 0);
				// The real part is term5 − ω²·term7 and the imaginary part is ω·term6 − ω³·term8,
				// so the loop builds a cubic in jω.
				final Complex denom12 = new Complex(term5 - w2 * term7, w * term6 - w * w2 * term8);
				final Complex tmp = new Complex(1, w / Q);
				// Constant gain times the ESR zero, divided by the cubic.
				s[i] = Complex.divide(Complex.multiply(numer12, tmp), denom12);
			}
		}
		return s;
	}


	@Override
	public Parameter getParameter(String id, boolean dc) {
		// Returns one Parameter per listed id and null for any other id, such as "Vi" or "Fsw".
		// The dc argument is not read.
		switch (id) {
		case "Q1":
		case "Q2":
		case "Q3":
		case "Q4":
			// All four switches share one set of stress values, because the primary currents are
			// computed once for the bridge.
			return new Parameter(this, id, -50, "FET")
					.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(outputVoltage))
					.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(primaryRmsCurrent))
					.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakCurrent))
					.addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(rippleAtMaxRms));
		case "D1":
		case "D2":
			return new Parameter(this, id, -12, diodeVoltage, diodeVoltage);
		case "Cin":
			return new Parameter(this, id, 5, inputCapacitance, inputCapacitance);
		case "Cout":
			// The value passed is frequency, which holds the output capacitance.
			return new Parameter(this, id, 5, frequency, frequency);
		case "T1":
			// Minimum first, then the chosen value. These are the same bounds applyParameter
			// enforces.
			return new Parameter(this, id, 9, minTransformerInductance, transformerInductance);
		case "TR":
			return new Parameter(this, id, -42, maxTurnsRatio, turnsRatio);
		case "L1":
			return new Parameter(this, id, 9, minOutputInductance, outputInductance);
		case "Ri":
			return new Parameter(this, id, -12, inputRippleVoltage, inputRippleVoltage);
		case "Ro":
			return new Parameter(this, id, -12, outputRippleVoltage, outputRippleVoltage);
		case "ESRcout":
			return new Parameter(this, id, 1, esr, esr);
		}
		return null;
	}


	@Override
	public void calculate(ValueMap vm)
			throws CircuitException {
		// If the two entries are reversed they are swapped below. Later code can then take
		// inputVoltage as the lowest and outputVoltage as the highest input voltage.
		inputVoltage = vm.getDouble("Vinmin");
		outputVoltage = vm.getDouble("Vinmax");
		loadResistance = vm.getDouble("Vout");
		secondaryInductance = vm.getDouble("Iout");
		rippleCurrentRatio = vm.getDouble("dImag") / 100.0; // dImag
		maxRippleRatio = vm.getDouble("dImax") / 100.0; // dImax
		dutyCycle2 = vm.getDouble("DC") / 100.0;
		// Converts kHz to Hz: the entry 240 becomes 240000.
		capacitance = 1000.0 * vm.getDouble("Fsw");
		// The minimum is taken before the swap, so reversed entries still give 1 percent of the
		// lower voltage, 0.36 V by default.
		inputRippleVoltage = Math.min(inputVoltage, outputVoltage) * 0.01; // 1 percent of input voltage
		outputRippleVoltage = loadResistance * 0.01; // 1 percent of output voltage
		if (inputVoltage > outputVoltage) {
			double tmp = inputVoltage;
			inputVoltage = outputVoltage;
			outputVoltage = tmp;
		}
	}


	/**
	 * Nothing needs updating here; all derived values change in computeParts and applyParameter.
	 */
	@Override
	public void updateValues(double[] nlList, double[] nnList) {}


	@Override
	public void computeParts(double[] nlList, double[] nnList) {
		// The ratio puts the duty cycle at the lowest input voltage at DC: 2·36·0.46/3.8 = 8.7158.
		// Setting both fields discards any earlier TR choice.
		turnsRatio = maxTurnsRatio = 2 * inputVoltage * dutyCycle2 / (loadResistance + diodeVoltage);
		// Because DC is below 0.5, (Vout+VD)·n = 2·Vinmin·DC stays below Vinmax, so the bracket
		// stays positive. With defaults, 3.8·(75 − 33.12)/(2·240000·0.2·30·75) ≈ 0.737 µH.
		outputInductance = minOutputInductance = (loadResistance + diodeVoltage) * (outputVoltage - (loadResistance + diodeVoltage) * turnsRatio) / (2 * capacitance * maxRippleRatio * secondaryInductance * outputVoltage);
		// With defaults, 3.8·8.7158²/(2·240000·30·0.1) ≈ 200 µH. Earlier T1 and L1 choices are
		// replaced.
		transformerInductance = minTransformerInductance = (loadResistance + diodeVoltage) * turnsRatio * turnsRatio / (2 * capacitance * secondaryInductance * rippleCurrentRatio);
		// Rebuilds the stress values and recomputes Cin, Cout and esr from the ripple targets.
		recalculate();
	}


	@Override
	public void applyParameter(String id, double v, double[] nlList, double[] nnList)
			throws CircuitException {
		// Zero and negative values are rejected for every id. An unlisted positive id falls
		// through the switch with no effect.
		if (v <= 0) {
			throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", id, Units.formatGeneral(v)));
		}
		switch (id) {
		// Only esr changes; the ripple values and currents are left as they are.
		case "ESRcout":
			esr = v;
			break;
		case "D1":
		case "D2":
			// The diode drop enters the turns ratio and both minimum inductances, so computeParts
			// rebuilds everything and discards earlier TR, T1 and L1 choices.
			if (v >= 3.0) { throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(3.0))); }
			diodeVoltage = v;
			computeParts(nlList, nnList);
			break;
		case "Cin":
			inputCapacitance = v;
			// Inverse of the Ri case: ripple = input-current term/(2·Cin·fsw).
			inputRippleVoltage	= inputCurrentRippleRatio(inputVoltage, secondaryInductance) / (2 * inputCapacitance * capacitance);
			break;
		case "Cout":
			frequency = v;
			// Ripple = ΔI/(16·fsw·Cout), where ΔI is the inductor ripple saved from the
			// highest-input pass.
			outputRippleVoltage = primaryRippleCurrent / (16 * capacitance * frequency);
			break;
		case "T1":
			// Values below the minimum are rejected, and any larger value is accepted.
			if (v < minTransformerInductance) { throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(minTransformerInductance))); }
			transformerInductance = v;
			recalculate();
			break;
		case "TR":
			// Allowed window is half the derived ratio up to the derived ratio, about 4.36 to 8.72
			// with the defaults.
			if (v < 0.5 * maxTurnsRatio) { throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatGeneral(0.5 * maxTurnsRatio))); }
			if (v > maxTurnsRatio)       { throw new CircuitException(TheApp.translateFormat("SchExMustNotGreaterThan1", Units.formatGeneral(maxTurnsRatio))); }
			turnsRatio = v;
			// Lowering n raises the minimum output inductance, because Vinmax − (Vout+VD)·n grows.
			// The minimum transformer inductance falls with n².
			minOutputInductance		= (loadResistance + diodeVoltage) * (outputVoltage - (loadResistance + diodeVoltage) * turnsRatio) /
					(2 * capacitance * maxRippleRatio * secondaryInductance * outputVoltage);
			minTransformerInductance	= (loadResistance + diodeVoltage) * turnsRatio * turnsRatio /
					(2 * capacitance * secondaryInductance * rippleCurrentRatio);
			// Chosen inductances are raised only when they fall below the new minimum; larger
			// choices are kept.
			outputInductance = Math.max(outputInductance, minOutputInductance);
			transformerInductance = Math.max(transformerInductance, minTransformerInductance);
			recalculate();
			break;
		case "L1":
			if (v < minOutputInductance) { throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(minOutputInductance))); }
			outputInductance = v;
			recalculate();
			break;
		case "Ri":
			// Ri must stay below half the lowest input voltage. Cin is then solved from the same
			// relation as in the Cin case.
			if (v >= 0.5 * inputVoltage) { throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(0.5 * inputVoltage))); }
			inputRippleVoltage = v;
			inputCapacitance = inputCurrentRippleRatio(inputVoltage, secondaryInductance) / (2 * inputRippleVoltage * capacitance);
			break;
		case "Ro":
			// Ro must stay below half the output voltage. Cout is solved from it, and esr then
			// follows Cout, replacing any ESRcout value.
			if (v >= 0.5 * loadResistance) { throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(0.5 * loadResistance))); }
			outputRippleVoltage = v;
			frequency = primaryRippleCurrent / (16 * capacitance * outputRippleVoltage);
			esr = outputLcFrequency();
			break;
		}
	}


	@Override
	public void setParameter(String id, double v) throws CircuitException { throw new CircuitException(); }


	@Override
	public ArrayList getParameters() {
		// The ids here match the labels placed in getSchematicShapes, which show these values.
		final ArrayList<Parameter> list = new ArrayList<>();
		// Switch voltage rating is the highest input voltage.
		double v = outputVoltage;
		list.add(new Parameter(this, "Q1", 48,
				Units.formatVoltage(v) + "/" + Units.formatCurrent(primaryRmsCurrent) + "/" + Units.formatCurrent(peakCurrent))
		.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(v))
		.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(primaryRmsCurrent))
		.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakCurrent))
		.addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(rippleAtMaxRms)));
		list.add(new Parameter(this, "Q2", 48,
				Units.formatVoltage(v) + "/" + Units.formatCurrent(primaryRmsCurrent) + "/" + Units.formatCurrent(peakCurrent))
		.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(v))
		.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(primaryRmsCurrent))
		.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakCurrent))
		.addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(rippleAtMaxRms)));
		list.add(new Parameter(this, "Q3", 48,
				Units.formatVoltage(v) + "/" + Units.formatCurrent(primaryRmsCurrent) + "/" + Units.formatCurrent(peakCurrent))
		.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(v))
		.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(primaryRmsCurrent))
		.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakCurrent))
		.addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(rippleAtMaxRms)));
		list.add(new Parameter(this, "Q4", 48,
				Units.formatVoltage(v) + "/" + Units.formatCurrent(primaryRmsCurrent) + "/" + Units.formatCurrent(peakCurrent))
		.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(v))
		.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(primaryRmsCurrent))
		.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakCurrent))
		.addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(rippleAtMaxRms)));
		// Diode reverse voltage is 2·Vinmax/n, 150/8.7158 ≈ 17.2 V with the defaults.
		v = (outputVoltage + outputVoltage) / turnsRatio;
		list.add(new Parameter(this, "D1", 45,
				Units.formatVoltage(v) + "/" + Units.formatCurrent(diodeAverageCurrent) + "/" + Units.formatCurrent(diodePeakCurrent))
		.addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(diodeVoltage))
		.addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(v))
		.addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(diodeAverageCurrent))
		.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(diodeRmsCurrent))
		.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(diodePeakCurrent))
		.addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(diodePowerDissipation)));
		list.add(new Parameter(this, "D2", 45,
				Units.formatVoltage(v) + "/" + Units.formatCurrent(diodeAverageCurrent) + "/" + Units.formatCurrent(diodePeakCurrent))
		.addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(diodeVoltage))
		.addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(v))
		.addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(diodeAverageCurrent))
		.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(diodeRmsCurrent))
		.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(diodePeakCurrent))
		.addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(diodePowerDissipation)));
		// Rated voltage is the highest input plus half the ripple. The ESR shown is
		// 1/(2π·fsw·Cin), the same rule outputLcFrequency applies to Cout.
		list.add(new Parameter(this, "Cin", 5, inputCapacitance, inputCapacitance)
				.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(outputVoltage + 0.5 * inputRippleVoltage))
				.addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(cinRippleCurrent))
				.addExtra(TheApp.translate("ICEsr"), Units.formatResistance(1 / (2 * Math.PI * capacitance * inputCapacitance))));
		list.add(new Parameter(this, "Cout", 5, frequency, frequency)
				.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(loadResistance + 0.5 * outputRippleVoltage))
				.addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(coutRippleCurrent))
				.addExtra(TheApp.translate("ICEsr"), Units.formatResistance(esr)));
		// The ratio appears once per secondary half. Each half's inductance is Lp/n², about 200
		// µH/76 ≈ 2.6 µH with the defaults.
		String ratio = Units.formatGeneral(turnsRatio) + ":1";
		list.add(new Parameter(this, "T1", 9,
				minTransformerInductance, transformerInductance)
		.addExtra(TheApp.translate("ICLratios"), ratio + ", " + ratio)
		.addExtra(TheApp.translate("ICLwp"), Units.formatInductance(transformerInductance))
		.addExtra(TheApp.translate("ICIrmsWp"), Units.formatCurrent(transformerRmsCurrent))
		.addExtra(TheApp.translate("ICIpeakWp"), Units.formatCurrent(peakCurrent))
		.addExtra(TheApp.translate("ICLws"), "2\u00D7 " + Units.formatInductance(transformerInductance / (turnsRatio * turnsRatio)))
		.addExtra(TheApp.translate("ICIrmsWs"), Units.formatCurrent(diodeRmsCurrent))
		.addExtra(TheApp.translate("ICIpeakWs"), Units.formatCurrent(diodePeakCurrent)));
		list.add(new Parameter(this, "TR", -51,
				TheApp.translateFormat("PwrConvSchInTurnRatio1", Units.formatGeneral(turnsRatio))));
		list.add(new Parameter(this, "L1", 9,
				minOutputInductance, outputInductance)
		.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(inductorRmsCurrent))
		.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(diodePeakCurrent)));
		// Ranges run from the lowest to the highest input voltage, joined by an ellipsis
		// character.
		list.add(new Parameter(this, "Vi", -51,
				Units.formatVoltage(inputVoltage) + "\u2026" + Units.formatVoltage(outputVoltage)));
		// Input power from the lowest-input pass is divided by the lowest voltage, and
		// inputPowerMax from the highest-input pass by the highest voltage.
		list.add(new Parameter(this, "Ii", -51,
				Units.formatCurrent(inputPower/inputVoltage) + "\u2026" + Units.formatCurrent(inputPowerMax/outputVoltage)));
		list.add(new Parameter(this, "Pi", -51,
				Units.formatPower(inputPower) + "\u2026" + Units.formatPower(inputPowerMax)));
		list.add(new Parameter(this, "Ri", -51,
				TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(inputRippleVoltage)))); // Vripple
		list.add(new Parameter(this, "Vo", -51,
				Units.formatVoltage(loadResistance)));
		list.add(new Parameter(this, "Io", -51,
				Units.formatCurrent(secondaryInductance)));
		// Output power is Vout·Iout, 99 W with the defaults.
		list.add(new Parameter(this, "Po", -51,
				Units.formatPower(loadResistance * secondaryInductance)));
		list.add(new Parameter(this, "Ro", -51,
				TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(outputRippleVoltage)))); // Vripple
		list.add(new Parameter(this, "Fsw", -51,
				TheApp.translateFormat("PwrConvSchF1", Units.formatFrequency(capacitance))));
		// Period 1/fsw, about 4.17 µs at 240 kHz.
		list.add(new Parameter(this, "T", -51,
				TheApp.translateFormat("PwrConvSchT1", Units.formatTime(1 / capacitance))));
		// Smallest duty cycle, at the highest input: 0.2208 with the defaults, about 0.92 µs on
		// time.
		double dc = inputDutyCycle(outputVoltage);
		list.add(new Parameter(this, "Dmin", -51,
				TheApp.translateFormat("PwrConvSchDCmin3", Units.formatPercent(dc * 100), Units.formatTime(dc / capacitance), Units.formatTime((1 - dc) / capacitance))));
		// Largest duty cycle, at the lowest input: 0.46, about 1.92 µs on time.
		dc = inputDutyCycle(inputVoltage);
		list.add(new Parameter(this, "Dmax", -51,
				TheApp.translateFormat("PwrConvSchDCmax3", Units.formatPercent(dc * 100), Units.formatTime(dc / capacitance), Units.formatTime((1 - dc) / capacitance))));
		list.add(new Parameter(this, "Ir", -51,
				TheApp.translateFormat("PwrConvSchIripple4", Units.formatCurrent(rippleDeltaCurrent), Units.formatCurrent(primaryRippleCurrent), Units.formatPercent(ripplePercent), Units.formatPercent(secondaryRippleCurrent))));
		list.add(new Parameter(this, "Im", -51,
				TheApp.translateFormat("PwrConvSchMaxImag2", Units.formatCurrent(maxCurrentStress), Units.formatPercent(maxInputCurrentPct)))); // Imax
		// With L at its minimum this reduces to 4·Vout/(2·dImax·Iout). For the defaults that is
		// 13.2/12 = 1.1 Ω, and the current 3.3/1.1 = 3 A is half the allowed ripple.
		double Rmin = 4 * capacitance * loadResistance * outputInductance * outputVoltage /
				((loadResistance + diodeVoltage) * (outputVoltage - (loadResistance + diodeVoltage) * turnsRatio));
		// Shown under the id Rmax, which labels this entry in the schematic.
		list.add(new Parameter(this, "Rmax", -51, // Rmin
				TheApp.translateFormat("PwrConvSchMinLoad2", Units.formatResistance(Rmin), Units.formatCurrent(loadResistance / Rmin))));
		return list;
	}

	@Override
	public ArrayList getSchematicShapes() {
		// Drawing order: parts with label offsets, ground symbols, wires, junction dots,
		// waveforms, then text entries bound to the getParameters ids.
		ArrayList list = new ArrayList<>();
		// Each of the four MOSFETs has a flipped zener symbol drawn beside it.
		list.add(new CompositeElement(200, 225, SchematicShape.MOSFET, "Q1",         -35, 50, -35, 110));
		list.add(new CompositeElement(250, 250, SchematicShape.ZENER_FLIPPED, "",            -30, 5, 10, 25));
		list.add(new CompositeElement(300, 225, SchematicShape.MOSFET, "Q2",        -35, 50, -35, 85));
		list.add(new CompositeElement(350, 250, SchematicShape.ZENER_FLIPPED, "",            -30, 5, 10, 25));
		list.add(new CompositeElement(200, 0, SchematicShape.MOSFET, "Q3",          -35, -25, -35, -90));
		list.add(new CompositeElement(250, 25, SchematicShape.ZENER_FLIPPED, "",             -30, 5, 10, 25));
		list.add(new CompositeElement(300, 0, SchematicShape.MOSFET, "Q4",          -35, -25, -35, -115));
		list.add(new CompositeElement(350, 25, SchematicShape.ZENER_FLIPPED, "",             -30, 5, 10, 25));
		list.add(new CompositeElement(475, 200, SchematicShape.ZENER, "D1",             -30, 5, 20, 25, 2,
				new ChildSpec[] {new ChildSpec(TheApp.translate("ICVfrw"), 40, 5)}));
		list.add(new CompositeElement(475, 100, SchematicShape.ZENER, "D2",             -30, -25, 20, -45, 2,
				new ChildSpec[] {new ChildSpec(TheApp.translate("ICVfrw"), 40, -25)}));
		list.add(new CompositeElement(550, 150, SchematicShape.INDUCTOR, "L1",              0, 25, 30, 25,
				new ChildSpec[] {new ChildSpec(TheApp.translate("ICIrms"), 0, -30),
				new ChildSpec(TheApp.translate("ICIpeak"), 0, -50)}));
		list.add(new CompositeElement(50, 275, SchematicShape.CAPACITOR_ALT, "Cin",              -40, 0, 10, 0,
				new ChildSpec[] {new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40),
				new ChildSpec(TheApp.translate("ICEsr"), 10, -60)}));
		list.add(new CompositeElement(675, 125, SchematicShape.CAPACITOR_ALT, "Cout",            -50, 0, 10, 0,
				new ChildSpec[] {new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40),
				new ChildSpec(TheApp.translate("ICEsr"), 10, -60)}));
		list.add(new CompositeElement(675, 50, SchematicShape.RESISTOR_ALT, "ESRcout", 20, -20, 20, -40));
		// Tapped transformer, whose child labels show the primary RMS and peak currents.
		list.add(new CompositeElement(375, 200, SchematicShape.TRANSFORMER_TAPPED, "T1",          -40, -30, -60, -50, 1,
				new ChildSpec[] {new ChildSpec(TheApp.translate("ICIrmsWp"), -60, -70, 1),
				new ChildSpec(TheApp.translate("ICIpeakWp"), -60, -90, 1)}));
		list.add(new CompositeElement(50, 225, SchematicShape.GROUND));
		list.add(new CompositeElement(225, -25, SchematicShape.GROUND));
		list.add(new CompositeElement(325, -25, SchematicShape.GROUND));
		list.add(new CompositeElement(450, 150, SchematicShape.EARTH));
		list.add(new CompositeElement(675, -25, SchematicShape.EARTH));
		list.add(new Polyline(          new float[] {0, 350, 350}, new float[] {300, 300, 275}));
		list.add(new Polyline(          new float[] {250, 250, 225, 225, 250}, new float[] {50, 75, 75, 200, 200}));
		list.add(new Polyline(          new float[] {250, 250}, new float[] {275, 300}));
		list.add(new Polyline(          new float[] {225, 350}, new float[] {100, 100}));
		list.add(new Polyline(          new float[] {225, 250}, new float[] {-25, -25}));
		list.add(new Polyline(          new float[] {350, 350, 325, 325, 350}, new float[] {50, 75, 75, 200, 200}));
		list.add(new Polyline(          new float[] {325, 350}, new float[] {-25, -25}));
		list.add(new Polyline(          new float[] {525, 525}, new float[] {100, 200}));
		list.add(new Polyline(          new float[] {675, 775}, new float[] {150, 150}));
		// Dots mark wire junctions.
		list.add(new Dot(50, 300));
		list.add(new Dot(225, -25));
		list.add(new Dot(225, 75));
		list.add(new Dot(225, 100));
		list.add(new Dot(225, 200));
		list.add(new Dot(225, 300));
		list.add(new Dot(250, 300));
		list.add(new Dot(325, -25));
		list.add(new Dot(325, 75));
		list.add(new Dot(325, 200));
		list.add(new Dot(325, 300));
		list.add(new Dot(350, 200));
		list.add(new Dot(525, 150));
		list.add(new Dot(675, 150));
		// Waveform sketches come from the base model's addWave helpers.
		addWaveD(list, 150, 360);
		addWaveE(list, 275, 360);
		addWaveE(list, 50, 0);
		addWaveD(list, 375, 0);
		addWaveG(list, 475, 250);
		addWaveH(list, 475, 25);
		list.add(new Polyline(SchematicShape.CONTRAST_COLOR,    new float[] {725, 775}, new float[] {-125, -125}));
		list.add(new Polyline(SchematicShape.CONTRAST_COLOR,    new float[] {725, 775}, new float[] {-150, -150}));
		addWaveC(list, 650, -150);
		// Highlighted box spanning x 390 to 570 and y −60 to −20, which frames the TR entry placed
		// at (400, −50).
		list.add(new Polyline(SchematicShape.HIGHLIGHT, 0.1F,    new float[] {390, 390, 570, 570, 390}, new float[] {-60, -20, -20, -60, -60}));
		list.add(new CompositeElement(400, -50, "TR"));
		// The text ids match the Parameter ids, so each label displays that value.
		list.add(new TextElement("Vi", 0, 350, (byte) 0));
		list.add(new TextElement("Ii", 0, 330, (byte) 0));
		list.add(new TextElement("Pi", 0, 310, (byte) 0));
		list.add(new CompositeElement(0, 150, "Ri"));
		list.add(new TextElement("Vo", 675, 200, (byte) 0));
		list.add(new TextElement("Io", 675, 180, (byte) 0));
		list.add(new TextElement("Po", 675, 160, (byte) 0));
		list.add(new CompositeElement(775, -100, "Ro", 1));
		list.add(new TextElement("Fsw", 0, 100, (byte) 0));
		list.add(new TextElement("T", 0, 75, (byte) 0));
		list.add(new TextElement("Dmin", 0, -150, (byte) 0));
		list.add(new TextElement("Dmax", 0, -175, (byte) 0));
		list.add(new TextElement("Ir", 0, -200, (byte) 0));
		list.add(new TextElement("Im", 0, -225, (byte) 0));
		list.add(new TextElement("Rmax", 0, -250, (byte) 0));
		return list;
	}


	// Computes the operating currents for the given primary input voltage and
	// output current. Peak, RMS and loss values are kept as the maximum over
	// successive calls; ripple values and input power are those of the last call.
	private void computeStageCurrents(double v, double c) {
		// Secondary voltage after the rectifier diode
		final double Vin = v / turnsRatio - diodeVoltage;
		// Ip is the output current. D holds the switching frequency, from capacitance.
		final double Ip = c;
		final double D = capacitance;
		// The left side equals (Vs − Vout)·t0/L with the first-branch t0, which is the inductor
		// ripple. The first branch therefore holds while the ripple is at most 2·Ip, so the
		// current stays above zero. At 36 V with defaults the ripple is 0.86 A against 60 A.
		final boolean discont = ((Vin - loadResistance) * (loadResistance + diodeVoltage) /
				(2 * D * (Vin + diodeVoltage) * outputInductance) <= Ip + Ip);
		double t0, t1, t2;

		if (discont) {
			// On time within the half period 1/(2·fsw). At 36 V, 3.8/(480000·4.1305) ≈ 1.917 µs of
			// 2.083 µs, leaving t1 ≈ 0.167 µs.
			t0 = (loadResistance + diodeVoltage) / (2 * D * (Vin + diodeVoltage));
			t1 = 1 / (D + D) - t0;
			t2 = 0;
		} else {
			// In the other branch, t0 comes from the output charge and t2 takes what remains of
			// the half period.
			t0 = Math.sqrt(Ip * outputInductance * (loadResistance + diodeVoltage) / (D * (Vin - loadResistance) * (Vin + diodeVoltage)));
			t1 = t0 * (Vin + diodeVoltage) / (loadResistance + diodeVoltage) - t0;
			t2 = 1 / (D + D) - t0 - t1;
		}

		// Magnetizing current and its share of the reflected load current
		final double IPm = v * t0 / transformerInductance;
		final double m0p = IPm * 100 / ((loadResistance + diodeVoltage) * Ip / (v * 2 * t0 * D));
		// Output inductor ripple and its percentage of the output current
		final double IPpm2 = (Vin - loadResistance) * t0 / outputInductance;
		final double m2p = IPpm2 * 100 / Ip;
		// Secondary peak currents
		final double IPmax, IPmin;
		// In the first branch the peaks sit half the ripple either side of Ip. In the other branch
		// the current starts from zero.
		if (discont) {
			IPmax = Ip + IPpm2 * 0.5;
			IPmin = Ip - IPpm2 * 0.5;
		} else {
			IPmax = (Vin - loadResistance) * t0 / outputInductance;
			IPmin = 0;
		}
		// Peak values for input primary current
		final double IPmaxin = IPmax / turnsRatio + IPm * 0.5;
		final double IPminin;
		final double Pd, IrmsPrim, Prms;
		if (discont) {
			IPminin = IPmin / turnsRatio - IPm * 0.5;
			// Pd averages the primary current over the on time. Doubled, it becomes IPavg2 for the
			// input-capacitor ripple.
			Pd = t0 * 0.5 * D * (IPminin + IPmaxin);
			IrmsPrim = Math.sqrt(t0 * D * computeSpread(IPminin, IPmaxin));
			Prms = Math.sqrt(t0 * 2 * D * computeSpread(IPminin, IPmaxin));
		} else {
			IPminin = 0;
			Pd = t0 * 0.5 * D * IPmaxin;
			IrmsPrim = IPmaxin * Math.sqrt(t0 * D / 3.0);
			Prms = IPmaxin * Math.sqrt(2 * D * t0 / 3.0);
		}
		// Diode current levels during the freewheeling interval
		final double irmsW2a = IPmaxin * 0.5 * turnsRatio;
		final double irmsW2b = 0.5 * (IPmaxin * turnsRatio - IPpm2);
		final double irmsL2a = IPmax - IPmaxin * 0.5 * turnsRatio;
		final double irmsL2b = discont ? IPmin - irmsW2b : 0;
		final double valley = irmsW2a - irmsL2a;

		// Average rectifier diode current
		final double Id = 0.5 * D * (t0 * (IPmin + IPmax) + t1 * (irmsW2b + irmsW2a + irmsL2b + irmsL2a));
		// RMS currents of the diode and of the output inductor
		final double IrmsD, IrmsL;
		// RMS sums weight each interval's computeSpread by its duration times fsw.
		if (discont) {
			IrmsD = Math.sqrt(D * (t0 * computeSpread(IPmin, IPmax) + t1 * (computeSpread(irmsL2b, irmsL2a) + computeSpread(irmsW2b, irmsW2a))));
			IrmsL = Math.sqrt(2 * D * (t0 + t1) * computeSpread(IPmin, IPmax));
		} else {
			IrmsD = Math.sqrt(D * (t0 * computeSpread(0.0, IPmax) + t1 * (computeSpread(0.0, irmsL2a) + computeSpread(irmsW2b, irmsW2a)) +
					t2 * (valley * valley / 3.0)));
			IrmsL = Math.sqrt(2 * D * t0 * computeSpread(0.0, IPmax) + 2 * D * t1 * computeSpread(valley, IPmax) +
					2 * D * t2 * computeSpread(0.0, valley));
		}
		// Input capacitor ripple current
		final double IPavg2 = Pd * 2;
		final double ICin = Math.sqrt(2 * D * (t0 * computeSpread(IPavg2 - IPmaxin, Pd + Pd - IPminin) + (t1 + t2) * IPavg2 * IPavg2));
		// Output capacitor ripple current
		final double ICoutMin = IPmin - Ip;
		final double ICoutMax = IPmax - Ip;
		final double ICout;
		if (discont) {
			ICout = Math.sqrt(2 * D * (t0 + t1) * computeSpread(ICoutMin, ICoutMax));
		} else {
			final double ICoutValley = valley - Ip;
			ICout = Math.sqrt(2 * D * (t0 * computeSpread(ICoutMin, ICoutMax) + t1 * computeSpread(ICoutMax, ICoutValley) +
					t2 * computeSpread(ICoutValley, 0.0 - Ip)));
		}
		// Conduction loss uses twice the drop times the average diode current. Pin adds it to the
		// output power Vout·Ip.
		final double PdDiode = 2 * diodeVoltage * Id;
		final double Pin = loadResistance * Ip + PdDiode;
		// Stress values keep the larger of this call and earlier ones. This is why recalculate
		// zeroes them first.
		maxCurrentStress = Math.max(maxCurrentStress, IPm);
		maxInputCurrentPct = Math.max(maxInputCurrentPct, m0p);
		inductorRmsCurrent = Math.max(inductorRmsCurrent, IrmsL);
		rippleDeltaCurrent = IPpm2;
		ripplePercent = m2p;
		primaryRmsCurrent = Math.max(primaryRmsCurrent, IrmsPrim);
		transformerRmsCurrent = Math.max(transformerRmsCurrent, Prms);
		// Peak and ripple are updated together, so rippleAtMaxRms belongs to the same operating
		// point.
		if (peakCurrent < IPmaxin) {
			peakCurrent = IPmaxin;
			rippleAtMaxRms = IPmaxin - IPminin;
		}
		diodeAverageCurrent = Math.max(diodeAverageCurrent, Id);
		diodeRmsCurrent = Math.max(diodeRmsCurrent, IrmsD);
		diodePeakCurrent = Math.max(diodePeakCurrent, IPmax);
		diodePowerDissipation = Math.max(diodePowerDissipation, PdDiode);
		cinRippleCurrent = Math.max(cinRippleCurrent, ICin);
		coutRippleCurrent = Math.max(coutRippleCurrent, ICout);
		// inputPower is overwritten on each call; recalculate copies the first result into
		// inputPowerMax.
		inputPower = Pin;
	}

	private void recalculate() {
		// Zeroing first stops maxima computed from old part values from surviving.
		maxCurrentStress = maxInputCurrentPct = transformerRmsCurrent = inductorRmsCurrent = rippleDeltaCurrent =
				ripplePercent = primaryRippleCurrent = secondaryRippleCurrent = primaryRmsCurrent = peakCurrent =
						rippleAtMaxRms = diodeAverageCurrent = diodeRmsCurrent = diodePeakCurrent =
								diodePowerDissipation = cinRippleCurrent = coutRippleCurrent = inputPower =
										inputPowerMax = 0.0;
		// The highest-input pass runs first, and its ripple and input power are saved before the
		// second pass overwrites them.
		computeStageCurrents(outputVoltage, secondaryInductance);
		primaryRippleCurrent = rippleDeltaCurrent;
		secondaryRippleCurrent = ripplePercent;
		inputPowerMax = inputPower;
		// The lowest-input pass leaves inputPower and the current ripple fields.
		computeStageCurrents(inputVoltage, secondaryInductance);
		// Input and Output
		inputCapacitance = inputCurrentRippleRatio(inputVoltage, secondaryInductance) / (2 * inputRippleVoltage * capacitance);
		// Cout uses the ripple saved from the highest-input pass, and esr then follows Cout.
		frequency = primaryRippleCurrent / (16 * capacitance * outputRippleVoltage);
		esr = outputLcFrequency();
	}
}
