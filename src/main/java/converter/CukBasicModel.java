/*
 * Sizes the parts of an inverting two-inductor PWM converter and models its small-signal control
 * response. The inductors can sit on one coupled core. calculate copies the user's settings from
 * the state map into fields, and computeParts relies on those fields. computeParts derives minimum
 * L1/L2 from the allowed ripple ratios and the Cdc limit, then through updateDerived finds the
 * worst-case part stresses at both ends of the input range, plus Cin, Cout and ESR. applyParameter
 * overrides one part value and recomputes what depends on it. getPoleFrequencies,
 * getZeroFrequencies and solve read the same fields, picking one of two models by the inherited
 * enabled flag, and getParameters and getSchematicShapes turn the results into labelled values and
 * a drawing.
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
 * Inherited fields hold values that calculate assigns regardless of their names: inputVoltage is
 * the lower input voltage, outputVoltage the higher, loadResistance the Vout setting (negative),
 * secondaryInductance the Iout setting, capacitance the switching frequency in Hz, frequency the
 * Cout value, inputCapacitance the Cin value and esr the Cout ESR.
 */
final class CukBasicModel extends PwmConverterModel {

	/**
	 * Coupled makes calculate force both ripple ratios equal and makes applyParameter move L1 and
	 * L2 together.
	 */
	private CukInductorCoupling coupling = CukInductorCoupling.Coupled;
	/**
	 * The dImax ratios are fractions, so an entry of 25 becomes 0.25; diodeVoltage is the forward
	 * drop, changed only through "D1".
	 */
	private double dImaxRatioL1 = 0, dImaxRatioL2 = 0, diodeVoltage = 0.5;
	/**
	 * inputResistance and outputResistance hold ripple voltages, formatted as volts; calculate
	 * starts them at 1% of the lower input voltage and of |Vout|.
	 */
	private double inputResistance = 0, outputResistance = 0, couplingK = 0;
	/**
	 * Each Min is the lower bound applyParameter enforces; each Value is the value in use.
	 */
	private double l1Min = 0, l1Value = 0, l2Min = 0, l2Value = 0, cdcMin = 0, cdcValue = 0;
	/**
	 * The stress fields from here to cdcRipple are running maxima over the two accumulateStats
	 * calls in updateDerived, except l1Ripple and l2Ripple, which keep only the last call, and the
	 * AtVin copies, which keep the first.
	 */
	private double l1Rms = 0, l1Peak = 0, l1Ripple = 0, l1RippleAtVin = 0;
	private double l2Rms = 0, l2Peak = 0, l2Ripple = 0, l2RippleAtVin = 0;
	private double q1Rms = 0, q1Peak = 0, q1RippleAtMax = 0, q1Vmax = 0;
	private double d1Average = 0, d1Rms = 0, d1Peak = 0, d1Power = 0;
	private double cinRipple = 0, cdcRipple = 0, coutRipple = 0;
	/**
	 * pinMax ends up as the input power at the lower input voltage and pinMin as that at the
	 * higher one, because updateDerived copies between its two accumulateStats calls.
	 */
	private double vdcMax = 0, pinMax = 0, pinMin = 0;

	/**
	 * Seeds the state map with defaults and allowed ranges that calculate reads back by key; the
	 * Vout range is wholly negative, "Fsw" is entered in kHz and the dImax values in percent.
	 */
	CukBasicModel() {
		super(Topology.CukBasic);
		ValueMap m = this.getState();
		m.put("Vinmin", new PropertyItem("PwrInVinMin", "8", +0.1, +500));
		m.put("Vinmax", new PropertyItem("PwrInVinMax", "18", +0.1, +500));
		m.put("Vout", new PropertyItem("PwrInVout", "-12", -500, -0.1));
		m.put("Iout", new PropertyItem("PwrInIout", "1", +0.001, +500));
		m.put("L", new PropertyItem("PwrConvInSepicL", CukInductorCoupling.Coupled, CukInductorCoupling.values()));
		m.put("Fsw", new PropertyItem("PwrConvInFswK", "500", +10, +10000));
		m.put("dImaxL1", new PropertyItem("PwrConvInDImax1", "25", +1, +200));
		m.put("dImaxL2", new PropertyItem("PwrConvInDImax2", "25", +1, +200));
	}

	/**
	 * Returns (Vd − Vout)/(v − Vout + Vd): with Vout −12 V and Vd 0.5 V, 8 V gives 12.5/20.5 ≈
	 * 0.61 and 18 V gives 12.5/30.5 ≈ 0.41, so the lower input voltage yields the larger duty
	 * cycle.
	 */
	private double dutyCycle(final double v) {
		return (diodeVoltage - loadResistance) /
				(v - loadResistance + diodeVoltage);
	}

	/**
	 * Returns i·(Vd − Vout)/v, which the rest of the code uses as the average input (L1) current:
	 * 1 A out at 8 V in gives 1.5625 A.
	 */
	private double inductorRipple(final double v, final double i) {
		return (diodeVoltage - loadResistance) * i / v;
	}

	/**
	 * Vout is negative, so this is positive: −(−12 V)·1 A = 12 W.
	 */
	private double outputPower() {
		return -loadResistance * secondaryInductance;
	}

	/**
	 * Multiplies the switching frequency in capacitance by the Cout in frequency, giving the Cout
	 * reactance at the switching frequency; 500 kHz and 10 µF give about 0.032 Ω.
	 */
	private double outputPoleTime() {
		return 1 / (Math.PI * 2 * capacitance * frequency);
	}

	@Override
	public final PwmSettings derive(final PwmSettings fr) throws CircuitException {
		// Adds the mutual inductance M = K·√(L1·L2) to each inductor and takes the two in
		// parallel: L1 = L2 = 10 µH with K 0.99 gives 19.9 µH each and 9.95 µH combined.
		final double mutualL = couplingK * Math.sqrt(l1Value * l2Value);
		final double effectiveInputL = l1Value + mutualL;
		final double effectiveSwitchL = l2Value + mutualL;
		final double inductorBranchL = effectiveInputL * effectiveSwitchL /
				(effectiveInputL + effectiveSwitchL);
		return this.applyParams(fr, capacitance, -loadResistance, inductorBranchL);
	}

