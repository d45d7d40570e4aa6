/*
 * Sizes the parts of a single-switch forward converter with a demagnetizing winding and works out
 * their stresses from the eight user entries. It also supplies a small-signal transfer function, a
 * parameter list and a schematic drawing. calculate stores the entries in inherited fields, and
 * computeParts then derives the turns ratio and the minimum transformer and L1 inductances.
 * recalculate runs computeRippleCurrents first at the higher input voltage and then at the lower
 * one, keeping the worst case of each switch, diode and capacitor figure; it then derives Cin,
 * Cout and ESR. applyParameter lets single edits re-run parts of this chain, and getParameters
 * formats whatever the fields hold at that moment.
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
 * All derived values live in the fields below and are rebuilt by computeParts and recalculate, so
 * reading them before those run gives zeros.
 */
final class ForwardBasicModel extends PwmConverterModel {
	/**
	 * Set to dImag/100 in calculate, for example 0.1 for the default 10. minTrPrimaryInductance is
	 * chosen so that the magnetizing peak equals this fraction of Iout/turnsRatio.
	 */
	private double currentRippleRatio = 0;
	/**
	 * minL1Inductance is chosen so that the L1 ripple at the higher input voltage equals this
	 * fraction times Iout: 0.2 * 5 A = 1 A with the defaults.
	 */
	private double maxRippleRatio = 0; // L1 peak-to-peak ripple as a fraction of Iout
	private double maxDutyCycle = 0; // do not compute, this is an input value

	/**
	 * Used for all three diodes, both in the forward-drop sum nfpd and in each diode's
	 * dissipation.
	 */
	private double diodeDrop = 0.5; //cached here so it can be adjusted by dialog
	private double inputRippleVoltage = 0; // 1% of minimum Vin by default
	private double outputRippleVoltage = 0; // 1% of Vout by default
	/**
	 * Defaults: 0.45 * 20 / (12 + 0.5) = 0.72.
	 */
	private double maxTurnsRatio = 0; // from maximum duty cycle at minimum Vin
	/**
	 * applyParameter accepts values from half of maxTurnsRatio up to maxTurnsRatio.
	 */
	private double turnsRatio = 0; // turns ratio can be up to maxTurnsRatio
	/**
	 * Defaults: 12.5 * 0.72^2 / (200000 * 0.1 * 5) = 64.8 µH.
	 */
	private double minTrPrimaryInductance = 0;
	private double trPrimaryInductance = 0; //cached here so it can be adjusted by dialog
	/**
	 * Defaults: 12.5 * (36 - 0.72 * 12.5) / (200000 * 0.2 * 5 * 36) = 46.875 µH.
	 */
	private double minL1Inductance = 0; // computed from turns ratio
	private double l1Inductance = 0; //cached here so it can be adjusted by dialog
	/**
	 * Largest magnetizing peak idi and its percentage over both passes of computeRippleCurrents.
	 */
	private double maxRippleCurrentL = 0;
	private double maxRipplePercent = 0;
	private double maxL1Rms = 0;
	//L1 ripple at minimum Vin:
	private double l1RippleCurrent = 0;
	private double l1RipplePercent = 0;
	//L1 ripple at maximum Vin:
	private double ripplePeakHigh = 0;
	private double ripplePercentHigh = 0;

	// values maximized among both operating conditions:
	private double mosfetRmsCurrent = 0;
	private double mosfetPeakCurrent = 0;
	private double mosfetRippleCurrent = 0;

	private double d1AvgCurrent = 0;
	private double d1RmsCurrent = 0;
	private double d1PeakCurrent = 0;
	private double d1Dissipation = 0;

	private double d2AvgCurrent = 0;
	private double d2RmsCurrent = 0;
	private double d2PeakCurrent = 0;
	private double d2Dissipation = 0;

	private double d3AvgCurrent = 0;
	private double d3RmsCurrent = 0;
	private double d3Dissipation = 0;

	/**
	 * Holds the magnetizing peak idi; it is shown as the D3 peak and as the demagnetizing-winding
	 * peak.
	 */
	private double maxSourceCurrent = 0;

	private double cinRippleCurrent = 0;
	private double coutRippleCurrent = 0;

	/**
	 * computeRippleCurrents always writes lossAtMinVin, and recalculate copies the first-pass
	 * value into lossAtMaxVin.
	 */
	private double lossAtMinVin = 0;
	private double lossAtMaxVin = 0;

	/**
	 * Registers the eight entries under keys that calculate reads back, so a key renamed here must
	 * be renamed there too. Fsw is entered in kHz, and DC, dImag and dImax in percent; calculate
	 * converts them.
	 */
	ForwardBasicModel() {
		super(Topology.ForwardBasic);
		final ValueMap vm = getState();
		vm.put("Vinmin", new PropertyItem("PwrInVinMin", "20", 0.1,800)); //volts
		vm.put("Vinmax", new PropertyItem("PwrInVinMax", "36", 0.1,800)); //volts
		vm.put("Vout", new PropertyItem("PwrInVout", "12", 0.1,800)); //volts
		vm.put("Iout", new PropertyItem("PwrInIout", "5", 0.001,500)); //amps /1ma to 500a
		vm.put("Fsw", new PropertyItem("PwrConvInFswK", "200", 10.0, 10e3)); //in kHz
		vm.put("DC", new PropertyItem("PwrConvInDCmax", "45", 1.0, 49.99)); //in % 1% to 49.99%
		vm.put("dImag", new PropertyItem("PwrConvInImag", "10", 0.01,50)); //in % .01% to 50%
		vm.put("dImax", new PropertyItem("PwrConvInDImax1", "20", 1.0,200)); //in %
	}

