/*
 * Sizes the parts of a boost converter from its input voltage range, output voltage and current,
 * switching frequency and allowed inductor ripple, and models its control-to-output response.
 * calculate copies the parameter map into inherited fields, computeParts derives inductor,
 * capacitors and ESR from them, and applyParameter lets one part be overridden and recomputes the
 * parts that depend on it. getParameters and getSchematicShapes then turn the state into labelled
 * values and a drawing, while solve and the pole and zero methods evaluate the small-signal
 * response. Several inherited fields carry other quantities: loadResistance holds Vout,
 * secondaryInductance Iout, capacitance the switching frequency in Hz, frequency the output
 * capacitance and outputVoltage the maximum input voltage. calculate must run before computeParts,
 * and both before the other methods, because they all read the fields these two set.
 */
package converter;

import core.CircuitException;
import core.Complex;
import core.Parameter;
import core.PropertyItem;
import core.Units;
import core.ValueMap;
import drawing.SchematicShape;
import drawing.ChildSpec;
import drawing.CompositeElement;
import drawing.Dot;
import drawing.Polyline;
import drawing.TextElement;
import gui.TheApp;

import java.util.ArrayList;

/**
 * Keeps derived part values in its own fields and in the inherited ones, so every method depends
 * on the order calculate, computeParts, then optional applyParameter calls.
 */
final class BoostCalculator extends PwmConverterModel {

	/**
	 * Forward voltage of the diode; it is added to Vout in every duty and current formula and
	 * changes only through the "D1" parameter.
	 */
	private double diodeDrop = 0.5;
	/**
	 * Allowed inductor ripple as a fraction of input current, e.g. 25 percent becomes 0.25.
	 */
	private double dImaxRatio = 0.0;
	/**
	 * Allowed ripple voltages in volts; calculate seeds them at 1 percent of the lower input and
	 * of Vout.
	 */
	private double rippleVin = 0.0, rippleVout = 0.0;
	/**
	 * lMin is the inductance computeParts derives and the lower bound for "L1"; inductance may
	 * later be raised above it.
	 */
	private double inductance = 0.0, lMin = 0.0;

	/**
	 * Registers the six user inputs with default text and min/max ranges; Fsw is entered in kHz
	 * and dImax in percent.
	 */
	BoostCalculator() {
		super(Topology.BoostBasic);
		ValueMap params = getState();
		params.put("Vinmin", new PropertyItem("PwrInVinMin", "4", 0.1, 500.0));
		params.put("Vinmax", new PropertyItem("PwrInVinMax", "6", 0.1, 500.0));
		params.put("Vout", new PropertyItem("PwrInVout", "15", 1.0, 10000.0));
		params.put("Iout", new PropertyItem("PwrInIout", "1", 0.001, 500.0));
		params.put("Fsw", new PropertyItem("PwrConvInFswK", "600", 10.0, 10000.0));
		params.put("dImax", new PropertyItem("PwrConvInDImax1", "25", 1.0, 200.0));
	}

	/**
	 * Ideal boost duty D = 1 - vin/(Vout+Vd); with Vout 15, Vd 0.5 and vin 4 it gives 11.5/15.5 ≈
	 * 0.742, and 0.645 at vin 6.
	 */
	private double dutyCycle(double vin) {
		return (loadResistance + diodeDrop - vin) / (loadResistance + diodeDrop);
	}

	/**
	 * Input current for a lossless conversion of iout at Vout+Vd; 1 A out from 4 V in gives 3.875
	 * A.
	 */
	private double reflectCurrent(double vin, double iout) {
		return iout * (loadResistance + diodeDrop) / vin;
	}

	/**
	 * Same as reflectCurrent but always uses the Iout held in secondaryInductance.
	 */
	private double avgInputCurrent(double vin) {
		return secondaryInductance * (loadResistance + diodeDrop) / vin;
	}

	/**
	 * Peak-to-peak inductor ripple vin·D/(Fsw·L); inductance is zero until computeParts runs, so
	 * earlier calls divide by zero.
	 */
	private double rippleCurrent(double vin) {
		return vin * dutyCycle(vin) / (capacitance * inductance);
	}

