/*
 * Sizes and analyses a Zeta-topology power stage whose two inductors are either magnetically
 * coupled or separate. calculate copies the entries registered by the constructor into fields.
 * Several of these are inherited fields that hold other quantities: the Vout entry goes into
 * loadResistance, and 1000 × Fsw goes into capacitance. computeParts derives the minimum L1, L2
 * and Cdc, then calls recalcDesign, which clears the stress accumulators and runs accumulateRipple
 * at the highest and then the lowest input voltage. getParameters and getSchematicShapes present
 * those results, and applyParameter edits single parts and re-derives what depends on them, while
 * derive, the pole and zero getters and solve give the small-signal response from the same fields.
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

final class ZetaBasicModel extends PwmConverterModel {
	/**
	 * Coupled by default; calculate overwrites it from the "L" entry, and it selects the coupling
	 * factor and whether L1 and L2 are sized and edited together.
	 */
	private ZetaInductorCoupling coupling = ZetaInductorCoupling.Coupled;
	/**
	 * Allowed ripple of each inductor as a fraction of its mean current; calculate divides the
	 * percent entries by 100, so 25 becomes 0.25, and with coupled windings both take the smaller
	 * of the two.
	 */
	private double ripple1Ratio = 0.0;
	private double ripple2Ratio = 0.0;
	/**
	 * Diode forward drop in volts; it adds to the output voltage in the duty-cycle and
	 * input-current formulas, and applyParameter limits it to the open range 0 to 3 V.
	 */
	private double diodeDrop = 0.5;
	/**
	 * Input and output ripple voltages, initially 1% of the lower input voltage and of the output
	 * voltage; with entries 8, 18 and 12 V these are 0.08 V and 0.12 V.
	 */
	private double inputResistance = 0.0;
	private double outputResistance = 0.0;
	/**
	 * Coupling factor between L1 and L2. calculate sets 0 for uncoupled and 0.83 for coupled, and
	 * applyParameter allows any value in [0, 1]. Everywhere the mutual inductance is couplingK ×
	 * sqrt(l1 × l2).
	 */
	private double couplingK = 0.0;
	/**
	 * Each inductor and Cdc has a computed minimum (the ...Min field) and a chosen value;
	 * computeParts sets both to the minimum, and applyParameter rejects choices below it.
	 */
	private double l1Min = 0.0;
	private double l1 = 0.0;
	private double l2Min = 0.0;
	private double l2 = 0.0;
	private double cdcMin = 0.0;
	private double cdc = 0.0;
	/**
	 * Worst-case stress results. recalcDesign zeroes them and each accumulateRipple call raises
	 * them with Math.max. The exceptions are l1Ripple, l2Ripple and inputPower, which each call
	 * overwrites, and the ...Min copies that recalcDesign takes after the first call.
	 */
	private double l1RmsCurrent = 0.0;
	private double l1PeakCurrent = 0.0;
	private double l1Ripple = 0.0;
	private double l1RippleMin = 0.0;
	private double l2RmsCurrent = 0.0;
	private double l2PeakCurrent = 0.0;
	private double l2Ripple = 0.0;
	private double l2RippleMin = 0.0;
	private double fetRmsCurrent = 0.0;
	private double fetPeakCurrent = 0.0;
	private double fetRippleAtMaxRms = 0.0;
	private double fetMaxVoltage = 0.0;
	private double d1AvgCurrent = 0.0;
	private double d1RmsCurrent = 0.0;
	private double d1PeakCurrent = 0.0;
	private double d1Dissipation = 0.0;
	private double cinRipple = 0.0;
	private double cdcRipple = 0.0;
	private double coutRipple = 0.0;
	private double cdcMaxVoltage = 0.0;
	private double inputPower = 0.0;
	private double inputPowerMin = 0.0;

	/**
	 * Registers the user entries with their default text and allowed range; the keys are the ones
	 * calculate reads back, and the "L" entry offers the ZetaInductorCoupling constants as
	 * choices.
	 */
	ZetaBasicModel() {
		super(Topology.ZetaBasic);
		ValueMap params = this.getState();
		params.put("Vinmin", new PropertyItem("PwrInVinMin", "8", 0.1, 500.0));
		params.put("Vinmax", new PropertyItem("PwrInVinMax", "18", 0.1, 500.0));
		params.put("Vout", new PropertyItem("PwrInVout", "12", 0.1, 500.0));
		params.put("Iout", new PropertyItem("PwrInIout", "1", 0.001, 500.0));
		params.put("L", new PropertyItem("PwrConvInSepicL", ZetaInductorCoupling.Coupled, ZetaInductorCoupling.values()));
		params.put("Fsw", new PropertyItem("PwrConvInFswK", "500", 10.0, 10000.0));
		params.put("dImaxL1", new PropertyItem("PwrConvInDImax1", "25", 1.0, 200.0));
		params.put("dImaxL2", new PropertyItem("PwrConvInDImax2", "25", 1.0, 200.0));
	}

	/**
	 * Switch duty cycle for input voltage vin: (Vo + Vd) / (vin + Vo + Vd), with Vo held in
	 * loadResistance. With 12 V out, a 0.5 V drop and 8 V in, D = 12.5 / 20.5 ≈ 0.61; at 18 V in
	 * it falls to 12.5 / 30.5 ≈ 0.41.
	 */
	private double dutyCycle(double vin) {
		return (this.loadResistance + this.diodeDrop) / (vin + this.loadResistance + this.diodeDrop);
	}

	/**
	 * Mean input current from power balance including the diode loss: (Vo + Vd) × iout / vin. For
	 * 12 V, 0.5 V, 1 A and 8 V this is 1.5625 A.
	 */
	private double dutyToVoltage(double vin, double iout) {
		return (this.loadResistance + this.diodeDrop) * iout / vin;
	}

	/**
	 * Output voltage (loadResistance) times output current (secondaryInductance); 12 V at 1 A
	 * gives 12 W.
	 */
	private double outputPower() {
		return this.loadResistance * this.secondaryInductance;
	}

	/**
	 * 1 / (2π f C) with the switching frequency held in capacitance and the output capacitance
	 * held in frequency; recalcDesign and the Ro edit store it as the output capacitor ESR.
	 */
	private double reactance() {
		return 1.0 / (6.283185307179586 * this.capacitance * this.frequency);
	}

	/**
	 * Passes the parallel combination of the two effective inductances (each one's own inductance
	 * plus the mutual one) to applyParams. With 10 µH each and K = 0.83, M = 8.3 µH, each
	 * effective value is 18.3 µH and the result is 9.15 µH.
	 */
	@Override
	public final PwmSettings derive(final PwmSettings response) throws CircuitException {
		final double mutual = this.couplingK * Math.sqrt(this.l1 * this.l2);
		final double l1Eff = this.l1 + mutual;
		final double l2Eff = this.l2 + mutual;
		return this.applyParams(response, this.capacitance, this.loadResistance, l1Eff * l2Eff / (l1Eff + l2Eff));
	}

	/**
	 * The name count matches getPoleFrequencies: one pole when enabled and fully coupled, two
	 * otherwise, so both methods must change together.
	 */
	@Override
	public final String[] getPoleNames() {
		if (this.enabled) {
			if (this.couplingK >= 1.0) {
				return new String[] {"Fdp"};
			}
			return new String[] {"Fdp1", "Fdp2"};
		} 
		return new String[] {"Fp1", "Fdp2"};
	}

	/**
	 * When enabled, the poles come from solve's enabled denominator: wA equals tE and wB equals
	 * tG. Otherwise they come from the low-order coefficients of the disabled branch's polynomial.
	 */
	@Override
	public final double[] getPoleFrequencies() {
		final double mutual = this.couplingK * Math.sqrt(this.l1 * this.l2);
		if (this.enabled) {
			final double duty = this.dutyCycle(this.inputVoltage);
			final double dMinus = duty - 1.0;
			double dm = dMinus;
			final double dm2 = dMinus * dMinus;
			// kf = 1 − K² is zero at K = 1, which makes wB zero; the early return below keeps
			// sqrt(wB) out of a division.
			final double kf = 1.0 - this.couplingK * this.couplingK;
			final double wA = (dm2 * this.frequency * this.l2 - dm * 2.0 * duty * this.frequency * mutual + (this.frequency * duty * duty + this.cdc) * this.l1) / dm2;
			final double wB = kf * this.cdc * this.frequency * this.l1 * this.l2 / dm2;
			// w0 = 1 / sqrt(wA) is in rad/s; every result is divided by 2π so the method returns
			// hertz.
			double w0 = 1.0 / Math.sqrt(wA);
			// Fully coupled inductors leave a single double pole
			if (this.couplingK >= 1.0) {
				return new double[] {w0 / 6.283185307179586};
			}
			// Second corner in rad/s is sqrt(wA / wB), since w1 = 1 / (w0 × sqrt(wB)).
			final double w1 = 1.0 / (w0 * Math.sqrt(wB));
			return new double[] {w0 / 6.283185307179586, w1 / 6.283185307179586};
		}
		// Disabled branch: num, den and disc equal pp, pq and ps in solve's disabled branch, so
		// the first pole is pp / (2π pq) and the second 1 / (2π sqrt(ps / pq)).
		final double vin = this.inputVoltage;
		double l1Eff = this.l1 + mutual;
		double l2Eff = this.l2 + mutual;
		final double lPar = l1Eff * l2Eff / (l1Eff + l2Eff);
		// ka and kb are used only as the ratio ka / kb inside ta, so the shared lPar ×
		// transconductance factor cancels there.
		final double ka = this.slopeCompensation * this.loadResistance / (lPar * this.transconductance);
		final double kb = vin / (lPar * this.transconductance);
		final double duty= this.dutyCycle(vin);
		final double rOverI = this.loadResistance / this.secondaryInductance;
		final double sumI = this.secondaryInductance + this.dutyToVoltage(vin, this.secondaryInductance);
		final double vSum = vin + this.loadResistance + this.diodeDrop;
		final double c0 = 1.0 / (lPar * 3.141592653589793 * 3.141592653589793 * this.capacitance * this.capacitance);
		final double ta = ((1.0 - duty) * ka / kb + 0.5 - duty) / (this.capacitance * lPar);
		final double pa = sumI / vSum - ta * duty;
		final double pb = duty * ta - duty * (1.0 - duty) / (2.0 * this.capacitance * lPar);
		final double pc;
		// pc is assigned inside this expression and then reused in den and disc.
		final double num = ((pc = duty * (pb - sumI / vSum)) + ta - pb + pa) * rOverI + 1.0;
		final double den = (this.cdc + this.frequency + c0 + (ta * pc + pa * pb) * this.l1) * rOverI + pc * (this.l2 + this.l1 - mutual * 2.0) + ta * this.l2 + (pa - pb) * (this.l2 - mutual);
		final double disc = (this.frequency * this.cdc * (this.l2 + this.l1 - mutual * 2.0) + c0 * this.cdc * this.l1 + c0 * this.frequency * this.l2 + (ta * pc + pa * pb) * this.frequency * (this.l1 * this.l2 - mutual * mutual)) * rOverI + (ta * this.cdc + pc * c0) * (this.l1 * this.l2 - mutual * mutual);
		return new double[] {num / (den * 6.283185307179586), 1.0 / (6.283185307179586 * Math.sqrt(disc / den))};
	}

	@Override
	public final String[] getZeroNames() {
		return new String[] {"Fz.esr", "Frhpz"};
	}

	@Override
	public final double[] getZeroFrequencies() {
		// ESR zero of the output capacitance (held in frequency) with its series resistance esr.
		final double esrFreq = 1.0 / (6.283185307179586 * this.frequency * this.esr);
		double[] values = new double[2];
		values[0] = esrFreq;
		ZetaBasicModel self = this;
		double vin = this.inputVoltage;
		final double duty;
		final double dMinus = (duty = self.dutyCycle(vin)) - 1.0;
		final double mutual = self.couplingK * Math.sqrt(self.l1 * self.l2);
		// Equals −1 / (2π tB), where tB is the jω coefficient of solve's enabled-branch numerator,
		// so a change to either formula must be mirrored in the other.
		values[1] = 1.0 / (self.secondaryInductance * (dMinus * mutual - duty * self.l1) * (vin - dMinus * self.diodeDrop) / (dMinus * vin * vin) * 6.283185307179586);
		return values;
	}

	/**
	 * Fills out[i] with the response at freqs[i] hertz as first × second / third evaluated at s =
	 * jω, and returns the same out array; out must be at least as long as freqs. Coefficients that
	 * do not depend on frequency are computed once before each loop.
	 */
	@Override
	public final Complex[] solve(final double[] freqs, final Complex[] out) {
		// enabled selects between two models; getPoleNames and getPoleFrequencies branch on the
		// same flag.
		if (this.enabled) {
			final Complex[] outCopy = out;
			final double[] freqsCopy = freqs;
			ZetaBasicModel self = this;
			double vin = this.inputVoltage;
			final double mutual = self.couplingK * Math.sqrt(self.l1 * self.l2);
			final double rOverI = self.loadResistance / self.secondaryInductance;
			final double duty = self.dutyCycle(vin);
			final double dMinus = duty - 1.0;
			final double dMinus2 = dMinus * dMinus;
			final double duty2 = duty * duty;
			final double kf = 1.0 - self.couplingK * self.couplingK;
			// Low-frequency gain vin / ((1 − D)² × rampVoltage); multiplied out in the loop, first
			// = gainA × (1 + jω × frequency × esr).
			final double gainA = vin / (dMinus2 * self.rampVoltage);
			final double invIF = 1.0 / (self.frequency * self.esr);
			// tB and tC make the numerator 1 − ω²tC + jωtB; getZeroFrequencies derives its second
			// zero from the same tB expression.
			final double tB = self.secondaryInductance * (duty * self.l1 - dMinus * mutual) * (vin - dMinus * self.diodeDrop) / (dMinus * vin * vin);
			final double tC = self.cdc * (mutual - self.l1) / dMinus;
			final double tD = (duty2 * self.l1 + dMinus2 * self.l2 - duty * 2.0 * dMinus * mutual) / (dMinus2 * rOverI);
			// tE and tG, with tD and tF, form the fourth-order denominator 1 − ω²tE + ω⁴tG + j(ωtD
			// − ω³tF); tE and tG are the wA and wB of getPoleFrequencies.
			final double tE = (dMinus2 * self.frequency * self.l2 - dMinus * 2.0 * duty * self.frequency * mutual + (self.frequency * duty * duty + self.cdc) * self.l1) / dMinus2;
			final double tF = kf * self.cdc * self.l1 * self.l2 / (dMinus2 * rOverI);
			final double tG = kf * self.cdc * self.frequency * self.l1 * self.l2 / dMinus2;
			for (int length = freqsCopy.length, idx = 0; idx < length; ++idx) {
				final double w = 6.283185307179586 * freqsCopy[idx];
				final double omega = w;
				final double omega2 = w * w;
				final Complex first = new Complex(gainA, gainA * omega / invIF);
				final Complex second = new Complex(1.0 - omega2 * tC, omega * tB);
				final Complex third = new Complex(1.0 - omega2 * tE + omega2 * omega2 * tG, omega * tD - omega * omega2 * tF);
				final Complex sec = second;
				outCopy[idx] = Complex.divide(Complex.multiply(first, sec), third);
			}
			return outCopy;
		}
		// Disabled branch. pm, pn and po form the numerator pm − ω²po + jωpn, and pp to pu form
		// the denominator pp − ω²pr + ω⁴pt + j(ωpq − ω³ps + ω⁵pu). getPoleFrequencies reuses pp,
		// pq and ps.
		final Complex[] outCopy = out;
		final double[] freqsCopy = freqs;
		ZetaBasicModel self = this;
		double vin = this.inputVoltage;
		final double mutual = self.couplingK * Math.sqrt(self.l1 * self.l2);
		final double l1Eff = self.l1 + mutual;
		final double l2Eff = self.l2 + mutual;
		// Here vSum holds the parallel effective inductance (lPar in getPoleFrequencies); the
		// input-plus-output voltage sum is vSum2.
		final double vSum = l1Eff * l2Eff / (l1Eff + l2Eff);
		final double ka = self.slopeCompensation * self.loadResistance / (vSum * self.transconductance);
		final double kb = vin / (vSum * self.transconductance);
		final double duty = self.dutyCycle(vin);
		final double invIF = 1.0 / (self.frequency * self.esr);
		final double rOverI = self.loadResistance / self.secondaryInductance;
		final double sumI = self.secondaryInductance + self.dutyToVoltage(vin, self.secondaryInductance);
		final double vSum2 = vin + self.loadResistance + self.diodeDrop;
		final double c0 = 1.0 / (vSum * 3.141592653589793 * 3.141592653589793 * self.capacitance * self.capacitance);
		final double ta = ((1.0 - duty) * ka / kb + 0.5 - duty) / (self.capacitance * vSum);
		final double pa = sumI / vSum2 - ta * duty;
		final double pb = duty * ta - duty * (1.0 - duty) / (2.0 * self.capacitance * vSum);
		final double pc = duty * (pb - sumI / vSum2);
		final double gm = self.transconductance;
		final double gmD = self.transconductance * duty;
		final double pm = (-gmD + gm) * rOverI;
		final double pn = ((gm * pc - gmD * pb) * (self.l1 - mutual) - (gm * pa + gmD * ta) * mutual) * rOverI;
		final double po = (gm * self.cdc * (self.l1 - mutual) - gmD * c0 * mutual) * rOverI;
		final double pp = (pc + ta - pb + pa) * rOverI + 1.0;
		final double pq = (self.cdc + self.frequency + c0 + (ta * pc + pa * pb) * self.l1) * rOverI + pc * (self.l2 + self.l1 - mutual * 2.0) + ta * self.l2 + (pa - pb) * (self.l2 - mutual);
		final double pr = (ta * self.cdc * self.l1 + self.frequency * (ta * self.l2 + pc * (self.l2 + self.l1 - 2.0 * mutual) + (pa - pb) * (self.l2 - mutual)) + pc * c0 * self.l1) * rOverI + self.cdc * (self.l2 + self.l1 - 2.0 * mutual) + c0 * self.l2 + (ta * pc + pa * pb) * (self.l1 * self.l2 - mutual * mutual);
		final double ps = (self.frequency * self.cdc * (self.l2 + self.l1 - mutual * 2.0) + c0 * self.cdc * self.l1 + c0 * self.frequency * self.l2 + (ta * pc + pa * pb) * self.frequency * (self.l1 * self.l2 - mutual * mutual)) * rOverI + (ta * self.cdc + pc * c0) * (self.l1 * self.l2 - mutual * mutual);
		final double pt = ((ta * self.cdc + pc * c0) * self.frequency * rOverI + c0 * self.cdc) * (self.l1 * self.l2 - mutual * mutual);
		final double pu = c0 * self.frequency * self.cdc * (self.l1 * self.l2 - mutual * mutual) * rOverI;
		for (int length2 = freqsCopy.length, idx = 0; idx < length2; ++idx) {
			final double w2 = 6.283185307179586 * freqsCopy[idx];
			final double omega3 = w2;
			final double omega4 = w2 * w2;
			final Complex first2 = new Complex(1.0, omega3 / invIF);
			final Complex second2 = new Complex(pm - omega4 * po, omega3 * pn);
			final Complex third3 = new Complex(pp - omega4 * pr + omega4 * omega4 * pt, omega3 * pq - omega3 * omega4 * ps + omega3 * omega4 * omega4 * pu);
			final Complex sec2 = second2;
			outCopy[idx] = Complex.divide(Complex.multiply(first2, sec2), third3);
		}
		return outCopy;
	}

	/**
	 * Returns one part's display entry by name, or null for any other name. Each hash case
	 * re-checks equals, so a different string with the same hash breaks out to null.
	 */
	@Override
	public final Parameter getParameter(final String name, final boolean flag) {
		switch (name.hashCode()) {
			case -731747473: {
				if (!name.equals("ESRcout")) {
					break;
				}
				return new Parameter(this, name, 1, this.esr, this.esr);
			}
			case 75: {
				if (!name.equals("K")) {
					break;
				}
				return new Parameter(this, name, -41, this.couplingK, this.couplingK);
			}
			case 2157: {
				if (!name.equals("D1")) {
					break;
				}
				return new Parameter(this, name, -12, this.diodeDrop, this.diodeDrop);
			}
			case 2405: {
				if (!name.equals("L1")) {
					break;
				}
				// L1, L2 and Cdc report their computed minimum alongside the chosen value; the
				// other parts pass the same number twice.
				return new Parameter(this, name, 9, this.l1Min, this.l1);
			}
			case 2406: {
				if (!name.equals("L2")) {
					break;
				}
				return new Parameter(this, name, 9, this.l2Min, this.l2);
			}
			case 2560: {
				if (!name.equals("Q1")) {
					break;
				}
				return new Parameter(this, name, -50, "FET").addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(this.fetMaxVoltage)).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.fetRmsCurrent)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.fetPeakCurrent)).addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(this.fetRippleAtMaxRms));
			}
			case 2647: {
				if (!name.equals("Ri")) {
					break;
				}
				return new Parameter(this, name, -12, this.inputResistance, this.inputResistance);
			}
			case 2653: {
				if (!name.equals("Ro")) {
					break;
				}
				return new Parameter(this, name, -12, this.outputResistance, this.outputResistance);
			}
			case 67586: {
				if (!name.equals("Cdc")) {
					break;
				}
				return new Parameter(this, name, 5, this.cdcMin, this.cdc);
			}
			case 67752: {
				if (!name.equals("Cin")) {
					break;
				}
				return new Parameter(this, name, 5, this.inputCapacitance, this.inputCapacitance);
			}
			case 2106411: {
				if (!name.equals("Cout")) {
					break;
				}
				// The output capacitance is kept in frequency, so its minimum and value are the
				// same number.
				return new Parameter(this, name, 5, this.frequency, this.frequency);
			}
		}
		return null;
	}

	/**
	 * Copies entries into fields: Vinmin → inputVoltage, Vinmax → outputVoltage, Vout →
	 * loadResistance, Iout → secondaryInductance, and 1000 × Fsw → capacitance, so an entry of 500
	 * gives 500 000. It sizes nothing; computeParts works from these fields.
	 */
	@Override
	public final void calculate(final ValueMap params) throws CircuitException {
		this.coupling = (ZetaInductorCoupling)params.getObject("L");
		this.inputVoltage = params.getDouble("Vinmin");
		this.outputVoltage = params.getDouble("Vinmax");
		this.loadResistance = params.getDouble("Vout");
		this.secondaryInductance = params.getDouble("Iout");
		this.ripple1Ratio = params.getDouble("dImaxL1") / 100.0;
		this.ripple2Ratio = params.getDouble("dImaxL2") / 100.0;
		this.capacitance = 1000.0 * params.getDouble("Fsw");
		// Set before the swap below; min keeps the input ripple at 1% of the lower input voltage
		// whichever order the two were entered in.
		this.inputResistance = 0.01 * Math.min(this.inputVoltage, this.outputVoltage);
		this.outputResistance = 0.01 * this.loadResistance;
		// Ensures inputVoltage ≤ outputVoltage, so the rest of the model treats inputVoltage as
		// the lowest input (largest duty) and outputVoltage as the highest; entries 18 and 8
		// become 8 and 18.
		if (this.inputVoltage > this.outputVoltage) {
			double vin = this.inputVoltage;
			this.inputVoltage = this.outputVoltage;
			this.outputVoltage = vin;
		}
		switch (this.coupling) {
			case Uncoupled: {
				this.couplingK = 0.0;
				break;
			}
			default: {
				// Coupled windings share one ripple limit
				this.ripple1Ratio = Math.min(this.ripple1Ratio, this.ripple2Ratio);
				this.ripple2Ratio = this.ripple1Ratio;
				// Any choice other than Uncoupled reaches this default and gets a fixed K of 0.83.
				this.couplingK = 0.83;
				break;
			}
		}
	}

	@Override
	public final void updateValues(final double[] state, final double[] saved) {
	}

	/**
	 * Evaluates one operating point at input voltage `voltage` and load current `current`, and
	 * folds its currents, ripples and voltages into the worst-case fields. It first assumes
	 * discontinuous conduction, where the period splits into on time dA, diode time dB and idle
	 * time dC.
	 */
	private void accumulateRipple(final double voltage, final double current) {
		final double mutual = this.couplingK * Math.sqrt(this.l1 * this.l2);
		final double l1Eff = this.l1 + mutual;
		final double l2Eff = this.l2 + mutual;
		// Switching period 1 / capacitance; 500 kHz gives 2 µs.
		final double period = 1.0 / this.capacitance;
		final double ratio = this.dutyToVoltage(voltage, current);
		double dA = l1Eff * l2Eff * voltage * Math.sqrt(current * 2.0 * this.capacitance * (this.loadResistance + this.diodeDrop) * (l1Eff + l2Eff) / (l1Eff * l2Eff)) / (voltage * voltage * this.capacitance * (l1Eff + l2Eff));
		double dB = l1Eff * l2Eff * Math.sqrt(current * 2.0 * this.capacitance * (l1Eff + l2Eff) * (this.loadResistance + this.diodeDrop) / (l1Eff * l2Eff)) / (this.capacitance * (l1Eff + l2Eff) * (this.loadResistance + this.diodeDrop));
		double dC = period - dA - dB;
		final int flag = dC <= 0.0 ? 1 : 0;
		// No idle interval left in the period: continuous conduction
		if (flag != 0) {
			// On time D × T; at 8 V in, D ≈ 0.61 and T = 2 µs give dA ≈ 1.22 µs and dB ≈ 0.78 µs.
			dA = this.dutyCycle(voltage) * period;
			dB = period - dA;
			dC = 0.0;
		}
		final double ripple1 = voltage * dA / l1Eff;
		// base and top are the valley and peak of the L1 current. In continuous conduction dA + dB
		// is one period, so base = mean input current − ripple1 / 2 and the ripple is centred on
		// ratio.
		final double base = ratio - 0.5 * (dA + dB) * this.capacitance * ripple1;
		final double top = base + ripple1;
		final double ripple2 = voltage * dA / l2Eff;
		double rmsA;
		double lo2;
		double hi2;
		double rmsB;
		// L2's ripple is centred on the load current in continuous conduction; in discontinuous
		// conduction it starts at −base, mirroring L1's valley.
		if (flag != 0) {
			rmsA = Math.sqrt(PwmConverterModel.computeSpread(base, top));
			lo2 = current - ripple2 * 0.5;
			final double n;
			hi2 = (n = lo2 + ripple2);
			rmsB = Math.sqrt(PwmConverterModel.computeSpread(lo2, n));
		}
		else {
			// Each RMS weights the ramp by (dA + dB) × f and the flat idle level by dC × f; these
			// weights add to one because dC = T − dA − dB.
			rmsA = Math.sqrt(this.capacitance * (base * base * dC + (dA + dB) * PwmConverterModel.computeSpread(base, top)));
			lo2 = -base;
			final double n2;
			hi2 = (n2 = lo2 + ripple2);
			rmsB = Math.sqrt(this.capacitance * (lo2 * lo2 * dC + (dA + dB) * PwmConverterModel.computeSpread(lo2, n2)));
		}
		// sumLo and sumHi bound the summed inductor current, which flows in the switch during dA
		// and in the diode during dB; both peak currents take sumHi.
		final double sumLo = base + lo2;
		final double sumHi = top + hi2;
		// Average diode current: the conduction fraction dB × f times the mean of the summed
		// current.
		final double pD = dB * this.capacitance * 0.5 * (sumLo + sumHi);
		double pkA;
		double pkB;
		if (flag != 0) {
			final double gs = this.capacitance * PwmConverterModel.computeSpread(sumLo, sumHi);
			pkA = Math.sqrt(dA * gs);
			pkB = Math.sqrt(dB * gs);
		}
		else {
			pkA = sumHi * Math.sqrt(dA * this.capacitance / 3.0);
			pkB = sumHi * Math.sqrt(dB * this.capacitance / 3.0);
		}
		// Voltage change on Cdc from carrying the mean input current for the rest of the period
		// after the on time; half of it is added to the input voltage to get Cdc's peak voltage.
		final double ripplePow = ratio * (period - dA) / this.cdc;
		// Cdc carries L2's current while on, minus L1's current while the diode conducts, and the
		// L1 valley level while idle.
		final double rmsC = Math.sqrt(this.capacitance * (dA * PwmConverterModel.computeSpread(sumLo - base, sumHi - top) + dB * PwmConverterModel.computeSpread(-base, -top) + dC * base * base));
		final double x1 = ratio - sumHi;
		final double ratioCopy = ratio;
		double rmsD;
		if (flag != 0) {
			// Cin carries the mean input current minus the switch current while on, and the mean
			// input current for the rest of the period.
			rmsD = Math.sqrt(this.capacitance * (dA * PwmConverterModel.computeSpread(x1, ratio - sumLo) + dB * ratioCopy * ratioCopy));
		}
		else {
			rmsD = Math.sqrt(this.capacitance * (dA * PwmConverterModel.computeSpread(x1, ratioCopy) + (dB + dC) * ratioCopy * ratioCopy));
		}
		// Output capacitor current is L2's current measured from the load current.
		final double lo2Rel = lo2 - current;
		final double hi2Rel = hi2 - current;
		double rmsE;
		if (flag != 0) {
			rmsE = Math.sqrt(PwmConverterModel.computeSpread(lo2Rel, hi2Rel));
		}
		else {
			rmsE = Math.sqrt(this.capacitance * ((dA + dB) * PwmConverterModel.computeSpread(lo2Rel, hi2Rel) + dC * lo2Rel * lo2Rel));
		}
		this.l1RmsCurrent = Math.max(this.l1RmsCurrent, rmsA);
		this.l1PeakCurrent = Math.max(this.l1PeakCurrent, top);
		this.l1Ripple = ripple1;
		this.l2RmsCurrent = Math.max(this.l2RmsCurrent, rmsB);
		this.l2PeakCurrent = Math.max(this.l2PeakCurrent, hi2);
		this.l2Ripple = ripple2;
		this.cdcRipple = Math.max(this.cdcRipple, rmsC);
		final double vPeak = voltage + ripplePow * 0.5;
		this.cdcMaxVoltage = Math.max(this.cdcMaxVoltage, vPeak);
		this.fetPeakCurrent = Math.max(this.fetPeakCurrent, sumHi);
		// The ripple is stored only when a new RMS maximum is found, so it belongs to the
		// operating point with the highest switch RMS.
		if (this.fetRmsCurrent < pkA) {
			this.fetRmsCurrent = pkA;
			this.fetRippleAtMaxRms = sumHi - sumLo;
		}
		// Switch voltage stress is Cdc's peak voltage plus output voltage and diode drop;
		// getParameters also shows it as D1's reverse voltage.
		this.fetMaxVoltage = Math.max(this.fetMaxVoltage, vPeak + this.loadResistance + this.diodeDrop);
		this.d1AvgCurrent = Math.max(this.d1AvgCurrent, pD);
		this.d1RmsCurrent = Math.max(this.d1RmsCurrent, pkB);
		this.d1PeakCurrent = Math.max(this.d1PeakCurrent, sumHi);
		final double diodeP = this.diodeDrop * pD;
		this.d1Dissipation = Math.max(this.d1Dissipation, diodeP);
		this.cinRipple = Math.max(this.cinRipple, rmsD);
		this.coutRipple = Math.max(this.coutRipple, rmsE);
		// Overwritten, not maximised: output power plus this point's diode loss, so recalcDesign
		// copies it after the first call.
		this.inputPower = this.outputPower() + diodeP;
	}

	/**
	 * Clears the accumulators, which accumulateRipple only raises. It evaluates the highest input
	 * voltage first and saves the overwritten ripple and power fields as the ...Min values, then
	 * evaluates the lowest input voltage. Cin, Cout and Cout's ESR follow in that order, because
	 * reactance reads frequency.
	 */
	private void recalcDesign() {
		this.l1RmsCurrent = 0.0;
		this.l1PeakCurrent = 0.0;
		this.l1Ripple = 0.0;
		this.l1RippleMin = 0.0;
		this.l2RmsCurrent = 0.0;
		this.l2PeakCurrent = 0.0;
		this.l2Ripple = 0.0;
		this.l2RippleMin = 0.0;
		this.fetRmsCurrent = 0.0;
		this.fetPeakCurrent = 0.0;
		this.fetRippleAtMaxRms = 0.0;
		this.fetMaxVoltage = 0.0;
		this.d1AvgCurrent = 0.0;
		this.d1RmsCurrent = 0.0;
		this.d1PeakCurrent = 0.0;
		this.d1Dissipation = 0.0;
		this.cinRipple = 0.0;
		this.cdcRipple = 0.0;
		this.coutRipple = 0.0;
		this.cdcMaxVoltage = 0.0;
		this.inputPower = 0.0;
		this.inputPowerMin = 0.0;
		this.accumulateRipple(this.outputVoltage, this.secondaryInductance);
		this.l1RippleMin = this.l1Ripple;
		this.l2RippleMin = this.l2Ripple;
		this.inputPowerMin = this.inputPower;
		this.accumulateRipple(this.inputVoltage, this.secondaryInductance);
		// Cin = Iin / (Ri × f) at the lowest input; 1.5625 A, 0.08 V and 500 kHz give about 39 µF.
		this.inputCapacitance = this.dutyToVoltage(this.inputVoltage, this.secondaryInductance) / (this.inputResistance * this.capacitance);
		// Cout (held in frequency) = ΔI_L2 / (8 × f × Ro), using L2's ripple at the highest input
		// voltage.
		this.frequency = this.l2RippleMin / (8.0 * this.capacitance * this.outputResistance);
		this.esr = this.reactance();
	}

	private void updateCdcLimit() {
		final double mutual = this.couplingK * Math.sqrt(this.l1 * this.l2);
		this.cdcMin = 2.0 * (this.l1 + mutual) * this.secondaryInductance * this.secondaryInductance / (this.inputVoltage * this.inputVoltage);
		this.cdc = this.cdcMin;
		final double ripple = 0.01 * this.loadResistance / this.secondaryInductance;
		final double omegaTerm = 6.283185307179586 * (1.0 - this.couplingK) * mutual * this.capacitance;
		final double sqrt = Math.sqrt(ripple * ripple + omegaTerm * omegaTerm);
		// When both terms are zero the second bound would divide by zero, so cdc stays at cdcMin.
		if (sqrt > 0.0) {
			final double crossCap = 10.0 / (6.283185307179586 * this.capacitance * sqrt);
			this.cdc = Math.max(this.cdcMin, crossCap);
		}
	}

	/**
	 * Sizes the inductors at outputVoltage, the highest input voltage. ratio1 and ratio2 are V × D
	 * / (f × allowed ripple current), the inductance each ripple limit would need on its own;
	 * coupled windings take the larger one for both.
	 */
	@Override
	public final void computeParts(final double[] state, final double[] saved) {
		final double vout = this.outputVoltage;
		final double duty = this.dutyCycle(vout);
		double ratio1 = vout * duty / (this.capacitance * this.ripple1Ratio * this.dutyToVoltage(vout, this.secondaryInductance));
		double ratio2 = vout * duty / (this.capacitance * this.ripple2Ratio * this.secondaryInductance);
		switch (this.coupling) {
			case Coupled: {
				ratio1 = Math.max(ratio1, ratio2);
				ratio2 = ratio1;
				break;
			}
		}
		final double k2 = this.couplingK * this.couplingK;
		final double r1sq = ratio1 * ratio1;
		final double r2sq = ratio2 * ratio2;
		// Closed forms for K below 1; at K = 0 the denominator is −2 and they reduce to l1 =
		// ratio1 and l2 = ratio2.
		if (this.couplingK < 1.0) {
			this.l1 = (this.l1Min = (this.couplingK * Math.sqrt(k2 * (r2sq + r1sq) + 2.0 * (2.0 - k2) * ratio1 * ratio2) - k2 * ratio2 + (k2 - 2.0) * ratio1) / (k2 * 2.0 - 2.0));
			this.l2 = (this.l2Min = (this.couplingK * Math.sqrt(k2 * (r2sq + r1sq) + 2.0 * (2.0 - k2) * ratio1 * ratio2) + (k2 - 2.0) * ratio2 - k2 * ratio1) / (k2 * 2.0 - 2.0));
		}
		else {
			this.l1 = (this.l1Min = r1sq / (ratio2 + ratio1));
			this.l2 = (this.l2Min = r2sq / (ratio2 + ratio1));
		}
		// Cdc limits depend on the new l1 and l2, and recalcDesign depends on both, so this order
		// must hold.
		this.updateCdcLimit();
		this.cdc = Math.max(this.cdc, this.cdcMin);
		this.recalcDesign();
	}

	/**
	 * Applies a user edit to one part and recomputes what depends on it. A name that matches no
	 * case is accepted with no effect once it passes the positivity check.
	 */
	@Override
	public final void applyParameter(final String name, final double value, final double[] state, final double[] saved) throws CircuitException {
		switch (name.hashCode()) {
			// K is handled before the positivity check so that 0 (uncoupled) is accepted; it must
			// lie in [0, 1] and reruns the full sizing.
			case 75: {
				if (name.equals("K")) {
					if (value < 0.0) {
						throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", "0"));
					}
					if (value > 1.0) {
						throw new CircuitException(TheApp.translateFormat("SchExMustNotGreaterThan1", "1"));
					}
					this.couplingK = value;
					this.computeParts(state, saved);
					return;
				}
				break;
			}
		}
		// Every other name needs a strictly positive value.
		if (value <= 0.0) {
			throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name, Units.formatGeneral(value)));
		}
		switch (name.hashCode()) {
			case -731747473: {
				if (!name.equals("ESRcout")) {
					break;
				}
				this.esr = value;
				break;
			}
			case 2157: {
				if (!name.equals("D1")) {
					break;
				}
				// Diode drop must stay below 3 V; because it enters the duty cycle, the whole
				// sizing reruns.
				if (value >= 3.0) {
					throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(3.0)));
				}
				this.diodeDrop = value;
				this.computeParts(state, saved);
				break;
			}
			case 2405: {
				if (!name.equals("L1")) {
					break;
				}
				// Values below the computed minimum are rejected. Coupled windings are kept equal,
				// so editing either sets both; the minimums stay as they were, and only Cdc and
				// the stress results are recomputed.
				if (value < this.l1Min) {
					throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(this.l1Min)));
				}
				switch (this.coupling) {
					case Coupled: {
						final double value2;
						this.l1 = (value2 = value);
						this.l2 = value2;
						break;
					}
					case Uncoupled: {
						this.l1 = value;
						break;
					}
				}
				this.updateCdcLimit();
				this.cdc = Math.max(this.cdc, this.cdcMin);
				this.recalcDesign();
				break;
			}
			case 2406: {
				if (!name.equals("L2")) {
					break;
				}
				if (value < this.l2Min) {
					throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(this.l2Min)));
				}
				switch (this.coupling) {
					case Coupled: {
						final double value3;
						this.l1 = (value3 = value);
						this.l2 = value3;
						break;
					}
					case Uncoupled: {
						this.l2 = value;
						break;
					}
				}
				this.updateCdcLimit();
				this.cdc = Math.max(this.cdc, this.cdcMin);
				this.recalcDesign();
				break;
			}
			case 2647: {
				if (!name.equals("Ri")) {
					break;
				}
				// Input ripple must stay below half the lowest input voltage; Cin is re-derived
				// with the same formula recalcDesign uses.
				if (value >= 0.5 * this.inputVoltage) {
					throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(0.5 * this.inputVoltage)));
				}
				this.inputResistance = value;
				this.inputCapacitance = this.dutyToVoltage(this.inputVoltage, this.secondaryInductance) / (this.inputResistance * this.capacitance);
				break;
			}
			case 2653: {
				if (!name.equals("Ro")) {
					break;
				}
				// Output ripple must stay below half the output voltage held in loadResistance.
				if (value >= 0.5 * this.loadResistance) {
					throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(0.5 * this.loadResistance)));
				}
				this.outputResistance = value;
				final double mutual = this.couplingK * Math.sqrt(this.l1 * this.l2);
				final double l1Eff = this.l1 + mutual;
				final double l2Eff = this.l2 + mutual;
				final double vout = this.outputVoltage;
				// Repeats accumulateRipple's on-time at the highest input voltage, including the
				// switch to D × T when the discontinuous times fill the period. This makes Cout
				// (frequency) = ΔI_L2 / (8 × f × Ro) match recalcDesign.
				double pA = l1Eff * l2Eff * vout * Math.sqrt(2.0 * this.secondaryInductance * this.capacitance * (this.loadResistance + this.diodeDrop) * (l1Eff + l2Eff) / (l1Eff * l2Eff)) / (vout * vout * this.capacitance * (l1Eff + l2Eff));
				final double pB = l1Eff * l2Eff * Math.sqrt(2.0 * this.secondaryInductance * this.capacitance * (l1Eff + l2Eff) * (this.loadResistance + this.diodeDrop) / (l1Eff * l2Eff)) / (this.capacitance * (l1Eff + l2Eff) * (this.loadResistance + this.diodeDrop));
				if (1.0 / this.capacitance - pA - pB <= 0.0) {
					pA = this.dutyCycle(vout) / this.capacitance;
				}
				this.frequency = vout * pA / l2Eff / (8.0 * this.capacitance * this.outputResistance);
				this.esr = this.reactance();
				break;
			}
			case 67586: {
				if (!name.equals("Cdc")) {
					break;
				}
				// Cdc may be raised above cdcMin but never set below it.
				if (value < this.cdcMin) {
					throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatCapacitanceSpaced(this.cdcMin)));
				}
				this.cdc = value;
				break;
			}
			case 67752: {
				if (!name.equals("Cin")) {
					break;
				}
				// Cin and Ri are linked by Ri = Iin / (Cin × f), the inverse of the formula in
				// recalcDesign.
				this.inputCapacitance = value;
				this.inputResistance = this.dutyToVoltage(this.inputVoltage, this.secondaryInductance) / (this.inputCapacitance * this.capacitance);
				break;
			}
			case 2106411: {
				if (!name.equals("Cout")) {
					break;
				}
				// Cout and Ro are linked by Ro = ΔI_L2 / (8 × f × Cout); for 0.25 A of ripple, 500
				// kHz and about 0.52 µF this gives 0.12 V.
				this.frequency = value;
				this.outputResistance = this.l2RippleMin / (8.0 * this.capacitance * this.frequency);
				break;
			}
		}
	}

	/**
	 * Every call throws CircuitException; edits in this model go through applyParameter.
	 */
	@Override
	public final void setParameter(final String name, final double value) throws CircuitException {
		throw new CircuitException();
	}

	/**
	 * Builds the display entries: parts with their ratings as extras, then summary text entries
	 * whose keys match the text labels placed by getSchematicShapes. Computed values stay zero
	 * until computeParts has run.
	 */
	@Override
	public final ArrayList getParameters() {
		final ArrayList list;
		(list = new ArrayList<Parameter>()).add(new Parameter(this, "Q1", 48, new StringBuilder(String.valueOf(Units.formatVoltage(this.fetMaxVoltage))).append("/").append(Units.formatCurrent(this.fetRmsCurrent)).append("/").append(Units.formatCurrent(this.fetPeakCurrent)).toString()).addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(this.fetMaxVoltage)).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.fetRmsCurrent)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.fetPeakCurrent)).addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(this.fetRippleAtMaxRms)));
		// D1's reverse-voltage rating is the switch's maximum voltage, which also leads its
		// headline string.
		list.add(new Parameter(this, "D1", 45, new StringBuilder(String.valueOf(Units.formatVoltage(this.fetMaxVoltage))).append("/").append(Units.formatCurrent(this.d1AvgCurrent)).append("/").append(Units.formatCurrent(this.d1PeakCurrent)).toString()).addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(this.diodeDrop)).addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(this.fetMaxVoltage)).addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(this.d1AvgCurrent)).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.d1RmsCurrent)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.d1PeakCurrent)).addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(this.d1Dissipation)));
		// Cin's voltage rating is the highest input voltage plus half the input ripple; its ESR
		// line is 1 / (2π f Cin).
		final Parameter cinParam = new Parameter(this, "Cin", 5, this.inputCapacitance, this.inputCapacitance).addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(this.outputVoltage + 0.5 * this.inputResistance)).addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(this.cinRipple));
		final String cinEsrLabel = TheApp.translate("ICEsr");
		ZetaBasicModel cinSelf = this;
		list.add(cinParam.addExtra(cinEsrLabel, Units.formatResistance(1.0 / (6.283185307179586 * cinSelf.capacitance * cinSelf.inputCapacitance))));
		final Parameter cdcParam = new Parameter(this, "Cdc", 5, this.cdcMin, this.cdc).addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(this.cdcMaxVoltage)).addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(this.cdcRipple));
		final String cdcEsrLabel = TheApp.translate("ICEsr");
		ZetaBasicModel cdcSelf = this;
		list.add(cdcParam.addExtra(cdcEsrLabel, Units.formatResistance(1.0 / (6.283185307179586 * cdcSelf.capacitance * cdcSelf.cdc))));
		list.add(new Parameter(this, "Cout", 5, this.frequency, this.frequency).addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(this.loadResistance + 0.5 * this.outputResistance)).addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(this.coutRipple)).addExtra(TheApp.translate("ICEsr"), Units.formatResistance(this.esr)));
		list.add(new Parameter(this, "L1", 9, this.l1Min, this.l1).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.l1RmsCurrent)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.l1PeakCurrent)));
		list.add(new Parameter(this, "L2", 9, this.l2Min, this.l2).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.l2RmsCurrent)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.l2PeakCurrent)));
		list.add(new Parameter(this, "Vi", -51, new StringBuilder(String.valueOf(Units.formatVoltage(this.inputVoltage))).append("\u2026").append(Units.formatVoltage(this.outputVoltage)).toString()));
		// Shown lowest-input first: inputPower comes from the last accumulateRipple call at the
		// lowest input voltage, and inputPowerMin from the first call at the highest.
		list.add(new Parameter(this, "Ii", -51, new StringBuilder(String.valueOf(Units.formatCurrent(this.inputPower / this.inputVoltage))).append("\u2026").append(Units.formatCurrent(this.inputPowerMin / this.outputVoltage)).toString()));
		list.add(new Parameter(this, "Pi", -51, new StringBuilder(String.valueOf(Units.formatPower(this.inputPower))).append("\u2026").append(Units.formatPower(this.inputPowerMin)).toString()));
		list.add(new Parameter(this, "Ri", -51, TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(this.inputResistance))));
		list.add(new Parameter(this, "Vo", -51, Units.formatVoltage(this.loadResistance)));
		list.add(new Parameter(this, "Io", -51, Units.formatCurrent(this.secondaryInductance)));
		list.add(new Parameter(this, "Po", -51, Units.formatPower(this.outputPower())));
		list.add(new Parameter(this, "Ro", -51, TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(this.outputResistance))));
		list.add(new Parameter(this, "K", -51, TheApp.translateFormat("PwrConvSchInCoupling1", Units.formatGeneral(this.couplingK))));
		list.add(new Parameter(this, "Fsw", -51, TheApp.translateFormat("PwrConvSchF1", Units.formatFrequency(this.capacitance))));
		list.add(new Parameter(this, "T", -51, TheApp.translateFormat("PwrConvSchT1", Units.formatTime(1.0 / this.capacitance))));
		// Dmin uses the highest input voltage and Dmax the lowest, each with on time D / f and off
		// time (1 − D) / f; with the defaults that is about 41% and 61%.
		final double dMin = this.dutyCycle(this.outputVoltage);
		list.add(new Parameter(this, "Dmin", -51, TheApp.translateFormat("PwrConvSchDCmin3", Units.formatPercent(dMin * 100.0), Units.formatTime(dMin / this.capacitance), Units.formatTime((1.0 - dMin) / this.capacitance))));
		final double dMax = this.dutyCycle(this.inputVoltage);
		list.add(new Parameter(this, "Dmax", -51, TheApp.translateFormat("PwrConvSchDCmax3", Units.formatPercent(dMax * 100.0), Units.formatTime(dMax / this.capacitance), Units.formatTime((1.0 - dMax) / this.capacitance))));
		// L1's ripple percentages divide by the mean input current at the matching input voltage,
		// and L2's divide by the load current.
		list.add(new Parameter(this, "Ir1", -51, new StringBuilder("L1 ").append(TheApp.translateFormat("PwrConvSchIripple4", Units.formatCurrent(this.l1Ripple), Units.formatCurrent(this.l1RippleMin), Units.formatPercent(100.0 * this.l1Ripple / this.dutyToVoltage(this.inputVoltage, this.secondaryInductance)), Units.formatPercent(100.0 * this.l1RippleMin / this.dutyToVoltage(this.outputVoltage, this.secondaryInductance)))).toString()));
		list.add(new Parameter(this, "Ir2", -51, new StringBuilder("L2 ").append(TheApp.translateFormat("PwrConvSchIripple4", Units.formatCurrent(this.l2Ripple), Units.formatCurrent(this.l2RippleMin), Units.formatPercent(100.0 * this.l2Ripple / this.secondaryInductance), Units.formatPercent(100.0 * this.l2RippleMin / this.secondaryInductance))).toString()));
		ZetaBasicModel rmaxSelf = this;
		final double mutual = this.couplingK * Math.sqrt(rmaxSelf.l1 * rmaxSelf.l2);
		final double l1Eff = rmaxSelf.l1 + mutual;
		final double l2Eff = rmaxSelf.l2 + mutual;
		// minLoad is computed at the highest input voltage from the effective inductances, the
		// switching frequency and the output voltage and diode drop; the second value shown is
		// loadResistance / minLoad.
		final double minLoad = l1Eff * 2.0 * l2Eff * rmaxSelf.capacitance * rmaxSelf.loadResistance * (rmaxSelf.outputVoltage + rmaxSelf.loadResistance + rmaxSelf.diodeDrop) * (rmaxSelf.outputVoltage + rmaxSelf.loadResistance + rmaxSelf.diodeDrop) / ((l2Eff + l1Eff) * (rmaxSelf.loadResistance + rmaxSelf.diodeDrop) * rmaxSelf.outputVoltage * rmaxSelf.outputVoltage);
		list.add(new Parameter(this, "Rmax", -51, TheApp.translateFormat("PwrConvSchMinLoad2", Units.formatResistance(minLoad), Units.formatCurrent(this.loadResistance / minLoad))));
		return list;
	}

	/**
	 * Returns the schematic drawing: part symbols named like the part entries of getParameters,
	 * wires, junction dots, small waveform icons and text anchors for the summary entries. Only
	 * fixed coordinates are used here; no computed value is read.
	 */
	@Override
	public final ArrayList getSchematicShapes() {
		final ArrayList elements;
		(elements = new ArrayList<Object>()).add(new CompositeElement(250.0f, 275.0f, SchematicShape.MOSFET_ALT, "Q1", -50.0f, 30.0f, 70.0f, -10.0f));
		elements.add(new CompositeElement(175.0f, 400.0f, SchematicShape.ZENER, "D1", -30.0f, 5.0f, 12.0f, 25.0f, 2, new ChildSpec[] {new ChildSpec(TheApp.translate("ICVfrw"), 35.0f, 5.0f), new ChildSpec(TheApp.translate("ICPwrDissipation"), 35.0f, -25.0f)}));
		elements.add(new CompositeElement(50.0f, 275.0f, SchematicShape.CAPACITOR_ALT, "Cin", -40.0f, 0.0f, 10.0f, 0.0f, new ChildSpec[] {new ChildSpec(TheApp.translate("ICRippleCurrent"), 10.0f, -40.0f), new ChildSpec(TheApp.translate("ICEsr"), 10.0f, -60.0f)}));
		elements.add(new CompositeElement(300.0f, 375.0f, SchematicShape.CAPACITOR_ALT, "Cdc", 10.0f, 0.0f, 10.0f, -40.0f, new ChildSpec[] {new ChildSpec(TheApp.translate("ICVmax"), 30.0f, -20.0f), new ChildSpec(TheApp.translate("ICRippleCurrent"), 10.0f, -60.0f), new ChildSpec(TheApp.translate("ICEsr"), 10.0f, -80.0f)}));
		elements.add(new CompositeElement(625.0f, 375.0f, SchematicShape.CAPACITOR_ALT, "Cout", -55.0f, 0.0f, 10.0f, 0.0f, new ChildSpec[] {new ChildSpec(TheApp.translate("ICRippleCurrent"), 10.0f, -40.0f), new ChildSpec(TheApp.translate("ICEsr"), 10.0f, -60.0f)}));
		elements.add(new CompositeElement(625.0f, 300.0f, SchematicShape.RESISTOR_ALT, "ESRcout", 20.0f, -20.0f, 20.0f, -40.0f));
		elements.add(new CompositeElement(300.0f, 275.0f, SchematicShape.INDUCTOR_ALT, "L1", 25.0f, -50.0f, 25.0f, -70.0f, new ChildSpec[] {new ChildSpec(TheApp.translate("ICIrms"), 25.0f, -90.0f), new ChildSpec(TheApp.translate("ICIpeak"), 25.0f, -110.0f)}));
		elements.add(new CompositeElement(425.0f, 400.0f, SchematicShape.INDUCTOR, "L2", 0.0f, 20.0f, 30.0f, 20.0f, new ChildSpec[] {new ChildSpec(TheApp.translate("ICIrms"), 0.0f, -25.0f), new ChildSpec(TheApp.translate("ICIpeak"), 0.0f, -45.0f)}));
		elements.add(new CompositeElement(50.0f, 225.0f, SchematicShape.GROUND));
		elements.add(new CompositeElement(150.0f, 400.0f, SchematicShape.GROUND));
		elements.add(new CompositeElement(300.0f, 150.0f, SchematicShape.GROUND));
		elements.add(new CompositeElement(625.0f, 225.0f, SchematicShape.GROUND));
		elements.add(new Polyline(new float[] {0.0f, 175.0f}, new float[] {300.0f, 300.0f}));
		elements.add(new Polyline(new float[] {225.0f, 400.0f}, new float[] {400.0f, 400.0f}));
		elements.add(new Polyline(new float[] {275.0f, 300.0f, 300.0f}, new float[] {300.0f, 300.0f, 325.0f}));
		elements.add(new Polyline(new float[] {550.0f, 725.0f}, new float[] {400.0f, 400.0f}));
		elements.add(new Dot(50.0f, 300.0f));
		elements.add(new Dot(300.0f, 300.0f));
		elements.add(new Dot(300.0f, 400.0f));
		elements.add(new Dot(625.0f, 400.0f));
		PwmConverterModel.addWaveC(elements, 250.0f, 75.0f);
		PwmConverterModel.addWaveB(elements, 150.0f, 450.0f);
		PwmConverterModel.addWaveA(elements, 175.0f, 340.0f);
		PwmConverterModel.addWaveC(elements, 425.0f, 450.0f);
		ArrayList result = elements;
		result.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[] {675.0f, 725.0f}, new float[] {125.0f, 125.0f}));
		result.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[] {675.0f, 725.0f}, new float[] {100.0f, 100.0f}));
		PwmConverterModel.addWaveC(result, 600.0f, 100.0f);
		// Highlighted rectangle around the position where the K label is placed.
		result.add(new Polyline(SchematicShape.HIGHLIGHT, 0.1f, new float[] {415.0f, 415.0f, 545.0f, 545.0f, 415.0f}, new float[] {290.0f, 330.0f, 330.0f, 290.0f, 290.0f}));
		result.add(new CompositeElement(425.0f, 300.0f, "K"));
		result.add(new TextElement("Vi", 0.0f, 350.0f, (byte)0));
		result.add(new TextElement("Ii", 0.0f, 330.0f, (byte)0));
		result.add(new TextElement("Pi", 0.0f, 310.0f, (byte)0));
		result.add(new CompositeElement(0.0f, 150.0f, "Ri"));
		result.add(new TextElement("Vo", 625.0f, 450.0f, (byte)0));
		result.add(new TextElement("Io", 625.0f, 430.0f, (byte)0));
		result.add(new TextElement("Po", 625.0f, 410.0f, (byte)0));
		result.add(new CompositeElement(725.0f, 150.0f, "Ro", 1));
		result.add(new TextElement("Fsw", 0.0f, 100.0f, (byte)0));
		result.add(new TextElement("T", 0.0f, 75.0f, (byte)0));
		result.add(new TextElement("Dmin", 0.0f, 25.0f, (byte)0));
		result.add(new TextElement("Dmax", 0.0f, 0.0f, (byte)0));
		result.add(new TextElement("Ir1", 0.0f, -25.0f, (byte)0));
		result.add(new TextElement("Ir2", 0.0f, -50.0f, (byte)0));
		result.add(new TextElement("Rmax", 0.0f, -75.0f, (byte)0));
		return result;
	}
}