	/**
	 * Duty cycle needed to give Vout after the diode drop: turnsRatio * (Vout + Vd) / vin. With
	 * defaults, 0.72 * 12.5 / 20 = 0.45 and 0.72 * 12.5 / 36 = 0.25.
	 */
	private double dutyCycle(final double vin) {
		return turnsRatio * (loadResistance + diodeDrop) / vin;
	}

	/**
	 * Product of the fields that calculate fills from Vout and Iout: 12 * 5 = 60 W with defaults.
	 */
	private double maxOutputPower() {
		return loadResistance * secondaryInductance;
	}

	/**
	 * Twice the field filled from Vinmax, 72 V with defaults, because the switch sees the input
	 * plus the demagnetizing winding's reflected voltage.
	 */
	private double switchVoltageStress() {
		return outputVoltage + outputVoltage;
	}

	/**
	 * Reactance 1/(2*pi*f*C), using capacitance (the switching frequency in Hz) and frequency (the
	 * output capacitance).
	 */
	private double coutImpedanceAtFsw() {
		return 1 / (2 * Math.PI * capacitance * frequency);
	}


	@Override
	public final PwmSettings derive(final PwmSettings r) throws CircuitException {
		return applyParams(r, capacitance, loadResistance, l1Inductance);
	}

	@Override
	public final String[] getPoleNames() {
		if (enabled) {
			return new String[]{"Fdp"}; //first double pole
		} else {
			return new String[]{"Fp"}; //first pole
		}
	}

	@Override
	public final double[] getPoleFrequencies() {
		if (enabled) {
			// Resonance 1/(2*pi*sqrt(L*C)) of L1 with the output capacitance held in frequency.
			// With L1 = 46.875 µH and C = 5.21 µF this is about 10.2 kHz.
			return new double[]{1 / (2 * Math.PI * Math.sqrt(l1Inductance * frequency))};
		} else {
			// Uses the same coefficients as the non-enabled branch of solve, and the pole is taken
			// as 1/(2*pi*rf/rd). Keep both places identical, or the reported pole and the plotted
			// response will disagree.
			final double vi = inputVoltage;
			final double k1 = turnsRatio * transconductance;
			final double a = slopeCompensation * loadResistance / (k1 * l1Inductance);
			final double b = (vi / turnsRatio - loadResistance - diodeDrop) / (k1 * l1Inductance);
			final double d = dutyCycle(vi); // dc
			final double ra = loadResistance / secondaryInductance;
			final double rb = 1 / (l1Inductance * Math.PI * Math.PI * capacitance * capacitance);
			final double rc = ((1 - d) * a / b + 0.5 - d) / (capacitance * l1Inductance);
			final double rd = rc * ra + 1;
			final double rf = frequency * ra + rb * ra + rc * l1Inductance;
			return new double[]{1 / (2 * Math.PI * rf / rd)};
		}
	}

	@Override
	public final String[] getZeroNames() {
		return new String[]{"Fz.esr"};
	}

	@Override
	public final double[] getZeroFrequencies() {
		// Zero at 1/(2*pi*C*ESR). Because recalculate sets esr to coutImpedanceAtFsw, the zero
		// lands exactly at the switching frequency (200 kHz by default) until ESRcout is edited.
		return new double[]{1 / (2 * Math.PI * frequency * esr)};
	}

	@Override
	public final Complex[] solve(final double[] f, final Complex[] arr) {
		if (enabled) {
			final double vi = inputVoltage;
			// Gain a(1 + j*omega/w0) / (1 - omega^2*L*C + j*omega*b). Here a is the input voltage
			// scaled by the turns ratio and rampVoltage, and b is L1 times the Iout field divided
			// by the Vout field.
			final double a = vi / (turnsRatio * rampVoltage);
			final double b = l1Inductance * secondaryInductance / loadResistance;
			final double rd = esr;
			// ESR zero in rad/s, 1/(C*ESR), with C taken from frequency.
			final double w0 = 1 / (frequency * rd);
			final double d = l1Inductance * frequency;
			for (int i = 0, len = f.length; i < len; ++i) {
				final double omega = 2 * Math.PI * f[i];
				final double w2 = omega * omega;
				arr[i] = Complex.divide(
						new Complex(a, a * omega / w0),
						new Complex(1 - w2 * d, omega * b)
				);
			}
		} else {
			// The numerator is re times the ESR zero term (1 + j*w/wz). The denominator is rd -
			// w^2*rg + j(w*rf - w^3*rh), a third-order polynomial in j*w.
			final double vi = inputVoltage;
			//pole-zero coefficients
			final double k1 = turnsRatio * transconductance;
			final double a = slopeCompensation * loadResistance / (k1 * l1Inductance);
			final double b = (vi / turnsRatio - loadResistance - diodeDrop) / (k1 * l1Inductance);
			final double d = dutyCycle(vi); // dc
			final double wz = 1 / (frequency * esr);
			final double ra = loadResistance / secondaryInductance;
			final double rb = 1 / (l1Inductance * Math.PI * Math.PI * capacitance * capacitance);
			final double rc = ((1 - d) * a / b + 0.5 - d) / (capacitance * l1Inductance);
			final double re = k1 * ra;
			final double rd = rc * ra + 1;
			final double rf = frequency * ra + rb * ra + rc * l1Inductance;
			final double rg = rc * frequency * l1Inductance * ra + rb * l1Inductance;
			final double rh = rb * frequency * l1Inductance * ra;
			for (int i = 0, len = f.length; i < len; ++i) {
				// iw is just w; the factor j is expressed by placing these terms in the imaginary
				// part of each Complex.
				final double w = 2 * Math.PI * f[i], iw = w;
				final double w2 = w * w;
				Complex num, den;
				num = new Complex(re, 0);
				final Complex esrc = new Complex(1, iw / wz);
				den = new Complex(rd - w2 * rg, iw * rf - iw * w2 * rh);
				arr[i] = Complex.divide(Complex.multiply(num, esrc), den);
			}
		}
		return arr;
	}