	/**
	 * Average input current plus half the ripple at the minimum input; with the defaults and L ≈
	 * 10 µH that is 3.875 + 0.247 ≈ 4.12 A.
	 */
	private double peakCurrent() {
		double vin = inputVoltage;
		return avgInputCurrent(vin) + 0.5 * rippleCurrent(vin);
	}

	/**
	 * Switch RMS current of a trapezoid of height idc and ripple iac, conducting for fraction D.
	 */
	private double rmsCurrent() {
		double vin = inputVoltage;
		double idc = avgInputCurrent(vin);
		double iac = rippleCurrent(vin);
		return Math.sqrt(dutyCycle(vin) * (idc*idc + iac*iac/12.0));
	}

	private double ripplePeak() {
		return rippleCurrent(inputVoltage);
	}

	/**
	 * Highest voltage across the switch, Vout plus the diode drop.
	 */
	private double totalOutputVoltage() {
		return loadResistance + diodeDrop;
	}

	/**
	 * Algebraically equals Iout, since (1 - D) cancels the vin/(Vout+Vd) ratio in the average
	 * input current.
	 */
	private double diodeCurrent(double vin) {
		return avgInputCurrent(vin) * (1.0 - dutyCycle(vin));
	}

	private double diodePower(double vin) {
		return diodeDrop * diodeCurrent(vin);
	}

	/**
	 * Gives the resistance whose corner with the output capacitor (held in frequency) sits at Fsw;
	 * computeParts stores it as the ESR, about 32 mΩ for 8.2 µF at 600 kHz.
	 */
	private double cornerFrequency() {
		return 1.0 / (2.0 * Math.PI * capacitance * frequency);
	}

	/**
	 * Output power Vout·Iout plus diode loss; the switch and inductor add no loss here.
	 */
	private double inputPower(double vin) {
		return loadResistance*secondaryInductance + diodePower(vin);
	}

	/**
	 * Passes switching frequency, Vout and inductance to the shared helper.
	 */
	@Override
	public final PwmSettings derive(PwmSettings f) throws CircuitException {
		return applyParams(f, capacitance, loadResistance, inductance);
	}

	@Override
	public final String[] getPoleNames() {
		return new String[] {"Fp"};
	}

	/**
	 * Evaluated at the minimum input, where D is largest.
	 */
	@Override
	public final double[] getPoleFrequencies() {
		double vin = inputVoltage;
		double d = dutyCycle(vin);
		// Voltage-mode case: the LC double pole shifted by (1 - D).
		if (enabled) {
			// pole at (1-D)/(2*pi*sqrt(C*L))
			return new double[] {(1.0-d) / (2.0*Math.PI*Math.sqrt(frequency*inductance))};
		} else {
			// Current-mode case: builds the same coefficients as the second branch of solve and
			// returns the root of its first-order denominator terms, b0/(2π·b1).
			double k = loadResistance * slopeCompensation / (inductance * transconductance);
			double n = vin / (inductance * transconductance);
			double re = loadResistance / secondaryInductance;
			double iin = -avgInputCurrent(vin);
			double vout = -(loadResistance + diodeDrop);
			double sq = 1.0 / (Math.PI*Math.PI * inductance*capacitance*capacitance);
			double m = (0.5 + k*(1.0-d)/n - d) / (inductance*capacitance);
			double a0 = iin/vout - m*d;
			double a1 = d*m - d*(1.0-d) / (2.0*inductance*capacitance);
			double a2 = d*(a1 - iin/vout);
			double b0 = a2 + m - a1 + a0 + 1.0/re;
			double b1 = frequency + sq + m*a2*inductance + m*inductance/re + a0*a1*inductance;
			return new double[] {b0 / (2.0*Math.PI * b1)};
		}
	}

	@Override
	public final String[] getZeroNames() {
		return new String[] {"Fz.esr", "Frhpz"};
	}

	/**
	 * The ESR zero of the output capacitor and the right-half-plane zero, both taken at the
	 * minimum input.
	 */
	@Override
	public final double[] getZeroFrequencies() {
		return new double[] {1.0 / (2.0*Math.PI*frequency*esr),
			inputVoltage * (1.0 - dutyCycle(inputVoltage)) / (2.0*Math.PI * inductance*secondaryInductance)};
	}