	@Override
	public final String[] getPoleNames() {
		// The name count must match the array from getPoleFrequencies: one name only when enabled
		// and K ≥ 1, two otherwise.
		if (enabled) {
			if (couplingK >= 1) return new String[] { "Fdp" };
			return new String[] { "Fdp1", "Fdp2" };
		} else {
			return new String[] { "Fp1", "Fdp2" };
		}
	}

	@Override
	public final double[] getPoleFrequencies() {
		final double mutualL = couplingK * Math.sqrt(l1Value * l2Value);
		if (enabled) {
			// Duty cycle is taken at the lower input voltage; dm1 is negative, but only its square
			// divides aa and bb.
			final double d = dutyCycle(inputVoltage), dm1 = d - 1.0d;
			final double dm1sq = dm1 * dm1, k2 = 1.0d - couplingK * couplingK;
			final double aa = dm1sq * frequency * l2Value -
					dm1 * 2 * d * frequency * mutualL +
					(frequency * d * d + cdcValue) * l1Value;
			final double bb = k2 * cdcValue * frequency * l1Value * l2Value;
			final double zi = 1 / Math.sqrt(aa / dm1sq);
			// With K ≥ 1, k2 and so bb are zero, which leaves no second pole, so only the first is
			// returned; each angular value is divided by 2π to give Hz.
			if (couplingK >= 1) {
				return new double[] { zi / (Math.PI * 2) };
			} else {
				final double zd = 1.0d / (zi * Math.sqrt(bb / dm1sq));
				return new double[] { zi / (Math.PI * 2), zd / (Math.PI * 2) };
			}
		} else {
			// Uses the same parallel inductance as derive plus slope compensation and
			// transconductance; zi is a first-order a/b pole and zd comes from √(c/b), so this
			// branch always returns two values.
			final double inV = inputVoltage;
			final double effectiveInputL = l1Value + mutualL;
			final double effectiveSwitchL = l2Value + mutualL;
			final double inductorBranchL = effectiveInputL * effectiveSwitchL /
					(effectiveInputL + effectiveSwitchL);
			final double outA = slopeCompensation * -loadResistance /
					(inductorBranchL * transconductance);
			final double outB = inV / (inductorBranchL * transconductance);
			final double inD = dutyCycle(inV);
			final double a1_1 = -loadResistance / secondaryInductance;
			final double a1_12 = secondaryInductance + inductorRipple(inV, secondaryInductance);
			final double a1_12b = inV - loadResistance + diodeVoltage;
			final double c_11 = 1 / (inductorBranchL * Math.PI * Math.PI * capacitance * capacitance);
			final double a1_22 = (0.5 + (1 - inD) * outA / outB - inD) /
					(inductorBranchL * capacitance);
			final double e_12 = a1_12 / a1_12b - inD * a1_22;
			final double f_12 = inD * a1_22 - inD * (1 - inD) / (2 * capacitance * inductorBranchL);
			final double g_12 = inD * (f_12 - a1_12 / a1_12b);
			final double a_11 = (g_12 + a1_22 - f_12 + e_12) * a1_1 + 1;
			final double b_11 = (cdcValue + frequency + c_11 + (a1_22 * g_12 + e_12 * f_12) * l1Value) * a1_1 +
					g_12 * (l2Value + l1Value - mutualL * 2) + a1_22 * l2Value + (e_12 - f_12) * (l2Value - mutualL);
			final double c_12 = (frequency * cdcValue * (l2Value + l1Value - mutualL * 2) + c_11 * cdcValue * l1Value +
					c_11 * frequency * l2Value +
					(a1_22 * g_12 + e_12 * f_12) * frequency * (l1Value * l2Value - mutualL * mutualL)) * a1_1 +
					(a1_22 * cdcValue + g_12 * c_11) * (l1Value * l2Value - mutualL * mutualL);
			final double zi = a_11 / (b_11 * (Math.PI * 2));
			final double zd = 1 / (Math.PI * 2 * Math.sqrt(c_12 / b_11));
			return new double[] { zi, zd };
		}
	}

	@Override
	public final String[] getZeroNames() { return new String[] { "Fz.esr", "Frhpz" }; }

	@Override
	public final double[] getZeroFrequencies() {
		// frequency holds Cout, so this is 1/(2π·Cout·ESR).
		final double fzESR = 1 / (Math.PI * 2 * frequency * esr);
		final CukBasicModel m = this;
		final double inVreal = m.inputVoltage;
		// The second zero uses the duty cycle at the lower input voltage and includes the mutual
		// inductance.
		final double d = m.dutyCycle(inVreal), dm1 = d - 1.0d;
		final double mutualL = m.couplingK * Math.sqrt(m.l1Value * m.l2Value);
		final double frhpZ = 1 / (m.secondaryInductance *
				(dm1 * mutualL - d * m.l1Value) * (inVreal - dm1 * m.diodeVoltage) /
				(dm1 * inVreal * inVreal) * (Math.PI * 2));
		return new double[] { fzESR, frhpZ };
	}