	@Override
	public final Parameter getParameter(final String s, final boolean edit) {
		// Returns null for any name not listed. The integer after the name is passed to Parameter
		// as it stands.
		switch (s) {
		case "Q1":
			return new Parameter(this, s, -50, "nFET").addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(switchVoltageStress())).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(mosfetRmsCurrent)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(mosfetPeakCurrent)).addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(mosfetRippleCurrent));
		case "D1":
		case "D2":
			// D1 and D2 both report the single diodeDrop field, so editing either one changes
			// both.
			return new Parameter(this, s, -12, diodeDrop, diodeDrop);
		case "L1":
			return new Parameter(this, s, 9, minL1Inductance, l1Inductance);
		case "T1":
			return new Parameter(this, s, 9, minTrPrimaryInductance, trPrimaryInductance);
		case "Cin":
			return new Parameter(this, s, 5, inputCapacitance, inputCapacitance);
		case "Cout":
			// The frequency field holds the output capacitance set by recalculate or
			// applyParameter, so it is both the minimum and the current value here.
			return new Parameter(this, s, 5, frequency, frequency);
		case "TR":
			return new Parameter(this, s, -42, maxTurnsRatio, turnsRatio);
		case "Ri":
			return new Parameter(this, s, -12, inputRippleVoltage, inputRippleVoltage);
		case "Ro":
			return new Parameter(this, s, -12, outputRippleVoltage, outputRippleVoltage);
		case "ESRcout":
			return new Parameter(this, s, 1, esr, esr);
		default:
			return null;
		}
	}

	@Override
	public final void calculate(final ValueMap vm) throws CircuitException {
		// Vinmin goes to inputVoltage, Vinmax to outputVoltage, Vout to loadResistance and Iout to
		// secondaryInductance. Every method in this class reads these fields with those meanings.
		inputVoltage = vm.getDouble("Vinmin");
		outputVoltage = vm.getDouble("Vinmax");
		loadResistance = vm.getDouble("Vout");
		secondaryInductance = vm.getDouble("Iout");
		currentRippleRatio = vm.getDouble("dImag") / 100;
		maxRippleRatio = vm.getDouble("dImax") / 100;
		maxDutyCycle = vm.getDouble("DC") / 100;
		// kHz to Hz, stored in capacitance: 200 becomes 200000, so one period is 1/capacitance = 5
		// µs.
		capacitance = 1000 * vm.getDouble("Fsw");
		// Min is taken because the swap below has not yet run. With Vinmin 20 and Vinmax 36 this
		// gives 0.2 V, and the output ripple is 0.01 * 12 = 0.12 V.
		inputRippleVoltage = 0.01 * Math.min(inputVoltage, outputVoltage);
		outputRippleVoltage = 0.01 * loadResistance;
		// keep minimum and maximum input voltage in order
		if (inputVoltage > outputVoltage) {
			final double t = inputVoltage;
			inputVoltage = outputVoltage;
			outputVoltage = t;
		}
	}

	@Override
	public final void setParameter(final String s, final double r) throws CircuitException {
		// Always throws; value changes in this class go through applyParameter instead.
		throw new CircuitException();
	}

	@Override
	public final void updateValues(final double[] data, final double[] param) {
	}

	@Override
	public final void applyParameter(final String s, final double newValue, final double[] data, final double[] param) throws CircuitException {
		// Zero and negative values are rejected for every name, including names the switch below
		// does not handle, which otherwise change nothing.
		if (newValue <= 0) {
			throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", s, Units.formatGeneral(newValue)));
		}
		switch (s) {
		case "D1":
		case "D2":
			// Drops of 3 V or more are refused. computeParts then starts again from scratch, so
			// turnsRatio returns to maxTurnsRatio and both inductances return to their minima,
			// replacing earlier TR, L1 or T1 edits.
			if (newValue >= 3) {
				throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(3)));
			}
			diodeDrop = newValue;
			computeParts(data, param);
			return;
		case "L1":
			// L1 may only grow above the minimum. recalculate then refreshes every current, Cin,
			// Cout and ESR at the new value.
			if (newValue < minL1Inductance) {
				throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(minL1Inductance)));
			}
			l1Inductance = newValue;
			recalculate();
			return;
		case "T1":
			if (newValue < minTrPrimaryInductance) {
				throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(minTrPrimaryInductance)));
			}
			trPrimaryInductance = newValue;
			recalculate();
			return;
		case "Cin":
			// The currents do not depend on Cin, so only the input ripple is re-derived, using the
			// same relation that recalculate solves for Cin.
			inputCapacitance = newValue;
			inputRippleVoltage = mosfetPeakCurrent / (2 * inputCapacitance * capacitance);
			return;
		case "Cout":
			// Output ripple is taken from the higher-Vin L1 ripple, the larger one. esr is left as
			// it was.
			frequency = newValue;
			outputRippleVoltage = ripplePeakHigh / (8 * capacitance * frequency);
			return;
		case "TR":
			// With the defaults the allowed range is 0.36 to 0.72.
			if (newValue < maxTurnsRatio * 0.5) {
				throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatGeneral(maxTurnsRatio * 0.5)));
			}
			if (newValue > maxTurnsRatio) {
				throw new CircuitException(TheApp.translateFormat("SchExMustNotGreaterThan1", Units.formatGeneral(maxTurnsRatio)));
			}
			turnsRatio = newValue;
			// The minima are recomputed at the new ratio, and the current inductances are only
			// raised, never lowered. TR = 0.5 gives a minimum T1 of 31.25 µH, so T1 stays at 64.8
			// µH, and a minimum L1 of about 51.6 µH, so L1 rises from 46.875 µH.
			minTrPrimaryInductance = (loadResistance + diodeDrop) * turnsRatio * turnsRatio / (capacitance * currentRippleRatio * secondaryInductance);
			minL1Inductance = (loadResistance + diodeDrop) * (outputVoltage - turnsRatio * (loadResistance + diodeDrop)) / (capacitance * maxRippleRatio * secondaryInductance * outputVoltage);
			trPrimaryInductance = Math.max(trPrimaryInductance, minTrPrimaryInductance);
			l1Inductance = Math.max(l1Inductance, minL1Inductance);
			recalculate();
			return;
		case "Ri":
			// Ripple must stay below half of the lower input voltage. Cin is then solved from
			// Ipeak / (2 * ripple * Fsw).
			if (newValue >= inputVoltage * 0.5) {
				throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(inputVoltage * 0.5)));
			}
			inputRippleVoltage = newValue;
			inputCapacitance = mosfetPeakCurrent / (2 * inputRippleVoltage * capacitance);
			return;
		case "Ro":
			// Ripple must stay below half of the output voltage. Cout is re-derived from it, and
			// ESR is reset to Cout's reactance at Fsw.
			if (newValue >= loadResistance * 0.5) {
				throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(loadResistance * 0.5)));
			}
			outputRippleVoltage = newValue;
			frequency = ripplePeakHigh / (8 * capacitance * outputRippleVoltage);
			esr = coutImpedanceAtFsw();
			return;
		case "ESRcout":
			// Only esr changes, which moves the zero in getZeroFrequencies and solve.
			esr = newValue;
			return;
		}
	}

	//computes currents at given Vin and load current,
	//also updates maximum values of switch, diode, inductor and capacitor currents
	private void computeRippleCurrents(final double vi, final double vo) {
		final double nfpd = loadResistance + diodeDrop;
		// At 36 V with the defaults: 36/0.72 - 0.5 = 49.5 V.
		final double vs = vi / turnsRatio - diodeDrop; // rectified secondary voltage
		// true while L1 current stays continuous
		final boolean trdemag = (vs - loadResistance) * nfpd / (capacitance * l1Inductance * (vs + diodeDrop)) <= vo + vo;
		final double ton, toff, tdcm;
		if (trdemag) {
			// Continuous: ton = D/Fsw, which is 1.25 µs at 36 V, and toff is the rest of the 5 µs
			// period, 3.75 µs.
			ton = nfpd / (capacitance * (vs + diodeDrop));
			toff = 1 / capacitance - ton;
			tdcm = 0;
		} else {
			// Discontinuous: ton comes from charge balance and toff from L1 volt-second balance.
			// The idle time tdcm subtracts toff when toff is longer, and otherwise subtracts ton
			// twice.
			ton = Math.sqrt(vo * 2 * l1Inductance * nfpd / (capacitance * (vs - loadResistance) * (vs + diodeDrop)));
			toff = ton * (vs + diodeDrop) / nfpd - ton;
			if (ton < toff) {
				tdcm = 1 / capacitance - ton - toff;
			} else {
				tdcm = 1 / capacitance - ton - ton;
			}
		}

		// At both 20 V and 36 V with the defaults this is about 0.694 A, because vi*ton is the
		// same constant whenever the current is continuous.
		final double idi = vi * ton / trPrimaryInductance; // magnetizing current peak
		// Percentage relative to vo*nfpd/(vi*ton*Fsw), which is vo/turnsRatio in continuous mode:
		// 0.694 * 100 / 6.94 gives 10%, matching dImag.
		final double ddi = idi * 100 / (nfpd * vo / (vi * ton * capacitance));
		// At 36 V: 37.5 V * 1.25 µs / 46.875 µH = 1 A, which is 20% of 5 A.
		final double idl1 = (vs - loadResistance) * ton / l1Inductance; // L1 ripple
		final double ddl1 = idl1 * 100 / vo;

		//L1 valley and peak, primary valley
		final double iLow, iHigh, lvi;
		// The continuous branch places valley and peak symmetrically around the load current. The
		// other branch starts from zero, so both valleys are zero.
		if (trdemag) {
			iLow = vo - idl1 * 0.5;
			iHigh = vo + idl1 * 0.5;
			lvi = iLow / turnsRatio;
		} else {
			iLow = 0;
			iHigh = (vs - loadResistance) * ton / l1Inductance;
			lvi = 0;
		}
		// At 36 V: 5.5/0.72 + 0.694 gives about 8.33 A.
		final double hvi = iHigh / turnsRatio + idi; //primary peak
		// ton * capacitance is the on-time fraction of the period, so each average is that
		// fraction times the mean of the end values.
		final double cHigh = ton * 0.5 * capacitance * (lvi + hvi); //MOSFET average current
		final double Irms1 = Math.sqrt(ton * capacitance * computeSpread(lvi, hvi)); //MOSFET RMS current
		final double Iavg = ton * 0.5 * capacitance * idi; //D3 average current
		final double Irms3 = idi * Math.sqrt(ton * capacitance / 3); //D3 RMS current
		final double Irms2 = Math.sqrt(ton * capacitance * computeSpread(iLow, iHigh)); //D1 RMS current
		final double Iavg1 = ton * 0.5 * capacitance * (iLow + iHigh); //D1 average current
		final double Irms4 = Math.sqrt(toff * capacitance * computeSpread(iLow, iHigh)); //D2 RMS current
		final double Iavg2 = toff * 0.5 * capacitance * (iLow + iHigh); //D2 average current
		// L1 conducts through both ton and toff but not through the idle time.
		final double Irms5 = Math.sqrt(capacitance * (ton + toff) * computeSpread(iLow, iHigh)); //L1 RMS current

		//input capacitor current at the edges of each interval
		final double icDemag = cHigh - Iavg + idi;
		final double icOnEnd = cHigh - hvi - Iavg;
		final double icOnStart = cHigh - lvi - Iavg;
		final double icIdle = cHigh - Iavg;
		//output capacitor current at L1 valley and peak
		final double icoLow = iLow - vo;
		final double icoHigh = iHigh - vo;

		final double icin, icout;
		// The three branches differ only in how long the idle current flows, following the same
		// ton/toff cases as tdcm.
		if (trdemag) {
			icin = Math.sqrt(capacitance * (
				ton * computeSpread(icOnEnd, icOnStart) +
				ton * computeSpread(icIdle, icDemag) +
				(toff - ton) * icIdle * icIdle
			));
			icout = Math.sqrt(capacitance * (ton + toff) * computeSpread(icoLow, icoHigh));
		} else if (ton > toff) {
			icin = Math.sqrt(capacitance * (
				ton * computeSpread(icOnEnd, icOnStart) +
				ton * computeSpread(icIdle, icDemag) +
				tdcm * icIdle * icIdle
			));
			icout = Math.sqrt(
				capacitance * (ton + toff) * computeSpread(icoLow, icoHigh) +
				capacitance * (ton - toff + tdcm) * icoLow * icoLow
			);
		} else {
			icin = Math.sqrt(capacitance * (
				ton * computeSpread(icOnEnd, icOnStart) +
				ton * computeSpread(icIdle, icDemag) +
				( toff - ton + tdcm ) * icIdle * icIdle
			));
			icout = Math.sqrt(
				capacitance * (ton + toff) * computeSpread(icoLow, icoHigh) +
				capacitance * tdcm * icoLow * icoLow
			);
		}

		// Conduction loss of each diode: forward drop times average current.
		final double cvd1 = diodeDrop * Iavg1; //D1 dissipation
		final double cvd2 = diodeDrop * Iavg2; //D2 dissipation
		final double cvd3 = diodeDrop * Iavg; //D3 dissipation
		// Output power plus the three diode losses, later divided by input voltage to give the
		// input current.
		final double pt = maxOutputPower() + cvd1 + cvd2 + cvd3; //total input power

		//save maximums:
		maxRippleCurrentL = Math.max(maxRippleCurrentL, idi);
		maxRipplePercent = Math.max(maxRipplePercent, ddi);
		maxL1Rms = Math.max(maxL1Rms, Irms5);
		l1RippleCurrent = idl1;
		l1RipplePercent = ddl1;

		mosfetRmsCurrent = Math.max(mosfetRmsCurrent, Irms1);
		// Peak and ripple are updated together so that the ripple shown always belongs to the
		// operating point that gave the largest peak.
		if (mosfetPeakCurrent < hvi) {
			mosfetPeakCurrent = hvi;
			mosfetRippleCurrent = hvi - lvi;
		}
		d1AvgCurrent = Math.max(d1AvgCurrent, Iavg1);
		d1RmsCurrent = Math.max(d1RmsCurrent, Irms2);
		d1PeakCurrent = Math.max(d1PeakCurrent, iHigh);
		d2AvgCurrent = Math.max(d2AvgCurrent, Iavg2);
		d2RmsCurrent = Math.max(d2RmsCurrent, Irms4);
		d2PeakCurrent = Math.max(d2PeakCurrent, iHigh);
		d3AvgCurrent = Math.max(d3AvgCurrent, Iavg);
		d3RmsCurrent = Math.max(d3RmsCurrent, Irms3);
		maxSourceCurrent = Math.max(maxSourceCurrent, idi);

		d1Dissipation = Math.max(d1Dissipation, cvd1);
		d3Dissipation = Math.max(d3Dissipation, cvd3);
		d2Dissipation = Math.max(d2Dissipation, cvd2);

		cinRippleCurrent = Math.max(cinRippleCurrent, icin);
		coutRippleCurrent = Math.max(coutRippleCurrent, icout);

		//we computed losses at maximum Vin first, next at minimum
		lossAtMinVin = pt;
	}

	/**
	 * Zeroes every Math.max accumulator, then runs the higher-Vin pass before the lower-Vin pass.
	 * Swapping the order would put the wrong voltage's ripple and loss into the High and AtMaxVin
	 * fields.
	 */
	private void recalculate() {
		maxRippleCurrentL = 0;
		maxRipplePercent = 0;
		maxL1Rms = 0;
		l1RippleCurrent = 0;
		l1RipplePercent = 0;
		ripplePeakHigh = 0;
		ripplePercentHigh = 0;
		mosfetRmsCurrent = 0;
		mosfetPeakCurrent = 0;
		mosfetRippleCurrent = 0;
		d1AvgCurrent = 0;
		d1RmsCurrent = 0;
		d1PeakCurrent = 0;
		d2AvgCurrent = 0;
		d2RmsCurrent = 0;
		d2PeakCurrent = 0;
		d3AvgCurrent = 0;
		d3RmsCurrent = 0;
		maxSourceCurrent = 0;
		d1Dissipation = 0;
		d2Dissipation = 0;
		d3Dissipation = 0;
		cinRippleCurrent = 0;
		coutRippleCurrent = 0;
		lossAtMinVin = 0;
		lossAtMaxVin = 0;

		// First pass at the field filled from Vinmax. Its ripple and loss must be copied out
		// before the second pass overwrites them.
		computeRippleCurrents(outputVoltage, secondaryInductance);
		//ripple at maximum Vin
		ripplePeakHigh = l1RippleCurrent;
		ripplePercentHigh = l1RipplePercent;
		lossAtMaxVin = lossAtMinVin;

		// This second pass leaves l1RippleCurrent, l1RipplePercent and lossAtMinVin at the lower
		// input voltage.
		computeRippleCurrents(inputVoltage, secondaryInductance);

		//recalculate parameters which are derived from computed currents
		inputCapacitance = mosfetPeakCurrent / (2 * inputRippleVoltage * capacitance);
		// Sized from the higher-Vin ripple, the larger one: 1 A / (8 * 200000 * 0.12 V) gives
		// about 5.2 µF.
		frequency = ripplePeakHigh / (8 * capacitance * outputRippleVoltage);
		// About 0.153 Ohm for 5.2 µF at 200 kHz.
		esr = coutImpedanceAtFsw();
	}

	@Override
	public final void computeParts(final double[] data, final double[] params) {
		// Relies on the fields filled by calculate, so calculate must run first for the results to
		// follow the entries. The ratio is the largest that still reaches Vout at the lower input
		// with maxDutyCycle.
		maxTurnsRatio = maxDutyCycle * inputVoltage / (loadResistance + diodeDrop);
		turnsRatio = maxTurnsRatio;
		// Every value starts at its minimum; applyParameter can raise them afterwards.
		minTrPrimaryInductance = (loadResistance + diodeDrop) * turnsRatio * turnsRatio / (capacitance * currentRippleRatio * secondaryInductance);
		trPrimaryInductance = minTrPrimaryInductance;
		minL1Inductance = (loadResistance + diodeDrop) * (outputVoltage - turnsRatio * (loadResistance + diodeDrop)) / (capacitance * maxRippleRatio * secondaryInductance * outputVoltage);
		l1Inductance = minL1Inductance;
		recalculate();
	}

	@Override
	public final ArrayList getParameters() {
		final ArrayList v = new ArrayList();
		double vrev;

		final double mosfetMaxRmsStress = switchVoltageStress();
		v.add(new Parameter(this, "Q1", 48, Units.formatVoltage(mosfetMaxRmsStress) + "/" + Units.formatCurrent(mosfetRmsCurrent) + "/" + Units.formatCurrent(mosfetPeakCurrent))
			.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(mosfetMaxRmsStress))
			.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(mosfetRmsCurrent))
			.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(mosfetPeakCurrent))
			.addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(mosfetRippleCurrent)));

		// Reverse voltage of 36.5 / 0.72, about 50.7 V, with the defaults.
		vrev = (outputVoltage + diodeDrop) / turnsRatio;
		v.add(new Parameter(this, "D1", 45, Units.formatVoltage(vrev) + "/" + Units.formatCurrent(d1AvgCurrent) + "/" + Units.formatCurrent(d1PeakCurrent))
				.addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(diodeDrop))
				.addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(vrev))
				.addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(d1AvgCurrent))
				.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(d1RmsCurrent))
				.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(d1PeakCurrent))
				.addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(d1Dissipation)));

		// 36 / 0.72 = 50 V with the defaults.
		vrev = outputVoltage / turnsRatio;
		v.add(new Parameter(this, "D2", 45, Units.formatVoltage(vrev) + "/" + Units.formatCurrent(d2AvgCurrent) + "/" + Units.formatCurrent(d2PeakCurrent))
				.addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(diodeDrop))
				.addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(vrev))
				.addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(d2AvgCurrent))
				.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(d2RmsCurrent))
				.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(d2PeakCurrent))
				.addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(d2Dissipation)));

		// Twice the higher input plus one drop: 72.5 V with the defaults.
		vrev = outputVoltage + outputVoltage + diodeDrop;
		v.add(new Parameter(this, "D3", 45, Units.formatVoltage(vrev) + "/" + Units.formatCurrent(d3AvgCurrent) + "/" + Units.formatCurrent(maxSourceCurrent))
				.addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(diodeDrop))
				.addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(vrev))
				.addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(d3AvgCurrent))
				.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(d3RmsCurrent))
				.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(maxSourceCurrent))
				.addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(d3Dissipation)));

		// ESR extra is Cin's reactance at Fsw, 1/(2*pi*Fsw*Cin).
		v.add(new Parameter(this, "Cin", 5, inputCapacitance, inputCapacitance)
			.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(outputVoltage + 0.5 * inputRippleVoltage))
			.addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(cinRippleCurrent))
			.addExtra(TheApp.translate("ICEsr"), Units.formatResistance(1 / (2 * Math.PI * capacitance * inputCapacitance)))); // compute ESR at Fsw

		v.add(new Parameter(this, "Cout", 5, frequency, frequency)
			.addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(loadResistance + 0.5 * outputRippleVoltage))
			.addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(coutRippleCurrent))
			.addExtra(TheApp.translate("ICEsr"), Units.formatResistance(esr)));

		// Secondary inductance is Lp / TR^2: 64.8 µH / 0.5184 = 125 µH with the defaults.
		v.add(new Parameter(this, "T1", 9, minTrPrimaryInductance, trPrimaryInductance)
			.addExtra(TheApp.translate("ICLratios"), Units.formatGeneral(turnsRatio) + ":1, 1:1") //Nps, Nds
			.addExtra(TheApp.translate("ICLwp"), Units.formatInductance(trPrimaryInductance))
			.addExtra(TheApp.translate("ICIrmsWp"), Units.formatCurrent(mosfetRmsCurrent))
			.addExtra(TheApp.translate("ICIpeakWp"), Units.formatCurrent(mosfetPeakCurrent))
			.addExtra(TheApp.translate("ICLws"), Units.formatInductance(trPrimaryInductance / (turnsRatio * turnsRatio)))
			.addExtra(TheApp.translate("ICIrmsWs"), Units.formatCurrent(d1RmsCurrent))
			.addExtra(TheApp.translate("ICIpeakWs"), Units.formatCurrent(d1PeakCurrent))
			.addExtra(TheApp.translate("ICIrmsWdemag"), Units.formatCurrent(d3RmsCurrent))
			.addExtra(TheApp.translate("ICIpeakWdemag"), Units.formatCurrent(maxSourceCurrent)));
		v.add(new Parameter(this, "TR", -51, TheApp.translateFormat("PwrConvSchInTurnRatio1", Units.formatGeneral(turnsRatio))));
		v.add(new Parameter(this, "L1", 9, minL1Inductance, l1Inductance)
			.addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(maxL1Rms))
			.addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(d1PeakCurrent)));

		v.add(new Parameter(this, "Vi", -51, Units.formatVoltage(inputVoltage) + "\u2026" + Units.formatVoltage(outputVoltage)));
		// Input current is taken from input power divided by input voltage at each end of the
		// range.
		v.add(new Parameter(this, "Ii", -51, Units.formatCurrent(lossAtMinVin / inputVoltage) + "\u2026" + Units.formatCurrent(lossAtMaxVin / outputVoltage)));
		v.add(new Parameter(this, "Pi", -51, Units.formatPower(lossAtMinVin) + "\u2026" + Units.formatPower(lossAtMaxVin)));
		v.add(new Parameter(this, "Ri", -51, TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(inputRippleVoltage))));
		v.add(new Parameter(this, "Vo", -51, Units.formatVoltage(loadResistance)));
		v.add(new Parameter(this, "Io", -51, Units.formatCurrent(secondaryInductance)));
		v.add(new Parameter(this, "Po", -51, Units.formatPower(maxOutputPower())));
		v.add(new Parameter(this, "Ro", -51, TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(outputRippleVoltage))));
		v.add(new Parameter(this, "Fsw", -51, TheApp.translateFormat("PwrConvSchF1", Units.formatFrequency(capacitance))));
		v.add(new Parameter(this, "T", -51, TheApp.translateFormat("PwrConvSchT1", Units.formatTime(1 / capacitance))));
		// dmin uses the higher input and dmax the lower one. With defaults, 0.25 gives 1.25 µs on
		// and 3.75 µs off, and 0.45 gives 2.25 µs on.
		final double dmin = dutyCycle(outputVoltage), dmax = dutyCycle(inputVoltage); //switch turn on/off times
		v.add(new Parameter(this, "Dmin", -51, TheApp.translateFormat("PwrConvSchDCmin3", Units.formatPercent(dmin * 100), Units.formatTime(dmin / capacitance), Units.formatTime((1 - dmin) / capacitance))));
		v.add(new Parameter(this, "Dmax", -51, TheApp.translateFormat("PwrConvSchDCmax3", Units.formatPercent(dmax * 100), Units.formatTime(dmax / capacitance), Units.formatTime((1 - dmax) / capacitance))));
		v.add(new Parameter(this, "Ir", -51, TheApp.translateFormat("PwrConvSchIripple4", Units.formatCurrent(l1RippleCurrent), Units.formatCurrent(ripplePeakHigh), Units.formatPercent(l1RipplePercent), Units.formatPercent(ripplePercentHigh))));
		v.add(new Parameter(this, "Im", -51, TheApp.translateFormat("PwrConvSchMaxImag2", Units.formatCurrent(maxRippleCurrentL), Units.formatPercent(maxRipplePercent))));

		//boundary load for continuous L1 current at maximum Vin
		final double nfpd = loadResistance + diodeDrop;
		// Load resistance at which the L1 ripple at the higher input equals twice the load
		// current. With defaults the ripple of 1 A gives 0.5 A and 12 V / 0.5 A = 24 Ohm.
		double rr = 2 * capacitance * loadResistance * l1Inductance * outputVoltage / (nfpd * (outputVoltage - nfpd * turnsRatio));
		v.add(new Parameter(this, "Rmax", -51, TheApp.translateFormat("PwrConvSchMinLoad2", Units.formatResistance(rr), Units.formatCurrent(loadResistance / rr))));
		return v;
	}

	@Override
	public final ArrayList getSchematicShapes() {
		final ArrayList chain = new ArrayList();

		chain.add(new CompositeElement(250, 175, SchematicShape.MOSFET, "Q1", -25, -25, -25, -90));
		final ChildSpec[] d1Specs = new ChildSpec[]{
			new ChildSpec(TheApp.translate("ICVfrw"), 0, -35, 2),
		};
		chain.add(new CompositeElement(400, 350, SchematicShape.ZENER, "D1", -30, 5, 60, 25, 1, d1Specs));
		final ChildSpec[] d2Specs = new ChildSpec[]{
			new ChildSpec(TheApp.translate("ICVfrw"), 10, -45),
		};
		chain.add(new CompositeElement(450, 300, SchematicShape.ZENER_FLIPPED, "D2", -40, -45, 0, -75, 2, d2Specs));
		chain.add(new CompositeElement(225, 350, SchematicShape.ZENER, "D3", -35, 10, 0, 50, 2));

		final ChildSpec[] l1Specs = new ChildSpec[]{
			new ChildSpec(TheApp.translate("ICIrms"), 0, -25),
			new ChildSpec(TheApp.translate("ICIpeak"), 0, -45),
		};
		chain.add(new CompositeElement(475, 350, SchematicShape.INDUCTOR, "L1", 0, 25, 30, 25, l1Specs));

		final ChildSpec[] cinSpecs = new ChildSpec[]{
			new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40),
			new ChildSpec(TheApp.translate("ICEsr"), 10, -60),
		};
		chain.add(new CompositeElement(50, 275, SchematicShape.CAPACITOR_ALT, "Cin", -40, 0, 10, 0, cinSpecs));

		final ChildSpec[] coutSpecs = new ChildSpec[]{
			new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40),
			new ChildSpec(TheApp.translate("ICEsr"), 10, -60),
		};
		chain.add(new CompositeElement(600, 325, SchematicShape.CAPACITOR_ALT, "Cout", -50, 0, 10, 0, coutSpecs));

		chain.add(new CompositeElement(600, 250, SchematicShape.RESISTOR_ALT, "ESRcout", 20, -20, 20, -40));

		SchematicShape shape[] = SchematicShape.copyAll(SchematicShape.TRANSFORMER_TAPPED);
		SchematicShape.rotateAll(shape, 0);
		SchematicShape.rotateAll(shape, 0);
		chain.add(new CompositeElement(350, 250, shape, "T1", -35, -25, -60, 25, 1));

		chain.add(new TextElement(290, 255, TheApp.translate("PwrSchTrPr"), 1));
		chain.add(new TextElement(290, 310, TheApp.translate("PwrSchTrDemag"), 1));
		chain.add(new TextElement(360, 275, TheApp.translate("PwrSchTrSec")));

		chain.add(new CompositeElement(50, 225, SchematicShape.GROUND));
		chain.add(new CompositeElement(200, 350, SchematicShape.GROUND));
		chain.add(new CompositeElement(275, 150, SchematicShape.GROUND));
		chain.add(new CompositeElement(600, 175, SchematicShape.EARTH));

		chain.add(new Polyline(new float[]{0, 275}, new float[]{300, 300})); //input
		chain.add(new Polyline(new float[]{450, 450}, new float[]{325, 350})); //D2
		chain.add(new Polyline(new float[]{600, 700}, new float[]{350, 350}));
		chain.add(new Polyline(new float[]{375, 575, 575, 600}, new float[]{250, 250, 175, 175}));
		chain.add(new Dot(50, 300));
		chain.add(new Dot(450, 250));
		chain.add(new Dot(450, 350));
		chain.add(new Dot(600, 175));
		chain.add(new Dot(600, 350));

		addWaveD(chain, 300, 175);
		addWaveD(chain, 375, 400);
		addWaveF(chain, 425, 175);
		chain.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[]{650, 700}, new float[]{75, 75}));
		chain.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[]{650, 700}, new float[]{50, 50}));
		addWaveC(chain, 575, 50);

		// Highlighted frame drawn around the TR label placed just below it.
		chain.add(new Polyline(SchematicShape.HIGHLIGHT, 0.1f, new float[]{315, 315, 495, 495, 315}, new float[]{115, 155, 155, 115, 115}));
		chain.add(new CompositeElement(325, 125, "TR"));

		//parameter names
		chain.add(new TextElement("Vi", 0, 350, (byte) 0));
		chain.add(new TextElement("Ii", 0, 330, (byte) 0));
		chain.add(new TextElement("Pi", 0, 310, (byte) 0));
		chain.add(new CompositeElement(0, 150, "Ri"));
		chain.add(new TextElement("Vo", 600, 400, (byte) 0));
		chain.add(new TextElement("Io", 600, 380, (byte) 0));
		chain.add(new TextElement("Po", 600, 360, (byte) 0));
		chain.add(new CompositeElement(700, 100, "Ro", 1));
		chain.add(new TextElement("Fsw", 0, 110, (byte) 0));
		chain.add(new TextElement("T", 0, 85, (byte) 0));
		chain.add(new TextElement("Dmin", 0, 50, (byte) 0));
		chain.add(new TextElement("Dmax", 0, 25, (byte) 0));
		chain.add(new TextElement("Ir", 0, 0, (byte) 0));
		chain.add(new TextElement("Im", 0, -25, (byte) 0));
		chain.add(new TextElement("Rmax", 0, -50, (byte) 0));

		return chain;
	}
}