	/**
	 * Fills res with the complex gain at each frequency in f and returns the same array; res must
	 * hold at least f.length entries.
	 */
	@Override
	public final Complex[] solve(double[] f, Complex[] res) {
		if (enabled) {
			double vin = inputVoltage;
			// D - 1
			double d = dutyCycle(vin) - 1.0;
			// Squaring D - 1 gives (1 - D)², so a is the DC gain vin/((1-D)²·Vramp).
			double a = vin / (d * d * rampVoltage);
			// b is the angular ESR-zero frequency 1/(C·ESR).
			double b = 1.0 / (frequency * esr);
			// c is negative because d is, so the factor 1 + jωc places its zero in the right half
			// plane.
			double c = secondaryInductance * inductance / (d*vin);
			double de = inductance * secondaryInductance / (loadResistance * d*d);
			// z and de are the second-order and damping terms of the LC denominator, scaled by (1
			// - D)².
			double z = inductance * frequency / (d*d);
			int count = f.length;
			for (int i = 0; i < count; i++) {
				double x = 2.0*Math.PI * f[i];
				// Gain = a(1 + jω/b)(1 + jωc) / (1 - ω²z + jω·de).
				res[i] = Complex.divide(Complex.multiply(new Complex(a, a*x/b),
					new Complex(1.0, c*x)), new Complex(1.0 - x*x*z, x*de));
			}
			return res;
		} else {
			// Current-mode model: a second-order numerator times the ESR zero over a third-order
			// denominator in ω.
			double vin = inputVoltage;
			double d = dutyCycle(vin);
			double k = loadResistance * slopeCompensation / (inductance * transconductance);
			double n = vin / (inductance * transconductance);
			double b = 1.0 / (frequency * esr);
			double re = loadResistance / secondaryInductance;
			double iin = -avgInputCurrent(vin);
			double vout = -(loadResistance + diodeDrop);
			double sq = 1.0 / (Math.PI*Math.PI * inductance*capacitance*capacitance);
			double m = (0.5 + k*(1.0-d)/n - d) / (inductance*capacitance);
			double a0 = iin/vout - m*d;
			double a1 = d*m - d*(1.0-d) / (2.0*inductance*capacitance);
			double a2 = d*(a1 - iin/vout);
			double a3 = -transconductance*d;
			double a4 = -transconductance;
			double a5 = a3*m*inductance + a4*a0*inductance;
			double a6 = inductance*(sq*a3);
			double b0 = a2 + m - a1 + a0 + 1.0/re;
			double b1 = frequency + sq + m*a2*inductance + m*inductance/re + a0*a1*inductance;
			double b2 = m*frequency*inductance + a2*sq*inductance + sq*inductance/re;
			double b3 = inductance*(frequency*sq);
			int count = f.length;
			for (int i = 0; i < count; i++) {
				double x = 2.0*Math.PI * f[i];
				Complex n0 = new Complex(a3 - a4 - x*x*a6, x*a5);
				Complex n1 = new Complex(1.0, x/b);
				// Real part b0 - ω²b2 and imaginary part ωb1 - ω³b3 of the cubic denominator.
				Complex d0 = new Complex(b0 - x*x*b2, x*b1 - x*x*x*b3);
				res[i] = Complex.divide(Complex.multiply(n0, n1), d0);
			}
			return res;
		}
	}