	@Override
	public final Complex[] solve(final double[] f, final Complex[] out) {
		// Writes one complex value per entry of f into out, which must be at least as long as f,
		// and returns that same array.
		if (enabled) {
			CukBasicModel m = this;
			final double inVreal = m.inputVoltage;
			final double mutualL = m.couplingK * Math.sqrt(m.l1Value * m.l2Value);
			final double outV = -m.loadResistance / m.secondaryInductance;
			final double d = m.dutyCycle(inVreal), dm1 = d - 1.0d;
			final double dsq = d * d, dm1sq = dm1 * dm1, k2 = 1.0d - m.couplingK * m.couplingK;
			// inZ is the gain term Vin/((1 − d)²·ramp); outZ is 1/(Cout·ESR), so inP = inZ·(1 +
			// jω·Cout·ESR) carries the ESR zero.
			final double inZ = inVreal / (dm1sq * m.rampVoltage);
			final double outZ = 1 / (m.frequency * m.esr);
			final double hpZ = m.secondaryInductance * (d * m.l1Value - dm1 * mutualL) *
					(inVreal - dm1 * m.diodeVoltage) / (dm1 * inVreal * inVreal);
			final double effL1 = m.cdcValue * (mutualL - m.l1Value) / dm1;
			final double dampZaa = dsq * m.l1Value;
			final double dampZab = d * 2 * dm1 * mutualL;
			final double dampZac = dm1sq * m.l2Value;
			final double dampZba = dm1sq * frequency * l2Value;
			final double dampZbb = -dm1 * 2 * d * frequency * mutualL;
			final double dampZbc = (frequency * d * d + cdcValue) * l1Value;
			// The denominator is fourth order in jω: real part 1 − ω²·dampZd + ω⁴·dampZ, imaginary
			// part ω·dampZn − ω³·dampZm; K = 1 makes dampZ and dampZm zero.
			final double dampZn = (dampZaa + dampZac - dampZab) / (dm1sq * outV);
			final double dampZd = (dampZba + dampZbb + dampZbc) / (dm1sq);
			final double dampZm = k2 * cdcValue * l1Value * l2Value / (dm1sq * outV);
			final double dampZ = k2 * cdcValue * frequency * l1Value * l2Value / dm1sq;
			final int w1 = f.length;
			for (int i = 0; i < w1; i++) {
				final double omega = Math.PI * 2 * f[i], omegaSq = omega * omega;
				Complex inP = new Complex(inZ, inZ * omega / outZ);
				Complex outP = new Complex(1 - omegaSq * effL1, omega * hpZ);
				Complex dampP = new Complex(1 - omegaSq * dampZd + omegaSq * omegaSq * dampZ,
						omega * dampZn - omega * omegaSq * dampZm);
				out[i] = Complex.divide(Complex.multiply(inP, outP), dampP);
			}
			return out;
		} else {
			// In this branch inZ and outZ swap roles: inZ is 1/(Cout·ESR), giving the ESR factor 1
			// + jω/inZ, and outZ is −Vout/Iout.
			CukBasicModel m = this;
			final double inVreal = m.inputVoltage;
			final double mutualL = m.couplingK * Math.sqrt(m.l1Value * m.l2Value);
			final double effectiveInputL = m.l1Value + mutualL;
			final double effectiveSwitchL = m.l2Value + mutualL;
			final double inductorBranchL = effectiveInputL * effectiveSwitchL /
					(effectiveInputL + effectiveSwitchL);
			final double outA = m.slopeCompensation * -m.loadResistance /
					(inductorBranchL * m.transconductance);
			final double outB = inVreal / (inductorBranchL * m.transconductance);
			final double d = m.dutyCycle(inVreal), inZ = 1.0d / (m.frequency * m.esr),
					outZ = -m.loadResistance / m.secondaryInductance;
			final double a1_12 = m.secondaryInductance + m.inductorRipple(inVreal,
					m.secondaryInductance);
			final double ga = inVreal - m.loadResistance + m.diodeVoltage;
			final double c_11 = 1 / (inductorBranchL * Math.PI * Math.PI * m.capacitance * m.capacitance);
			final double a1_22 = (0.5 + (1 - d) * outA / outB - d) /
					(inductorBranchL * m.capacitance);
			final double e11 = a1_12 / ga - d * a1_22;
			final double f11 = d * a1_22 - d * (1 - d) / (2 * m.capacitance * inductorBranchL);
			final double g11 = d * (f11 - a1_12 / ga);
			final double gm = m.transconductance, gmD = m.transconductance * d;
			final double dA1 = (gm - gmD) * outZ;
			final double dA2 = ((gm * g11 - gmD * f11) * (m.l1Value - mutualL) -
					(gmD * a1_22 + gm * e11) * mutualL) * outZ;
			final double dA3 = (gm * m.cdcValue * (m.l1Value - mutualL) -
					gmD * c_11 * mutualL) * outZ;
			// The dB coefficients build a fifth-order denominator, with real terms at ω⁰, ω², ω⁴
			// and imaginary terms at ω¹, ω³, ω⁵; dA1..dA3 give a second-order numerator.
			final double dB1_1 = (g11 + a1_22 - f11 + e11) * outZ + 1;
			final double dB2_1 = (m.cdcValue + m.frequency + c_11 + (a1_22 * g11 + e11 * f11) * m.l1Value) * outZ +
					g11 * (m.l2Value + m.l1Value - mutualL * 2) + a1_22 * m.l2Value +
					(e11 - f11) * (m.l2Value - mutualL);
			final double dB3_1 = (a1_22 * m.cdcValue * m.l1Value +
					m.frequency * (g11 * (m.l2Value + m.l1Value - mutualL * 2) + a1_22 * m.l2Value +
							(e11 - f11) * (m.l2Value - mutualL)) +
					g11 * c_11 * m.l1Value) * outZ +
					m.cdcValue * (m.l2Value + m.l1Value - mutualL * 2) + c_11 * m.l2Value +
					(a1_22 * g11 + e11 * f11) * (m.l1Value * m.l2Value - mutualL * mutualL);
			final double dB2_2 = (m.frequency * m.cdcValue * (m.l2Value + m.l1Value - mutualL * 2) +
					c_11 * m.cdcValue * m.l1Value + c_11 * m.frequency * m.l2Value +
					(a1_22 * g11 + e11 * f11) * m.frequency * (m.l1Value * m.l2Value - mutualL * mutualL)) * outZ +
					(a1_22 * m.cdcValue + g11 * c_11) * (m.l1Value * m.l2Value - mutualL * mutualL);
			final double dB4_1 = ((a1_22 * m.cdcValue + g11 * c_11) * m.frequency * outZ + c_11 * m.cdcValue) *
					(m.l1Value * m.l2Value - mutualL * mutualL);
			final double dB5_1 = c_11 * m.frequency * m.cdcValue *
					(m.l1Value * m.l2Value - mutualL * mutualL) * outZ;
			final int w1 = f.length;
			for (int i = 0; i < w1; i++) {
				final double omega = Math.PI * 2 * f[i], omegaSq = omega * omega;
				Complex inP = new Complex(1, omega / inZ);
				Complex outP = new Complex(dA1 - omegaSq * dA3, omega * dA2);
				Complex dampP = new Complex(dB1_1 - omegaSq * dB3_1 + omegaSq * omegaSq * dB4_1,
						omega * dB2_1 - omega * omegaSq * dB2_2 + omega * omegaSq * omegaSq * dB5_1);
				out[i] = Complex.divide(Complex.multiply(inP, outP), dampP);
			}
			return out;
		}
	}

	@Override
	public final Parameter getParameter(final String name, final boolean small) {
		// Returns the entry for one name, or null for any other name; "Cout" reports the frequency
		// field because it holds Cout, and Cdc, L1 and L2 pass both their minimum and their value.
		switch (name) {
		case "ESRcout": return new Parameter(this, name, 1, esr, esr);
		case "Cin": return new Parameter(this, name, 5, inputCapacitance, inputCapacitance);
		case "Cdc": return new Parameter(this, name, 5, cdcMin, cdcValue);
		case "Cout": return new Parameter(this, name, 5, frequency, frequency);
		case "L1": return new Parameter(this, name, 9, l1Min, l1Value);
		case "L2": return new Parameter(this, name, 9, l2Min, l2Value);
		case "Ri": return new Parameter(this, name, -12, inputResistance, inputResistance);
		case "Ro":
			return new Parameter(this, name, -12, outputResistance, outputResistance);
		case "K": return new Parameter(this, name, -41, couplingK, couplingK);
		case "D1": return new Parameter(this, name, -12, diodeVoltage, diodeVoltage);
		case "Q1": return new Parameter(this, name, -50, "nFET").
				addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(q1Vmax)).
				addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(q1Rms)).
				addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(q1Peak)).
				addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(q1RippleAtMax));
		}
		return null;
	}

	@Override
	public final void calculate(final ValueMap params) throws CircuitException {
		// Each key is copied into the inherited field listed on the class, so later formulas read
		// those fields with these meanings.
		this.coupling = (CukInductorCoupling) params.getObject("L");
		inputVoltage = params.getDouble("Vinmin");
		outputVoltage = params.getDouble("Vinmax");
		loadResistance = params.getDouble("Vout");
		secondaryInductance = params.getDouble("Iout");
		dImaxRatioL1 = params.getDouble("dImaxL1") / 100;
		dImaxRatioL2 = params.getDouble("dImaxL2") / 100;
		// Converts kHz to Hz: an entry of 500 stores 500000.
		capacitance = 1000 * params.getDouble("Fsw");
		// The ripple voltage limits are 1%: 8 V in gives 0.08 V and −12 V out gives 0.12 V; the
		// min makes this independent of the swap that follows.
		inputResistance = 0.01 * Math.min(inputVoltage, outputVoltage);
		outputResistance = -0.01 * loadResistance;
		// The swap guarantees inputVoltage ≤ outputVoltage even if the two entries were typed the
		// wrong way round.
		if (inputVoltage > outputVoltage) {
			final double t = inputVoltage;
			inputVoltage = outputVoltage;
			outputVoltage = t;
		}
		switch (coupling) {
		case Uncoupled:
			couplingK = 0;
			break;
		default: // Coupled:
			// A shared core gets one ripple ratio, the smaller: entries of 25 and 40 both become
			// 0.25.
			dImaxRatioL1 = dImaxRatioL2 = Math.min(dImaxRatioL1, dImaxRatioL2);
			couplingK = 0.99;
		}
	}

	@Override
	public final void updateValues(final double[] old, final double[] v) { }

	/**
	 * Computes stresses at input voltage v and output current i and folds them into the fields as
	 * maxima, so updateDerived must zero them first; ripD is the switch-on time, ripB the diode
	 * time and ripA what remains of the period 1/capacitance.
	 */
	private void accumulateStats(final double v, final double i) {
		final double mutualL = couplingK * Math.sqrt(l1Value * l2Value);
		final double effectiveInputL = l1Value + mutualL;
		final double effectiveSwitchL = l2Value + mutualL;
		final double invC = 1 / capacitance, ripple = inductorRipple(v, i);
		final double ripScale = effectiveInputL * effectiveSwitchL * Math.sqrt(2 * ((effectiveInputL + effectiveSwitchL) * capacitance * i * (diodeVoltage - loadResistance)) / (effectiveInputL * effectiveSwitchL)) * (v + diodeVoltage - loadResistance) / ((effectiveInputL + effectiveSwitchL) * capacitance);
		double ripD = ripScale / (v * (diodeVoltage - loadResistance) + v * v);
		double ripB = ripScale / ((diodeVoltage - loadResistance) * (v + diodeVoltage - loadResistance));
		double ripA = invC - ripD - ripB;
		// no idle time left in the period: continuous conduction
		final boolean outsideLimit = ripA <= 0;
		// In the continuous case the period is split by the duty cycle: at 500 kHz and d ≈ 0.61
		// that is about 1.22 µs on and 0.78 µs off.
		if (outsideLimit) {
			ripD = dutyCycle(v) * invC;
			ripB = invC - ripD;
			ripA = 0;
		}
		// l1RmsA is the L1 current rise v·ton/(L1+M); in the continuous case ripD + ripB is one
		// period, so l1Rms1 is the average minus half that rise and l1Rms2 the peak.
		final double l1RmsA = v * ripD / effectiveInputL;
		final double l1Rms1 = ripple - 0.5 * (ripD + ripB) * l1RmsA * capacitance;
		final double l1Rms2 = l1Rms1 + l1RmsA;
		final double l2RmsA = v * ripD / effectiveSwitchL;
		final double l1Irms = outsideLimit ? Math.sqrt(computeSpread(l1Rms1, l1Rms2)) :
				Math.sqrt(capacitance * (ripA * l1Rms1 * l1Rms1 + (ripD + ripB) * computeSpread(l1Rms1, l1Rms2)));
		// In the discontinuous case the L2 valley is −l1Rms1, so both inductor currents sum to
		// zero at the valley.
		final double l2Rms2Min = outsideLimit ? i - l2RmsA * 0.5 : -l1Rms1;
		final double l2Rms2Max = l2Rms2Min + l2RmsA;
		final double l2Irms = outsideLimit ? Math.sqrt(computeSpread(l2Rms2Min, l2Rms2Max)) :
				Math.sqrt(capacitance * (ripA * l2Rms2Min * l2Rms2Min + (ripD + ripB) * computeSpread(l2Rms2Min, l2Rms2Max)));
		// Switch and diode both carry the sum of the two inductor currents; dRmsAvg is the diode's
		// average, its conduction fraction ripB·f times the midpoint.
		final double dRmsSumMin = l1Rms1 + l2Rms2Min;
		final double dRmsSumMax = l1Rms2 + l2Rms2Max;
		final double dRmsAvg = ripB * capacitance * 0.5 * (dRmsSumMax + dRmsSumMin);
		final double qRms, dRms;
		if (outsideLimit) {
			final double spread = capacitance * computeSpread(dRmsSumMin, dRmsSumMax);
			qRms = Math.sqrt(ripD * spread);
			dRms = Math.sqrt(ripB * spread);
		} else {
			// Without continuous conduction the sum is treated as a triangle from zero, so RMS =
			// peak·√(t·f/3).
			qRms = dRmsSumMax * Math.sqrt(ripD * capacitance / 3);
			dRms = dRmsSumMax * Math.sqrt(ripB * capacitance / 3);
		}
		// The Cdc ripple voltage is the input current times the off part of the period over Cdc;
		// half of it is added to v − Vout, so 18 V in and −12 V out give 30 V plus that half.
		final double cdcMaxRippleRaw = ripple * (invC - ripD) / cdcValue;
		final double cdcMaxRipple = Math.sqrt(capacitance * (ripD * computeSpread(l1Rms2 - dRmsSumMax, l1Rms1 - dRmsSumMin) +
				ripB * computeSpread(l1Rms1, l1Rms2) + ripA * l1Rms1 * l1Rms1));
		// Cin carries the input average minus the L1 current and Cout carries Iout minus the L2
		// current.
		final double cin1 = ripple - l1Rms2, cin2 = ripple - l1Rms1;
		final double cinRms = outsideLimit ? Math.sqrt(computeSpread(cin1, cin2)) :
				Math.sqrt(capacitance * ((ripD + ripB) * computeSpread(cin1, cin2) + ripA * cin2 * cin2));
		final double cout1 = i - l2Rms2Min, cout2 = i - l2Rms2Max;
		final double coutRms = outsideLimit ? Math.sqrt(computeSpread(cout1, cout2)) :
				Math.sqrt(capacitance * ((ripD + ripB) * computeSpread(cout1, cout2) + ripA * cout2 * cout2));
		l1Rms = Math.max(l1Rms, l1Irms);
		l1Peak = Math.max(l1Peak, l1Rms2);
		l1Ripple = l1RmsA;
		l2Rms = Math.max(l2Rms, l2Irms);
		l2Peak = Math.max(l2Peak, l2Rms2Max);
		l2Ripple = l2RmsA;
		cdcRipple = Math.max(cdcRipple, cdcMaxRipple);
		final double vdc = v - loadResistance + cdcMaxRippleRaw * 0.5;
		vdcMax = Math.max(vdcMax, vdc);
		q1Peak = Math.max(q1Peak, dRmsSumMax);
		// q1RippleAtMax is taken only with a new larger switch RMS, so it belongs to the same
		// operating point as q1Rms.
		if (q1Rms < qRms) {
			q1Rms = qRms;
			q1RippleAtMax = dRmsSumMax - dRmsSumMin;
		}
		q1Vmax = Math.max(q1Vmax, vdc + diodeVoltage);
		d1Average = Math.max(d1Average, dRmsAvg);
		d1Rms = Math.max(d1Rms, dRms);
		d1Peak = Math.max(d1Peak, dRmsSumMax);
		final double d1Loss = diodeVoltage * dRmsAvg;
		d1Power = Math.max(d1Power, d1Loss);
		cinRipple = Math.max(cinRipple, cinRms);
		coutRipple = Math.max(coutRipple, coutRms);
		// Overwritten on each call with output power plus diode loss, not maximised.
		pinMax = outputPower() + d1Loss;
	}

	/**
	 * Zeroes every maximum, then runs the higher input voltage first, copying ripples and input
	 * power into the AtVin fields and pinMin before the lower input voltage run overwrites them.
	 */
	private void updateDerived() {
		cinRipple = 0;
		l1Rms = 0;
		l1Peak = 0;
		l1Ripple = 0;
		l1RippleAtVin = 0;
		l2Rms = 0;
		l2Peak = 0;
		l2Ripple = 0;
		l2RippleAtVin = 0;
		q1Rms = 0;
		q1Peak = 0;
		q1RippleAtMax = 0;
		q1Vmax = 0;
		d1Average = 0;
		d1Rms = 0;
		d1Peak = 0;
		d1Power = 0;
		cdcRipple = 0;
		coutRipple = 0;
		vdcMax = 0;
		pinMin = pinMax = 0;
		accumulateStats(outputVoltage, secondaryInductance);
		l1RippleAtVin = l1Ripple;
		l2RippleAtVin = l2Ripple;
		pinMin = pinMax;
		accumulateStats(inputVoltage, secondaryInductance);
		// Cin comes from the allowed ripple voltage: 1.5625 A · 0.61 / (0.08 V · 500 kHz) ≈ 23.8
		// µF.
		inputCapacitance = inductorRipple(inputVoltage, secondaryInductance) * dutyCycle(inputVoltage) / (inputResistance * capacitance);
		frequency = l2RippleAtVin / (8 * capacitance * outputResistance);
		// Must follow the Cout assignment above, since outputPoleTime reads frequency.
		esr = outputPoleTime();
	}

	/**
	 * cdcMin = 2·(L1+M)·Iout²/Vinmin²; cdcValue is then raised so its reactance at the switching
	 * frequency is a tenth of lim.
	 */
	private void computeEsrLimit() {
		final double mutualL = couplingK * Math.sqrt(l1Value * l2Value);
		cdcValue = cdcMin = 2 * (l1Value + mutualL) * secondaryInductance * secondaryInductance / (inputVoltage * inputVoltage);
		final double inputRi = 0.01 * loadResistance / secondaryInductance;
		final double inputRi2 = Math.PI * 2 * (1 - couplingK) * mutualL * capacitance;
		final double lim = Math.sqrt(inputRi * inputRi + inputRi2 * inputRi2);
		// Example with K = 0: lim = |0.01·(−12)/1| = 0.12 Ω, so 10/(2π·500 kHz·0.12) ≈ 26.5 µF;
		// when lim is zero cdcValue stays at cdcMin, and any earlier user Cdc is replaced either
		// way.
		if (lim > 0) cdcValue = Math.max(cdcMin, 10 / (Math.PI * 2 * capacitance * lim));
	}

	@Override
	public final void computeParts(final double[] prev, final double[] next) {
		final double outInRaw = this.outputVoltage;
		final double outInDuty = dutyCycle(outInRaw);
		// ripple1 and ripple2 are the L1 and L2 values that hold the allowed ripple ratio at the
		// higher input voltage: 18 V, d ≈ 0.41, 500 kHz and 25% give about 85 µH for L1 (relative
		// to 0.69 A input current) and 59 µH for L2 (relative to 1 A).
		final double ripple1 = this.outputVoltage * outInDuty / (capacitance * dImaxRatioL1 *
				inductorRipple(outInRaw, secondaryInductance));
		final double ripple2 = this.outputVoltage * outInDuty / (capacitance * dImaxRatioL2 * secondaryInductance);
		double mutualRipple1, mutualRipple2;
		switch (coupling) {
		case Coupled:
			// A coupled pair must satisfy both, so both take the larger value.
			mutualRipple1 = mutualRipple2 = Math.max(ripple1, ripple2);
			break;
		default:
			mutualRipple1 = ripple1;
			mutualRipple2 = ripple2;
		}
		final double minMutualSquared = couplingK * couplingK;
		final double mutualRipple1Squared = mutualRipple1 * mutualRipple1;
		final double mutualRipple2Squared = mutualRipple2 * mutualRipple2;
		// With K = 0 the formulas reduce to l1Min = ripple1 and l2Min = ripple2; with K = 0.99 and
		// equal values r, each comes out at about 0.5025·r, so 85 µH becomes about 42.7 µH.
		if (couplingK < 1) {
			l1Min = (couplingK * Math.sqrt(minMutualSquared * (mutualRipple2Squared + mutualRipple1Squared)
					+ 2 * (2 - minMutualSquared) * mutualRipple1 * mutualRipple2)
					- minMutualSquared * mutualRipple2 + (minMutualSquared - 2) * mutualRipple1) / (minMutualSquared * 2 - 2);
			l2Min = (couplingK * Math.sqrt(minMutualSquared * (mutualRipple2Squared + mutualRipple1Squared)
					+ 2 * (2 - minMutualSquared) * mutualRipple1 * mutualRipple2) + (minMutualSquared - 2) *
							mutualRipple2 - minMutualSquared * mutualRipple1) / (minMutualSquared * 2 - 2);
			l1Value = l1Min;
			l2Value = l2Min;
		} else {
			// K = 1 is reachable through applyParameter, where the formula above would divide by
			// zero; here r1²/(r1+r2) is used instead.
			l1Value = mutualRipple1Squared / (mutualRipple2 + mutualRipple1);
			l2Value = mutualRipple2Squared / (mutualRipple2 + mutualRipple1);
			l1Min = l1Value;
			l2Min = l2Value;
		}
		computeEsrLimit();
		cdcValue = Math.max(cdcValue, cdcMin);
		// Runs last because it reads the new inductances and Cdc.
		updateDerived();
	}

	@Override
	public final void applyParameter(final String name, double value, final double[] val, final double[] prev) throws CircuitException {
		switch (name) {
		case "K":
			if (value < 0) throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", "0"));
			else if (value > 1) throw new CircuitException(TheApp.translateFormat("SchExMustNotGreaterThan1", "1"));
			else {
				couplingK = value;
				// Changing K reruns computeParts, which resets L1, L2 and Cdc to their new minima.
				this.computeParts(val, prev);
				return;
			}
		}
		if (value <= 0) throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name, Units.formatGeneral(value)));
		switch (name) {
		case "Cin":
			inputCapacitance = value;
			// Cin and Ri are tied by the relation in updateDerived; setting one back-computes the
			// other.
			inputResistance = inductorRipple(inputVoltage, secondaryInductance) * dutyCycle(inputVoltage) / (inputCapacitance * capacitance);
			return;
		case "Cdc":
			// Only the bound is checked; the stress figures are not recomputed for the new Cdc.
			if (value < cdcMin) throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatCapacitanceSpaced(cdcMin)));
			cdcValue = value;
			return;
		case "Cout":
			frequency = value;
			// Inverse of the Cout formula in updateDerived, using the stored L2 ripple at the
			// higher input voltage.
			outputResistance = l2RippleAtVin / (8 * capacitance * frequency);
			return;
		case "ESRcout":
			esr = value;
			return;
		case "Ri":
			// The ripple voltage must stay below half the lower input voltage, so 8 V allows less
			// than 4 V.
			if (value >= 0.5 * inputVoltage) throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(0.5 * inputVoltage)));
			else {
				inputResistance = value;
				inputCapacitance = inductorRipple(inputVoltage, secondaryInductance) * dutyCycle(inputVoltage) / (inputResistance * capacitance);
				return;
			}
		case "Ro":
			if (value >= -0.5 * loadResistance) throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(-0.5 * loadResistance)));
			else {
				outputResistance = value;
				final double outInRaw = this.outputVoltage;
				final double mutualL = this.couplingK * Math.sqrt(l1Value * l2Value);
				final double effectiveInputL = l1Value + mutualL;
				final double effectiveSwitchL = l2Value + mutualL;
				final double invC = 1 / capacitance;
				// Recomputes the L2 ripple at the higher input voltage as accumulateStats does;
				// after cancelling one v, ripD is ripScale/(v·(Vd − Vout) + v²), with the same
				// continuous-conduction fallback.
				final double ripScale = effectiveInputL * effectiveSwitchL * Math.sqrt(2 * ((effectiveInputL + effectiveSwitchL) * capacitance * secondaryInductance * (diodeVoltage - loadResistance)) / (effectiveInputL * effectiveSwitchL)) * (outInRaw + diodeVoltage - loadResistance) / ((effectiveInputL + effectiveSwitchL) * capacitance);
				double ripD = ripScale * outInRaw / (outInRaw * outInRaw * (diodeVoltage - loadResistance) + outInRaw * outInRaw * outInRaw);
				if (invC - ripD - ripScale / ((diodeVoltage - loadResistance) * (outInRaw + diodeVoltage - loadResistance)) <= 0) {
					ripD = dutyCycle(outInRaw) * invC;
				}
				frequency = outInRaw * ripD / effectiveSwitchL / (8 * capacitance * outputResistance);
				esr = outputPoleTime();
				return;
			}
		// The diode drop must be below 3 V and reruns computeParts, which resets inductors and Cdc
		// to their minima.
		case "D1": if (value >= 3) throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(3)));
				diodeVoltage = value;
				this.computeParts(val, prev);
				return;
		case "L1":
			// l1Min is not recomputed here, so in coupled mode this check and the one for L2 both
			// compare against their own minimum while both inductors are set.
			if (value < l1Min) {
				throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(l1Min)));
			}
			switch (coupling) {
			case Coupled:
				l1Value = l2Value = value;
				break;
			case Uncoupled: l1Value = value;
			}
			computeEsrLimit();
			cdcValue = Math.max(cdcValue, cdcMin);
			updateDerived();
			return;
		case "L2":
			if (value < l2Min) {
				throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(l2Min)));
			}
			switch (coupling) {
			case Coupled:
				l1Value = l2Value = value;
				break;
			case Uncoupled: l2Value = value;
			}
			computeEsrLimit();
			cdcValue = Math.max(cdcValue, cdcMin);
			updateDerived();
			return;
		}
	}

	@Override
	public final void setParameter(final String pName, final double v) throws CircuitException {
		// Always throws; values change only through applyParameter.
		throw new CircuitException();
	}

	@Override
	public final ArrayList getParameters() {
		final ArrayList<Parameter> result = new ArrayList<>();
		result.add(new Parameter(this, "Q1", 48,
				Units.formatVoltage(q1Vmax) + '/' + Units.formatCurrent(q1Rms) + '/' + Units.formatCurrent(q1Peak)).
				addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(q1Vmax)).
				addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(q1Rms)).
				addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(q1Peak)).
				addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(q1RippleAtMax)));
		result.add(new Parameter(this, "D1", 45,
				Units.formatVoltage(q1Vmax) + '/' + Units.formatCurrent(d1Average) + '/' + Units.formatCurrent(d1Peak)).
				addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(diodeVoltage)).
				addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(q1Vmax)).
				addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(d1Average)).
				addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(d1Rms)).
				addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(d1Peak)).
				addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(d1Power)));
		CukBasicModel m = this;
		result.add(new Parameter(this, "Cin", 5, m.inputCapacitance, m.inputCapacitance).
				addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(m.outputVoltage + 0.5 * m.inputResistance)).
				addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(m.cinRipple)).
				addExtra(TheApp.translate("ICEsr"), Units.formatResistance(1 / (2 * Math.PI * m.capacitance * m.inputCapacitance))));
		m = this;
		result.add(new Parameter(this, "Cdc", 5, m.cdcMin, m.cdcValue).
				addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(m.vdcMax)).
				addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(m.cdcRipple)).
				addExtra(TheApp.translate("ICEsr"), Units.formatResistance(1 / (2 * Math.PI * m.capacitance * m.cdcValue))));
		result.add(new Parameter(this, "Cout", 5, frequency, frequency).
				addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(loadResistance - 0.5 * outputResistance)).
				addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(coutRipple)).
				addExtra(TheApp.translate("ICEsr"), Units.formatResistance(esr)));
		result.add(new Parameter(this, "L1", 9, l1Min, l1Value).
				addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(l1Rms)).
				addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(l1Peak)));
		result.add(new Parameter(this, "L2", 9, l2Min, l2Value).
				addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(l2Rms)).
				addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(l2Peak)));
		result.add(new Parameter(this, "Vi", -51,
				Units.formatVoltage(inputVoltage) + '…' + Units.formatVoltage(outputVoltage)));
		// Input current spans pinMax at the lower input voltage to pinMin at the higher one.
		result.add(new Parameter(this, "Ii", -51,
				Units.formatCurrent(pinMax / inputVoltage) + '…' + Units.formatCurrent(pinMin / outputVoltage)));
		result.add(new Parameter(this, "Pi", -51,
				Units.formatPower(pinMax) + '…' + Units.formatPower(pinMin)));
		result.add(new Parameter(this, "Ri", -51, TheApp.translateFormat("PwrConvSchInVripple1",
				Units.formatVoltage(inputResistance))));
		result.add(new Parameter(this, "Vo", -51, Units.formatVoltage(loadResistance)));
		result.add(new Parameter(this, "Io", -51, Units.formatCurrent(secondaryInductance)));
		result.add(new Parameter(this, "Po", -51, Units.formatPower(outputPower())));
		result.add(new Parameter(this, "Ro", -51, TheApp.translateFormat("PwrConvSchInVripple1",
				Units.formatVoltage(outputResistance))));
		result.add(new Parameter(this, "K", -51, TheApp.translateFormat("PwrConvSchInCoupling1",
				Units.formatGeneral(couplingK))));
		result.add(new Parameter(this, "Fsw", -51, TheApp.translateFormat("PwrConvSchF1",
				Units.formatFrequency(capacitance))));
		result.add(new Parameter(this, "T", -51, TheApp.translateFormat("PwrConvSchT1",
				Units.formatTime(1 / capacitance))));
		// Dmin uses the higher input voltage and Dmax the lower: with the earlier example about
		// 41% and 61%, or 0.82 µs and 1.22 µs on-time at 500 kHz.
		double timeFrac = dutyCycle(outputVoltage);
		result.add(new Parameter(this, "Dmin", -51, TheApp.translateFormat("PwrConvSchDCmin3",
				Units.formatPercent(100 * timeFrac), Units.formatTime(timeFrac / capacitance),
				Units.formatTime((1 - timeFrac) / capacitance))));
		timeFrac = dutyCycle(inputVoltage);
		result.add(new Parameter(this, "Dmax", -51, TheApp.translateFormat("PwrConvSchDCmax3",
				Units.formatPercent(100 * timeFrac), Units.formatTime(timeFrac / capacitance),
				Units.formatTime((1 - timeFrac) / capacitance))));
		// Percentages compare each ripple with the input current at the input voltage where it was
		// computed: l1Ripple at the lower one, l1RippleAtVin at the higher.
		result.add(new Parameter(this, "Ir1", -51, "L1 " + TheApp.translateFormat("PwrConvSchIripple4",
				Units.formatCurrent(l1Ripple), Units.formatCurrent(l1RippleAtVin),
				Units.formatPercent(100 * l1Ripple / inductorRipple(inputVoltage, secondaryInductance)),
				Units.formatPercent(100 * l1RippleAtVin / inductorRipple(outputVoltage, secondaryInductance)))));
		result.add(new Parameter(this, "Ir2", -51, "L2 " + TheApp.translateFormat("PwrConvSchIripple4",
				Units.formatCurrent(l2Ripple), Units.formatCurrent(l2RippleAtVin),
				Units.formatPercent(100 * l2Ripple / secondaryInductance),
				Units.formatPercent(100 * l2RippleAtVin / secondaryInductance))));
		final double mutualL = this.couplingK * Math.sqrt(l1Value * l2Value);
		final double effectiveInputL = l1Value + mutualL;
		final double effectiveSwitchL = l2Value + mutualL;
		// The resistance and current shown as Rmax come from the higher input voltage; the current
		// is Vout divided by that resistance.
		final double minLoad = effectiveInputL * 2 * effectiveSwitchL * this.capacitance * this.loadResistance *
				(this.outputVoltage - this.loadResistance + this.diodeVoltage) *
				(this.outputVoltage - this.loadResistance + this.diodeVoltage) /
				((effectiveSwitchL + effectiveInputL) * (this.loadResistance - this.diodeVoltage) * this.outputVoltage * this.outputVoltage);
		result.add(new Parameter(this, "Rmax", -51, TheApp.translateFormat("PwrConvSchMinLoad2",
				Units.formatResistance(minLoad), Units.formatCurrent(loadResistance / minLoad))));
		return result;
	}

	@Override
	public final ArrayList getSchematicShapes() {
		final ArrayList result = new ArrayList<>();
		result.add(new CompositeElement(275, 175, SchematicShape.MOSFET, "Q1", 35f, 30f, 35f, 10f));
		result.add(new CompositeElement(175, 400, SchematicShape.ZENER_SHIFTED, "D1", -30, 5, 12f, 25f, 2,
				new ChildSpec[] { new ChildSpec(TheApp.translate("ICVfrw"), 35f, 5f),
				new ChildSpec(TheApp.translate("ICPwrDissipation"), 35f, -25f) }));
		result.add(new CompositeElement(50, 275, SchematicShape.CAPACITOR_ALT, "Cin", -40f, 0, 10, 0,
				new ChildSpec[] { new ChildSpec(TheApp.translate("ICRippleCurrent"), 10f, -40f),
				new ChildSpec(TheApp.translate("ICEsr"), 10f, -60f) }));
		result.add(new CompositeElement(300, 375, SchematicShape.CAPACITOR_ALT, "Cdc", 10f, 0, 10, -40f,
				new ChildSpec[] { new ChildSpec(TheApp.translate("ICVmax"), 30f, -20f),
				new ChildSpec(TheApp.translate("ICRippleCurrent"), 10f, -60f),
				new ChildSpec(TheApp.translate("ICEsr"), 10f, -80f) }));
		result.add(new CompositeElement(625, 375, SchematicShape.CAPACITOR_ALT, "Cout", -55f, 0, 10, 0,
				new ChildSpec[] { new ChildSpec(TheApp.translate("ICRippleCurrent"), 10f, -40f),
				new ChildSpec(TheApp.translate("ICEsr"), 10f, -60f) }));
		result.add(new CompositeElement(625, 300, SchematicShape.RESISTOR_ALT, "ESRcout", 20, -20, 20, -40));
		result.add(new CompositeElement(175, 300, SchematicShape.INDUCTOR_FLIPPED, "L1", 0f, 20f, 30f, 20f,
				new ChildSpec[] { new ChildSpec(TheApp.translate("ICIrms"), 0f, -25f),
				new ChildSpec(TheApp.translate("ICIpeak"), 0f, -45f) }));
		result.add(new CompositeElement(425, 400, SchematicShape.INDUCTOR, "L2", 0f, 20f, 30f, 20f,
				new ChildSpec[] { new ChildSpec(TheApp.translate("ICIrms"), 0f, -25f),
				new ChildSpec(TheApp.translate("ICIpeak"), 0f, -45f) }));
		result.add(new CompositeElement(50, 225, SchematicShape.GROUND));
		result.add(new CompositeElement(150, 400, SchematicShape.GROUND));
		result.add(new CompositeElement(300, 150, SchematicShape.GROUND));
		result.add(new CompositeElement(625, 225, SchematicShape.GROUND));
		result.add(new Polyline(new float[] { 0, 150 }, new float[] { 300, 300 }));
		result.add(new Polyline(new float[] { 225, 400 }, new float[] { 400, 400 }));
		result.add(new Polyline(new float[] { 300, 300 }, new float[] { 250, 325 }));
		result.add(new Polyline(new float[] { 550, 725 }, new float[] { 400, 400 }));
		result.add(new Dot(50, 300));
		result.add(new Dot(300, 300));
		result.add(new Dot(300, 400));
		result.add(new Dot(625, 400));
		addWaveC(result, 175, 340);
		addWaveB(result, 150, 450);
		addWaveA(result, 250, 75);
		addWaveC(result, 425, 450);
		result.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[] { 675, 725 }, new float[] { 125, 125 }));
		result.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[] { 675, 725 }, new float[] { 100, 100 }));
		addWaveC(result, 600, 100);

		result.add(new Polyline(SchematicShape.HIGHLIGHT, 0.1f,
				new float[] { 415, 415, 545, 545, 415 }, new float[] { 290, 330, 330, 290, 290 }));
		result.add(new CompositeElement(425, 300, "K"));

		result.add(new TextElement("Vi", 0, 350, (byte) 0));
		result.add(new TextElement("Ii", 0, 330, (byte) 0));
		result.add(new TextElement("Pi", 0, 310, (byte) 0));
		result.add(new CompositeElement(0, 150, "Ri"));

		result.add(new TextElement("Vo", 625, 450, (byte) 0));
		result.add(new TextElement("Io", 625, 430, (byte) 0));
		result.add(new TextElement("Po", 625, 410, (byte) 0));
		result.add(new CompositeElement(725, 150, "Ro", 1));
		result.add(new TextElement("Fsw", 0, 100, (byte) 0));
		result.add(new TextElement("T", 0, 75, (byte) 0));
		result.add(new TextElement("Dmin", 0, 25, (byte) 0));
		result.add(new TextElement("Dmax", 0, 0, (byte) 0));
		result.add(new TextElement("Ir1", 0, -25, (byte) 0));
		result.add(new TextElement("Ir2", 0, -50, (byte) 0));
		result.add(new TextElement("Rmax", 0, -75, (byte) 0));
		return result;
	}

}