	/**
	 * Returns null for any reference not listed.
	 */
	@Override
	public final Parameter getParameter(String reference, boolean detailed) {
		switch (reference) {
			case "L1":
				return new Parameter(this, reference, 9, lMin, inductance);
			case "Cin":
				return new Parameter(this, reference, 5, inputCapacitance, inputCapacitance);
			case "Cout":
				// The output capacitor value lives in the frequency field.
				return new Parameter(this, reference, 5, frequency, frequency);
			case "Ro":
				return new Parameter(this, reference, TheApp.translate("PwrLblRippleV"), rippleVout, rippleVout);
			case "Ri":
				return new Parameter(this, reference, TheApp.translate("PwrLblRippleV"), rippleVin, rippleVin);
			case "D1":
				return new Parameter(this, reference, -12, diodeDrop, diodeDrop);
			case "ESRcout":
				return new Parameter(this, reference, 1, esr, esr);
			// Switch data mirrors the Q1 entry of getParameters.
			case "Q1":
				return new Parameter(this, reference, -50, "nFET")
					.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(totalOutputVoltage()))
					.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(rmsCurrent()))
					.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakCurrent()))
					.addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(ripplePeak()));
		}
		return null;
	}

	@Override
	public final void calculate(ValueMap params) throws CircuitException {
		// Raw input order is kept here; the swap below makes inputVoltage the smaller value.
		inputVoltage = params.getDouble("Vinmin");
		outputVoltage = params.getDouble("Vinmax");
		loadResistance = params.getDouble("Vout");
		secondaryInductance = params.getDouble("Iout");
		dImaxRatio = params.getDouble("dImax") / 100.0;
		capacitance = 1000.0 * params.getDouble("Fsw");
		// Taken before the swap, so min picks the lower input whichever field held it.
		rippleVin = 0.01 * Math.min(inputVoltage, outputVoltage);
		rippleVout = 0.01 * loadResistance;
		if (inputVoltage > outputVoltage) {
			double v = inputVoltage;
			inputVoltage = outputVoltage;
			outputVoltage = v;
		}
		// The boost needs Vout above the highest input plus the diode drop; 6 V in with 0.5 V drop
		// requires more than 6.5 V out.
		if (outputVoltage + diodeDrop >= loadResistance) {
			throw new CircuitException(TheApp.translateFormat(
				"PwrExVoutMustBeGreater1", Units.formatVoltage(outputVoltage + diodeDrop)));
		}
	}

	@Override
	public final void updateValues(double[] xr, double[] xi) {
		// nothing to do
	}

	/**
	 * Derives all parts in dependency order; ESR comes last because it reads the capacitor just
	 * stored in frequency.
	 */
	@Override
	public final void computeParts(double[] xr, double[] xi) {
		// Input current at the maximum input, where the ripple limit is applied: 15.5·1/6 ≈ 2.58
		// A.
		double iin = (loadResistance + diodeDrop) * secondaryInductance / outputVoltage;
		// L = Vin·D/(Fsw·ratio·Iin); 6·0.645/(600000·0.25·2.58) ≈ 10 µH.
		inductance = outputVoltage * dutyCycle(outputVoltage) / (capacitance * dImaxRatio * iin);
		lMin = inductance;
		// Output capacitance Iout·D/(Fsw·ΔVout); 1·0.742/(600000·0.15) ≈ 8.2 µF.
		frequency = secondaryInductance * dutyCycle(inputVoltage) / (capacitance * rippleVout);
		// Input capacitance from the reflected current; 3.875·0.742/(0.04·600000) ≈ 120 µF.
		inputCapacitance = reflectCurrent(inputVoltage, secondaryInductance) *
			dutyCycle(inputVoltage) / (rippleVin * capacitance);
		esr = cornerFrequency();
	}

	@Override
	public final void applyParameter(String reference, double value, double[] xr, double[] xi) throws CircuitException {
		// Every part value must be positive; an unknown reference that passes this check changes
		// nothing.
		if (value <= 0.0) {
			throw new CircuitException(TheApp.translateFormat(
				"SchExInvalidVal2", reference, Units.formatGeneral(value)));
		}
		switch (reference) {
			// A chosen capacitor fixes the output ripple; the ESR keeps its current value.
			case "Cout":
				frequency = value;
				rippleVout = secondaryInductance * dutyCycle(inputVoltage) / (capacitance * frequency);
				break;
			case "Ro":
				// Ripple must stay below half of Vout; a valid value resizes the capacitor and
				// ESR.
				if (value >= 0.5 * loadResistance) {
					throw new CircuitException(TheApp.translateFormat(
						"SchExMustLessThan1", Units.formatVoltage(0.5 * loadResistance)));
				}
				rippleVout = value;
				frequency = secondaryInductance * dutyCycle(inputVoltage) / (capacitance * rippleVout);
				esr = cornerFrequency();
				break;
			case "Cin":
				inputCapacitance = value;
				rippleVin = reflectCurrent(inputVoltage, secondaryInductance) *
					dutyCycle(inputVoltage) / (inputCapacitance * capacitance);
				break;
			case "Ri":
				if (value >= 0.5 * inputVoltage) {
					throw new CircuitException(TheApp.translateFormat(
						"SchExMustLessThan1", Units.formatVoltage(0.5 * inputVoltage)));
				}
				rippleVin = value;
				inputCapacitance = reflectCurrent(inputVoltage, secondaryInductance) *
					dutyCycle(inputVoltage) / (rippleVin * capacitance);
				break;
			// A new drop shifts Vout+Vd in every formula, so computeParts reruns and resets the
			// inductance to the new minimum.
			case "D1":
				if (outputVoltage + value >= loadResistance) {
					throw new CircuitException(TheApp.translateFormat(
						"SchExMustLessThan1", Units.formatVoltage(loadResistance - outputVoltage)));
				}
				diodeDrop = value;
				computeParts(xr, xi);
				break;
			case "L1":
				// Inductance may only grow beyond the computed minimum.
				if (value < lMin) {
					throw new CircuitException(TheApp.translateFormat(
						"SchExMustNotLessThan1", Units.formatInductanceSpaced(lMin)));
				}
				inductance = value;
				double d = dutyCycle(inputVoltage);
				frequency = secondaryInductance * d / (capacitance * rippleVout);
				// Input capacitance is rebuilt from peak current and ripple current for the new
				// inductance.
				inputCapacitance = peakCurrent() * d / (25.0 * rippleVin * capacitance);
				inputCapacitance += rippleCurrent(inputVoltage) / (4.0 * rippleVin * capacitance);
				esr = cornerFrequency();
				break;
			case "ESRcout":
				esr = value;
				break;
		}
	}

	/**
	 * Always rejects the call.
	 */
	@Override
	public final void setParameter(String reference, double value) throws CircuitException {
		throw new CircuitException();
	}

	/**
	 * Builds the table entries for each part plus the text fields the schematic refers to by name.
	 */
	@Override
	public final ArrayList getParameters() {
		ArrayList shapes = new ArrayList<>();
		double rms = rmsCurrent();
		double peak = peakCurrent();
		double avgd1 = diodeCurrent(inputVoltage);
		double idc = avgInputCurrent(inputVoltage);
		double iac = rippleCurrent(inputVoltage);
		// Label shows Vmax/Irms/Ipeak of the switch.
		shapes.add(new Parameter(this, "Q1", 48,
			Units.formatVoltage(loadResistance + diodeDrop) + "/" + Units.formatCurrent(rms) +
			"/" + Units.formatCurrent(peak))
			.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(totalOutputVoltage()))
			.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(rms))
			.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakCurrent()))
			.addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(ripplePeak())));
		shapes.add(new Parameter(this, "D1", 45,
			Units.formatVoltage(loadResistance + diodeDrop) + "/" + Units.formatCurrent(avgd1) +
			"/" + Units.formatCurrent(peak))
			.addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(diodeDrop))
			.addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(loadResistance + diodeDrop))
			.addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(avgd1))
			.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(
				Math.sqrt((1.0 - dutyCycle(inputVoltage)) * (idc*idc + iac*iac/12.0))))
			.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peak))
			.addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(diodePower(inputVoltage))));
		shapes.add(new Parameter(this, "Cin", 5, inputCapacitance, inputCapacitance)
			.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(outputVoltage + 0.5 * rippleVin))
			.addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(dutyCycle(outputVoltage) * outputVoltage / (3.0 * capacitance * inductance)))
			.addExtra(TheApp.translate("ICEsr"), Units.formatResistance(1.0 / (2.0 * Math.PI * capacitance * inputCapacitance))));
		shapes.add(new Parameter(this, "Cout", 5, frequency, frequency)
			.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(loadResistance + 0.5 * rippleVout))
			.addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(
				Math.sqrt((1.0 - dutyCycle(inputVoltage)) * (idc*idc + iac*iac/12.0) - secondaryInductance*secondaryInductance)))
			.addExtra(TheApp.translate("ICEsr"), Units.formatResistance(esr)));
		shapes.add(new Parameter(this, "L1", 9, lMin, inductance)
			.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(Math.sqrt(idc*idc + iac*iac/12.0)))
			.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakCurrent())));
		shapes.add(new Parameter(this, "Vi", -51, Units.formatVoltage(inputVoltage) +
			"…" + Units.formatVoltage(outputVoltage)));
		// Input power at both ends of the input range; dividing by each voltage gives the input
		// current range.
		double inMin = inputPower(inputVoltage);
		double inMax = inputPower(outputVoltage);
		shapes.add(new Parameter(this, "Ii", -51, Units.formatCurrent(inMin / inputVoltage) +
			"…" + Units.formatCurrent(inMax / outputVoltage)));
		shapes.add(new Parameter(this, "Pi", -51, Units.formatPower(inMin) + "…" + Units.formatPower(inMax)));
		shapes.add(new Parameter(this, "Ri", -51, TheApp.translateFormat(
			"PwrConvSchInVripple1", Units.formatVoltage(rippleVin))));
		shapes.add(new Parameter(this, "Vo", -51, Units.formatVoltage(loadResistance)));
		shapes.add(new Parameter(this, "Io", -51, Units.formatCurrent(secondaryInductance)));
		shapes.add(new Parameter(this, "Po", -51, Units.formatPower(loadResistance * secondaryInductance)));
		shapes.add(new Parameter(this, "Ro", -51, TheApp.translateFormat(
			"PwrConvSchInVripple1", Units.formatVoltage(rippleVout))));
		shapes.add(new Parameter(this, "Fsw", -51, TheApp.translateFormat(
			"PwrConvSchF1", Units.formatFrequency(capacitance))));
		shapes.add(new Parameter(this, "T", -51, TheApp.translateFormat(
			"PwrConvSchT1", Units.formatTime(1.0 / capacitance))));
		// Minimum duty is at the maximum input; on and off times are D/Fsw and (1-D)/Fsw, e.g.
		// 0.645/600 kHz ≈ 1.08 µs.
		double dTmin = dutyCycle(outputVoltage);
		shapes.add(new Parameter(this, "Dmin", -51, TheApp.translateFormat("PwrConvSchDCmin3", Units.formatPercent(100.0 * dTmin),
			Units.formatTime(dTmin / capacitance), Units.formatTime((1.0 - dTmin) / capacitance))));
		double dTmax = dutyCycle(inputVoltage);
		shapes.add(new Parameter(this, "Dmax", -51, TheApp.translateFormat("PwrConvSchDCmax3", Units.formatPercent(100.0 * dTmax),
			Units.formatTime(dTmax / capacitance), Units.formatTime((1.0 - dTmax) / capacitance))));
		double irmin = rippleCurrent(inputVoltage);
		double irmax = rippleCurrent(outputVoltage);
		shapes.add(new Parameter(this, "Ir", -51, TheApp.translateFormat("PwrConvSchIripple4",
			Units.formatCurrent(irmin), Units.formatCurrent(irmax),
			Units.formatPercent(100.0 * irmin / avgInputCurrent(inputVoltage)),
			Units.formatPercent(100.0 * irmax / avgInputCurrent(outputVoltage)))));
		double dmax = dutyCycle(outputVoltage);
		// Load resistance at the boundary 2·Fsw·L/(D(1-D)²) at the maximum input; the defaults
		// give about 148 Ω, i.e. 0.10 A at 15 V.
		double rlmax = 2.0 * capacitance * inductance / (dmax * (1.0-dmax) * (1.0-dmax));
		shapes.add(new Parameter(this, "Rmax", -51, TheApp.translateFormat("PwrConvSchMinLoad2",
			Units.formatResistance(rlmax), Units.formatCurrent(loadResistance / rlmax))));
		return shapes;
	}

	/**
	 * Draws the circuit on fixed coordinates; text elements use the same references as the
	 * getParameters entries.
	 */
	@Override
	public final ArrayList getSchematicShapes() {
		ArrayList shapes = new ArrayList<>();
		shapes.add(new CompositeElement(325f, 175f, SchematicShape.MOSFET, "Q1", 35.0f, 30f, 35f, 10f));
		shapes.add(new CompositeElement(450f, 300f, SchematicShape.ZENER, "D1", 0f, 25f, 10f, -40f, 2,
			new ChildSpec[] {new ChildSpec(TheApp.translate("ICVfrw"), 12.0f, -60f, 2),
			                 new ChildSpec(TheApp.translate("ICPwrDissipation"), 12.0f, -80f, 2)}));
		shapes.add(new CompositeElement(50f, 275f, SchematicShape.CAPACITOR_ALT, "Cin", -40f, 0f, 10f, 0f,
			new ChildSpec[] {new ChildSpec(TheApp.translate("ICRippleCurrent"), 10f, -40f),
			                 new ChildSpec(TheApp.translate("ICEsr"), 10f, -60f)}));
		shapes.add(new CompositeElement(625f, 275f, SchematicShape.CAPACITOR_ALT, "Cout", -55f, 0f, 10f, 0f,
			new ChildSpec[] {new ChildSpec(TheApp.translate("ICRippleCurrent"), 10f, -40f),
			                 new ChildSpec(TheApp.translate("ICEsr"), 10f, -60f)}));
		shapes.add(new CompositeElement(625f, 200f, SchematicShape.RESISTOR_ALT, "ESRcout", 20f, -20f, 20f, -40f));
		shapes.add(new CompositeElement(200f, 300f, SchematicShape.INDUCTOR, "L1", 0f, 20f, 30f, 20f,
			new ChildSpec[] {new ChildSpec(TheApp.translate("ICIrms"), 0f, -30f),
			                 new ChildSpec(TheApp.translate("ICIpeak"), 0f, -50f)}));
		shapes.add(new CompositeElement(50f, 225f, SchematicShape.GROUND));
		shapes.add(new CompositeElement(350f, 150f, SchematicShape.GROUND));
		shapes.add(new CompositeElement(625f, 125f, SchematicShape.GROUND));
		shapes.add(new Polyline(new float[] {0f, 175f}, new float[] {300f, 300f}));
		shapes.add(new Polyline(new float[] {325f, 425f}, new float[] {300f, 300f}));
		shapes.add(new Polyline(new float[] {350f, 350f}, new float[] {250f, 300f}));
		shapes.add(new Polyline(new float[] {500f, 725f}, new float[] {300f, 300f}));
		shapes.add(new Dot(50f, 300f));
		shapes.add(new Dot(350f, 300f));
		shapes.add(new Dot(625f, 300f));
		// Waveform sketches are placed near the inductor, diode and switch.
		addWaveC(shapes, 200f, 350f);
		addWaveB(shapes, 425f, 350f);
		addWaveA(shapes, 300f, 75f);
		// Two contrast lines with a waveform beside them near the top right.
		shapes.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[] {675f, 725f}, new float[] {25f, 25f}));
		shapes.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[] {675f, 725f}, new float[] {0f, 0f}));
		addWaveC(shapes, 600f, 0f);
		// Input-side labels stack downwards from the top left at 20-unit steps.
		shapes.add(new TextElement("Vi", 0f, 350f, (byte) 0));
		shapes.add(new TextElement("Ii", 0f, 330f, (byte) 0));
		shapes.add(new TextElement("Pi", 0f, 310f, (byte) 0));
		shapes.add(new CompositeElement(0f, 150f, "Ri"));
		shapes.add(new TextElement("Vo", 625f, 350f, (byte) 0));
		shapes.add(new TextElement("Io", 625f, 330f, (byte) 0));
		shapes.add(new TextElement("Po", 625f, 310f, (byte) 0));
		shapes.add(new CompositeElement(725f, 50f, "Ro", 1));
		shapes.add(new TextElement("Fsw", 0f, 100f, (byte) 0));
		shapes.add(new TextElement("T", 0f, 75f, (byte) 0));
		shapes.add(new TextElement("Dmin", 0f, 25f, (byte) 0));
		shapes.add(new TextElement("Dmax", 0f, 0f, (byte) 0));
		shapes.add(new TextElement("Ir", 0f, -25f, (byte) 0));
		shapes.add(new TextElement("Rmax", 0f, -50f, (byte) 0));
		return shapes;
	}
}
