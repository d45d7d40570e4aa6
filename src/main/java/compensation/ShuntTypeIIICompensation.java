/*
 * Designs and analyses a compensator whose mid-band gain is ctr·Rp/Rd around an integrator made of
 * Rfb1 and Cz, with two extra zeros and poles set by Cpz, Rpz, Rd, Rp and Cp. calculate copies the
 * user inputs into fields and must run before computeParts, which sizes the optional output
 * divider and then every part. Parts are sized either from a gain target with given zeros and
 * poles or from a phase boost at one frequency. applyParameter, setParameter and updateValues
 * later rework the parts. The analysis methods (solve, the pole and zero getters and
 * getValueLabels) read only the Actual fields, so they describe the rounded design.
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

final class ShuntTypeIIICompensation extends Schematic {

	/**
	 * Two pi, turning hertz into radians per second in every frequency formula.
	 */
	private static final double PI2 = 6.283185307179586;

	// Parameters
	private double ctr = 0.3;
	/**
	 * Filled by calculate from the inputs; ctr also seeds the constructor's default text and is
	 * changed by setParameter for U1.
	 */
	private double freqBoost = 0.0;
	private double phaseBoost = 0.0;
	private double gainLinear = 0.0;
	private double zero1 = 0.0;
	private double zero2 = 0.0;
	private double pole1 = 0.0;
	private double pole2 = 0.0;
	private double vout = 0.0;
	private double vref = 0.0;
	// Component values, nominal and rounded
	private double cpNominal = -1.0;
	/**
	 * Each part keeps a Nominal value, the exact result of a design formula, and an Actual value,
	 * usually that Nominal rounded to a series; -1 marks a part not designed yet, and
	 * getParameters hides Rfb2 while it stays non-positive.
	 */
	private double cpActual = -1.0;
	private double czNominal = -1.0;
	private double czActual = -1.0;
	private double cpzNominal = -1.0;
	private double cpzActual = -1.0;
	/**
	 * Rfb1 and Rp start at 20 kΩ because solveComponents and the phase-boost branch of
	 * computeParts take them as given and derive the other parts from them.
	 */
	private double rfb1Nominal = 20000.0;
	private double rfb1Actual = 20000.0;
	private double rfb2Nominal = -1.0;
	private double rfb2Actual = -1.0;
	private double rpzNominal = -1.0;
	private double rpzActual = -1.0;
	private double rpNominal = 20000.0;
	private double rpActual = 20000.0;
	private double rdNominal = -1.0;
	private double rdActual = -1.0;

	/**
	 * Registers every input in the shared state map with its label key, default text and allowed
	 * range; Z1, Z2, P1 and P2 start as the auto text while P starts at 100, so the default design
	 * takes the phase-boost path.
	 */
	ShuntTypeIIICompensation() {
		super(CompensationType.CompensationShuntTypeIII);
		final ValueMap params = getState();

		// Output parameters
		params.put("Vo", new PropertyItem("CtrInVout", "15", 0.1, 2000.0));
		params.put("Vr", new PropertyItem("CtrInVref", "2.5", 0.001, 2000.0));
		// Compensation parameter
		params.put("C", new PropertyItem("CtrInCTR", Units.formatGeneral(ctr), 0.01, 100.0));
		// Compensation boost frequency parameter
		params.put("F", new PropertyItem("CtrInFreqBoost", "1000", 1.0, 1E06));
		// Gain parameter
		params.put("GainDb", new PropertyItem("CtrInGainBoostDb", "20", -60.0, 120.0));
		// Gain and GainDb hold one quantity in two forms, as the defaults 10 and 20 show;
		// getExtraData keeps them in step and calculate reads only GainDb.
		params.put("Gain", new PropertyItem("CtrInGainBoost", "10", 0.001, 1E06));
		// Phase parameter
		params.put("P", new PropertyItem("CtrInPhaseBoost", "100", 1.0, 179.0));
		// Frequency parameters
		params.put("Z1", new PropertyItem("CtrInFreqZero1",
				TheApp.translate("WzdInAuto"), 0.1, 1E06));
		params.put("Z2", new PropertyItem("CtrInFreqZero2",
				TheApp.translate("WzdInAuto"), 0.1, 1E06));
		params.put("P1", new PropertyItem("CtrInFreqPole1",
				TheApp.translate("WzdInAuto"), 1.0, 5E06));
		params.put("P2", new PropertyItem("CtrInFreqPole2",
				TheApp.translate("WzdInAuto"), 1.0, 5E06));
	}

	/**
	 * Returns the other inputs that must change when one input is edited, or null when no other
	 * input depends on it.
	 */
	@Override
	public final Map getExtraData(final Object key, final Object value) {
		if (key.equals("Gain")) {
			final HashMap<String, String> data = new HashMap<>(1);

			try {
				final double val = Units.parseValue(value.toString());

				// Only a positive gain has a decibel value, so zero, negative or unparsable text
				// clears GainDb instead of converting.
				if (val > 0.0) {
					data.put("GainDb", Units.formatGeneral(Units.toDecibels(val)));

					return data;
				}
			} catch (final NumberFormatException nfe) {
				// Do nothing
			}

			data.put("GainDb", "");

			return data;
		}

		if (key.equals("GainDb")) {
			final HashMap<String, String> data = new HashMap<>(1);

			try {
				final double val = Units.parseValue(value.toString());

				// Any decibel value has a linear gain, so only unparsable text clears Gain.
				data.put("Gain", Units.formatGeneral(Units.fromDecibels(val)));

				return data;
			} catch (final NumberFormatException nfe) {
				// Do nothing
			}

			data.put("Gain", "");

			return data;
		}

		// A phase boost and explicit zero and pole frequencies are two alternative designs, so
		// entering P returns all four frequencies to the auto text.
		if (key.equals("P")) {
			final HashMap<String, String> data = new HashMap<>(2);

			data.put("Z1", TheApp.translate("WzdInAuto"));
			data.put("Z2", TheApp.translate("WzdInAuto"));
			data.put("P1", TheApp.translate("WzdInAuto"));
			data.put("P2", TheApp.translate("WzdInAuto"));

			return data;
		}

		// Entering any one frequency returns P to the auto text, so the two designs are never
		// filled in together.
		if (key.equals("Z1") || key.equals("Z2") || key.equals("P1") || key.equals("P2")) {
			final HashMap<String, String> data = new HashMap<>(1);

			data.put("P", TheApp.translate("WzdInAuto"));

			return data;
		}

		return null;
	}

	/**
	 * A phase boost of zero or less selects the design from gain, zeros and poles; a positive one
	 * selects the phase-boost design.
	 */
	private boolean isNoPhaseBoost() {
		if (phaseBoost <= 0.0) {
			return true;
		}

		return false;
	}

	/**
	 * Callers that size the divider also require vout > vref, since the Rfb1/Rfb2 ratio Vout/Vref
	 * − 1 must be positive.
	 */
	private boolean hasOutputDivider() {
		// Output divider exists only when both Vref and Vout are defined
		if ((vref > 0.0) && (vout > 0.0)) {
			return true;
		}

		return false;
	}

	/**
	 * Integrator crossover: well below the zeros the gain magnitude is fp0 divided by the
	 * frequency. Example: ctr 0.3, Rp 20 kΩ and Rd 6 kΩ give gain 1, and with Rfb1 20 kΩ and Cz 10
	 * nF fp0 = 1/(2π·2e-4) ≈ 796 Hz.
	 */
	private double calcFp0() {
		return (ctr * rpActual) / (PI2 * czActual * rfb1Actual * rdActual);
	}

	/**
	 * First pole, set by Cpz with Rpz alone.
	 */
	private double calcFp1() {
		return 1.0 / (PI2 * cpzActual * rpzActual);
	}

	/**
	 * Second pole, from the Rp·Cp product.
	 */
	private double calcFp2() {
		return 1.0 / (PI2 * rpActual * cpActual);
	}

	/**
	 * First zero, from the same Rfb1·Cz product as calcFp0, so fp0/fz1 equals the mid-band gain
	 * ctr·Rp/Rd.
	 */
	private double calcFz1() {
		return 1.0 / (PI2 * rfb1Actual * czActual);
	}

	/**
	 * Second zero: Cpz sees Rd and Rpz in series, so with positive parts fz2 is always below fp1.
	 */
	private double calcFz2() {
		return 1.0 / (PI2 * cpzActual * (rdActual + rpzActual));
	}

	/**
	 * Names share their order with getPoleFrequencies, so index i of one labels index i of the
	 * other.
	 */
	@Override
	public final String[] getPoleNames() {
		final String[] nodeNames = new String[3];

		// Names for three real poles
		nodeNames[0] = "Fp0";
		nodeNames[1] = "Fp1";
		nodeNames[2] = "Fp2";

		return nodeNames;
	}

	@Override
	public final double[] getPoleFrequencies() {
		final double[] nodeValues = new double[3];

		nodeValues[0] = calcFp0();
		nodeValues[1] = calcFp1();
		nodeValues[2] = calcFp2();

		return nodeValues;
	}

	/**
	 * Names share their order with getZeroFrequencies.
	 */
	@Override
	public final String[] getZeroNames() {
		final String[] paramNames = new String[2];

		// Names for two zeros
		paramNames[0] = "Fz1";
		paramNames[1] = "Fz2";

		return paramNames;
	}

	@Override
	public final double[] getZeroFrequencies() {
		final double[] paramValues = new double[2];

		paramValues[0] = calcFz1();
		paramValues[1] = calcFz2();

		return paramValues;
	}

	// Solves the third order transfer function for frequency points
	@Override
	public final Complex[] solve(final double[] freq, final Complex[] out) {
		// Evaluates H(s) = x3·(1 + s·Rfb1·Cz)(1 + s·Cpz·(Rd + Rpz)) / (s·Rfb1·Cz·(1 + s·Rp·Cp)(1 +
		// s·Cpz·Rpz)) with s = j·2πf. Results go into out, which must hold at least freq.length
		// entries, and out itself is returned; an empty freq returns out unchanged.
		final int outLen = freq.length;
		// The negative sign makes the response inverting, which getValueLabels allows for when it
		// reports the phase.
		final double x3 = -((ctr * rpActual) / rdActual);
		final double x5 = rfb1Actual * czActual;
		final double x6 = cpzActual * (rdActual + rpzActual);
		final double x7 = rfb1Actual * czActual;
		final double x8 = rpActual * cpActual;
		final double x9 = cpzActual * rpzActual;

		// Evaluate the response at each requested frequency
		for (int i = 0; i < outLen; i++) {
			final double freqVal = PI2 * freq[i];
			// x3 + j·x1 equals x3·(1 + jω·Rfb1·Cz), the first zero factor already scaled by the
			// mid-band gain.
			final double x1 = x3 * freqVal * x5;
			final Complex num = Complex.multiply(new Complex(x3, x1),
					new Complex(1.0, freqVal * x6));
			final double x2 = freqVal * x7;
			final double x10 = freqVal * x8;
			final double x11 = freqVal * x9;
			// The pure imaginary factor jω·Rfb1·Cz is the integrator; at a frequency of zero it,
			// and so the whole denominator, is zero.
			final Complex den = Complex.multiply(Complex.multiply(new Complex(0.0, x2),
					new Complex(1.0, x10)), new Complex(1.0, x11));

			out[i] = Complex.divide(num, den);
		}

		return out;
	}

	/**
	 * Looks up one named part or frequency; resistors and capacitors carry their Nominal and
	 * Actual values, frequency entries carry the current computed value twice, and names not
	 * listed give null. U1 is returned only when edit is true; otherwise it breaks out of the
	 * switch and also gives null.
	 */
	@Override
	public final Parameter getParameter(final String name, final boolean edit) {
		// Check the electrical parameter
		switch (name) {
		// Resistance parameters
		case "Rfb1":
			return new Parameter(this, name, 1, rfb1Nominal, rfb1Actual);
		case "Rfb2":
			return new Parameter(this, name, 1, rfb2Nominal, rfb2Actual);
		case "Rpz":
			return new Parameter(this, name, 1, rpzNominal, rpzActual);
		case "Rd":
			return new Parameter(this, name, 1, rdNominal, rdActual);
		case "Rp":
			return new Parameter(this, name, 1, rpNominal, rpActual);
		// Capacitance parameters
		case "Cz":
			return new Parameter(this, name, 4, czNominal, czActual);
		case "Cpz":
			return new Parameter(this, name, 4, cpzNominal, cpzActual);
		case "Cp":
			return new Parameter(this, name, 4, cpNominal, cpActual);
		// Compensation parameter
		case "U1":
			if (edit) {
				return new Parameter(this, name, -37, ctr, ctr);
			}

			break;
		// Frequency parameters
		case "fp0":
			final double fp0 = calcFp0();

			return new Parameter(this, name, -20, fp0, fp0);
		case "fp1":
			final double fp1 = calcFp1();

			return new Parameter(this, name, -20, fp1, fp1);
		case "fp2":
			final double fp2 = calcFp2();

			return new Parameter(this, name, -20, fp2, fp2);
		case "fz1":
			final double fz1 = calcFz1();

			return new Parameter(this, name, -20, fz1, fz1);
		case "fz2":
			final double fz2 = calcFz2();

			return new Parameter(this, name, -20, fz2, fz2);
		default:
			break;
		}

		return null;
	}

	/**
	 * Copies the inputs into fields and rejects combinations the design cannot use; nothing is
	 * sized here.
	 */
	@Override
	public final void calculate(final ValueMap params) throws CircuitException {
		// Output parameters
		vout = params.getRangedDouble("Vo");
		vref = params.getRangedDouble("Vr");
		// Compensation parameter
		ctr = params.getDouble("C");
		// Compensation boost parameter
		freqBoost = params.getDouble("F");
		// Gain parameter
		gainLinear = Units.fromDecibels(params.getDouble("GainDb"));
		// Phase parameter
		phaseBoost = params.getRangedDouble("P");
		// Frequency parameters
		zero1 = params.getRangedDouble("Z1");
		// The zero and pole inputs may stay non-positive when P is set, since only the frequency
		// design path reads them.
		zero2 = params.getRangedDouble("Z2");
		pole1 = params.getRangedDouble("P1");
		pole2 = params.getRangedDouble("P2");
		// Phase or frequency parameters must be valid
		if ((phaseBoost <= 0.0) && ((zero1 <= 0.0) || (zero2 <= 0.0) || (pole1 <= 0.0) || (pole2 <= 0.0))) {
			// Without a positive phase boost all four frequencies must be positive, because the
			// frequency design divides by each of them.
			throw new CircuitException(TheApp.translate("CtrExNoPhaseNoFr"));
		}
		// The zero frequency shall be smaller than the first pole frequency
		if (isNoPhaseBoost() && (zero2 >= pole1)) {
			// fz2 must lie below fp1 because solveComponents derives Rpz and Cpz from fp1 − fz2,
			// which would otherwise be zero or negative.
			throw new CircuitException(TheApp.translateFormat("SchExMustLessThan3", TheApp.translate("CtrCompFz2"),
					TheApp.translate("CtrCompFp1"), Units.formatFrequency(pole1)));
		}
	}

	/**
	 * Rounds every Nominal value to the given resistor and capacitor series without redesigning,
	 * so only the Actual values, and with them the frequencies and response, change.
	 */
	@Override
	public final void updateValues(final double[] resistor, final double[] capacitor) {
		// Round closest values from standard values series
		rfb1Actual = ESeries.roundToSeries(rfb1Nominal, resistor);
		rfb2Actual = ESeries.roundToSeries(rfb2Nominal, resistor);
		rpzActual = ESeries.roundToSeries(rpzNominal, resistor);
		rdActual = ESeries.roundToSeries(rdNominal, resistor);
		rpActual = ESeries.roundToSeries(rpNominal, resistor);
		czActual = ESeries.roundToSeries(czNominal, capacitor);
		cpzActual = ESeries.roundToSeries(cpzNominal, capacitor);
		cpActual = ESeries.roundToSeries(cpNominal, capacitor);
	}

	/**
	 * Sizes Cz, Cpz, Cp, Rpz and Rd from target frequencies while holding Rfb1 and Rp at their
	 * Actual values; fBoost is the target fp0, and afterwards calcFp0, calcFp1, calcFp2, calcFz1
	 * and calcFz2 return fBoost, beginPole, endPole, beginZero and endZero again. Actual copies
	 * Nominal unrounded, and beginPole must exceed endZero.
	 */
	private void solveComponents(final double fBoost, final double beginPole, final double endPole,
			final double beginZero, final double endZero) {
		czNominal = 1.0 / (PI2 * beginZero * rfb1Actual);
		czActual = czNominal;
		cpzNominal = (fBoost * (beginPole - endZero)) / (PI2 * beginPole * beginZero * endZero * ctr * rpActual);
		cpzActual = cpzNominal;
		cpNominal = 1.0 / (PI2 * endPole * rpActual);
		cpActual = cpNominal;
		rpzNominal = (beginZero * endZero * ctr * rpActual) / (fBoost * (beginPole - endZero));
		rpzActual = rpzNominal;
		// Example: fp0 1 kHz, fp1 10 kHz, fz1 100 Hz, fz2 1 kHz, ctr 0.3, Rp 20 kΩ give Rd =
		// 100·0.3·20000/1000 = 600 Ω and Rpz = 6e8/9e6 ≈ 66.7 Ω, and Cpz·(Rd + Rpz) then puts fz2
		// back at 1 kHz.
		rdNominal = (beginZero * ctr * rpActual) / fBoost;
		rdActual = rdNominal;
	}

	/**
	 * Sizes every part from the fields set by calculate: first the divider when one is defined,
	 * then either the frequency design or the phase-boost design.
	 */
	@Override
	public final void computeParts(final double[] resistor, final double[] capacitor) {
		// Feedback divider from the output and reference voltages
		if (hasOutputDivider() && (vout > vref)) {
			// With no resistor series the divider uses a fixed 10 kΩ Rfb2 and an exact Rfb1; for
			// example Vout 15 V and Vref 2.5 V give ratio 5 and Rfb1 = 50 kΩ.
			if (resistor == null) {
				final double defaultRfb2 = 10000.0;

				rfb2Nominal = defaultRfb2;
				rfb2Actual = defaultRfb2;
				rfb1Actual = defaultRfb2 * ((vout / vref) - 1.0);
				rfb1Nominal = rfb1Actual;
			} else {
				// Select two suitable feedback resistor values which can generate specific voltage ratio
				final double ratio = (vout / vref) - 1.0;
				// Only the first RatioPoint is used: its base becomes Rfb2, its required value
				// Rfb1Nominal and its actual value Rfb1Actual, so the Rfb1 that the loop design
				// then holds fixed is the chosen resistor.
				final List<RatioPoint> points = findClosestValues(ratio, 10000.0, resistor);
				final RatioPoint point = points.get(0);
				rfb2Actual = point.base;
				rfb2Nominal = point.base;
				rfb1Nominal = point.required;
				rfb1Actual = point.actual;
			}
		}

		// Stamp components based on the frequency or phase boost parameter
		if (isNoPhaseBoost()) {
			// Below the poles and zeros |H(f)| = fp0/f; each zero multiplies that by sqrt(1 +
			// (f/z)²) and each pole divides by sqrt(1 + (f/p)²). Solving |H(freqBoost)| =
			// gainLinear for fp0 gives this expression, passed on as the target fp0.
			final double fBoost = (freqBoost * Math.sqrt(pole1 * pole1 + freqBoost * freqBoost)
					* Math.sqrt(pole2 * pole2 + freqBoost * freqBoost) * zero1 * zero2 * gainLinear)
					/ (pole1 * pole2 * Math.sqrt(zero1 * zero1 + freqBoost * freqBoost)
					* Math.sqrt(zero2 * zero2 + freqBoost * freqBoost));

			solveComponents(fBoost, pole1, pole2, zero1, zero2);
			// Round to standard values
			czActual = ESeries.roundToSeries(czNominal, capacitor);
			cpActual = ESeries.roundToSeries(cpNominal, capacitor);
			cpzActual = ESeries.roundToSeries(cpzNominal, capacitor);
			rpzActual = ESeries.roundToSeries(rpzNominal, resistor);
			rdActual = ESeries.roundToSeries(rdNominal, resistor);
		} else {
			final double omega = PI2 * freqBoost;
			// k = tan(45° + φ/4) puts the double zero at freqBoost/k and the double pole at
			// freqBoost·k, so the phase at freqBoost rises by 2·(atan k − atan 1/k) = φ. Example:
			// φ 100° gives k = tan 70° ≈ 2.75, so with freqBoost 1 kHz the zeros sit near 364 Hz
			// and the poles near 2.75 kHz.
			final double k = Math.tan(Math.toRadians(45.0 + (0.25 * phaseBoost)));
			czNominal = k / (omega * rfb1Actual);
			czActual = ESeries.roundToSeries(czNominal, capacitor);
			// Rd sets the mid-band gain ctr·Rp/Rd to gainLinear/k.
			rdNominal = (ctr * rpActual * k) / gainLinear;
			rdActual = ESeries.roundToSeries(rdNominal, resistor);
			// Each part is rounded before the next is derived from it, so later parts absorb the
			// rounding of earlier ones; with the rounded Rd, Cpz·(Rd + Rpz) stays close to k/ω,
			// which keeps fz2 near freqBoost/k.
			cpzNominal = (k - 1.0 / k) / (omega * rdActual);
			cpzActual = ESeries.roundToSeries(cpzNominal, capacitor);
			rpzNominal = 1.0 / (omega * k * cpzActual);
			rpzActual = ESeries.roundToSeries(rpzNominal, resistor);
			cpNominal = 1.0 / (omega * k * rpActual);
			cpActual = ESeries.roundToSeries(cpNominal, capacitor);
		}
	}

	/**
	 * Fixes one named part at the given value and redesigns the parts that depend on it toward the
	 * same targets as computeParts (fp0 and the entered zeros and poles, or k and freqBoost). The
	 * edited part stays exact and derived parts are rounded; a non-positive value throws before
	 * anything changes, and unknown names change nothing.
	 */
	@Override
	public final void applyParameter(final String selectedParam, final double value, final double[] resistor,
			final double[] capacitor) throws CircuitException {
		if (value <= 0.0) {
			throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", selectedParam,
					Units.formatGeneral(value)));
		}

		// Solve all components based on the provided parameter
		if (isNoPhaseBoost()) {
			final double fBoost = (freqBoost * Math.sqrt(pole1 * pole1 + freqBoost * freqBoost)
					* Math.sqrt(pole2 * pole2 + freqBoost * freqBoost) * zero1 * zero2 * gainLinear)
					/ (pole1 * pole2 * Math.sqrt(zero1 * zero1 + freqBoost * freqBoost)
					* Math.sqrt(zero2 * zero2 + freqBoost * freqBoost));

			// Check input parameter
			switch (selectedParam) {
			// Capacitors
			case "Cz":
				czNominal = value;
				czActual = value;
				// Rfb1 is solved from fz1 and the new Cz, and Rfb2 then follows the rounded Rfb1
				// so the divider ratio still gives Vout.
				rfb1Nominal = 1.0 / (PI2 * zero1 * czActual);
				rfb1Actual = ESeries.roundToSeries(rfb1Nominal, resistor);
				if (hasOutputDivider() && (vout > vref)) {
					rfb2Nominal = rfb1Actual / ((vout / vref) - 1.0);
					rfb2Actual = ESeries.roundToSeries(rfb2Nominal, resistor);
				}
				break;
			case "Cpz":
				cpzNominal = value;
				cpzActual = value;
				// The solveComponents formula for Cpz is solved for Rp, and Cp, Rpz and Rd are
				// sized from that rounded Rp as solveComponents would size them.
				rpNominal = fBoost * (pole1 - zero2) / (PI2 * pole1 * zero1 * zero2 * ctr * cpzActual);
				rpActual = ESeries.roundToSeries(rpNominal, resistor);
				cpNominal = 1.0 / (PI2 * pole2 * rpActual);
				rpzNominal = (zero1 * zero2 * ctr * rpActual) / (fBoost * (pole1 - zero2));
				rdNominal = (zero1 * ctr * rpActual) / fBoost;
				cpActual = ESeries.roundToSeries(cpNominal, capacitor);
				rpzActual = ESeries.roundToSeries(rpzNominal, resistor);
				rdActual = ESeries.roundToSeries(rdNominal, resistor);
				break;
			case "Cp":
				cpNominal = value;
				cpActual = value;
				// Rp comes from fp2 and the chosen Cp, then the other parts follow from the
				// rounded Rp.
				rpNominal = 1.0 / (PI2 * pole2 * cpActual);
				rpActual = ESeries.roundToSeries(rpNominal, resistor);
				cpzNominal = fBoost * (pole1 - zero2) / (PI2 * pole1 * zero1 * zero2 * ctr * rpActual);
				rpzNominal = (zero1 * zero2 * ctr * rpActual) / (fBoost * (pole1 - zero2));
				rdNominal = (zero1 * ctr * rpActual) / fBoost;
				cpzActual = ESeries.roundToSeries(cpzNominal, capacitor);
				rpzActual = ESeries.roundToSeries(rpzNominal, resistor);
				rdActual = ESeries.roundToSeries(rdNominal, resistor);
				break;
			// Resistors
			case "Rfb1":
				rfb1Nominal = value;
				rfb1Actual = value;
				czNominal = 1.0 / (PI2 * zero1 * rfb1Actual);
				czActual = ESeries.roundToSeries(czNominal, capacitor);
				if (hasOutputDivider() && (vout > vref)) {
					rfb2Nominal = rfb1Actual / ((vout / vref) - 1.0);
					rfb2Actual = ESeries.roundToSeries(rfb2Nominal, resistor);
				}
				break;
			case "Rfb2":
				// Without a divider Rfb2 is only stored; no other part depends on it.
				rfb2Nominal = value;
				rfb2Actual = value;
				if (hasOutputDivider() && (vout > vref)) {
					rfb1Nominal = ((vout / vref) - 1.0) * rfb2Actual;
					rfb1Actual = ESeries.roundToSeries(rfb1Nominal, resistor);
					czNominal = 1.0 / (PI2 * zero1 * rfb1Actual);
					czActual = ESeries.roundToSeries(czNominal, capacitor);
				}
				break;
			case "Rpz":
				rpzNominal = value;
				rpzActual = value;
				// The Rpz formula of solveComponents is solved for Rp.
				rpNominal = (fBoost * (pole1 - zero2) * rpzActual) / (zero1 * zero2 * ctr);
				rpActual = ESeries.roundToSeries(rpNominal, resistor);
				cpzNominal = fBoost * (pole1 - zero2) / (PI2 * pole1 * zero1 * zero2 * ctr * rpActual);
				cpNominal = 1.0 / (PI2 * pole2 * rpActual);
				rdNominal = (zero1 * ctr * rpActual) / fBoost;
				cpzActual = ESeries.roundToSeries(cpzNominal, capacitor);
				cpActual = ESeries.roundToSeries(cpNominal, capacitor);
				rdActual = ESeries.roundToSeries(rdNominal, resistor);
				break;
			case "Rd":
				rdNominal = value;
				rdActual = value;
				// Rd = fz1·ctr·Rp/fBoost is solved for Rp.
				rpNominal = (fBoost * rdActual) / (zero1 * ctr);
				rpActual = ESeries.roundToSeries(rpNominal, resistor);
				cpzNominal = fBoost * (pole1 - zero2) / (PI2 * pole1 * zero1 * zero2 * ctr * rpActual);
				cpNominal = 1.0 / (PI2 * pole2 * rpActual);
				rpzNominal = (zero1 * zero2 * ctr * rpActual) / (fBoost * (pole1 - zero2));
				cpzActual = ESeries.roundToSeries(cpzNominal, capacitor);
				cpActual = ESeries.roundToSeries(cpNominal, capacitor);
				rpzActual = ESeries.roundToSeries(rpzNominal, resistor);
				break;
			case "Rp":
				rpNominal = value;
				rpActual = value;
				cpzNominal = fBoost * (pole1 - zero2) / (PI2 * pole1 * zero1 * zero2 * ctr * rpActual);
				cpNominal = 1.0 / (PI2 * pole2 * rpActual);
				rpzNominal = (zero1 * zero2 * ctr * rpActual) / (fBoost * (pole1 - zero2));
				rdNominal = (zero1 * ctr * rpActual) / fBoost;
				cpActual = ESeries.roundToSeries(cpNominal, capacitor);
				cpzActual = ESeries.roundToSeries(cpzNominal, capacitor);
				rpzActual = ESeries.roundToSeries(rpzNominal, resistor);
				rdActual = ESeries.roundToSeries(rdNominal, resistor);
				break;
			default:
				break;
			}
		} else {
			final double omega = PI2 * freqBoost;
			// Same k as computeParts, so the zeros stay at freqBoost/k and the poles at
			// freqBoost·k.
			final double k = Math.tan(Math.toRadians(45.0 + (0.25 * phaseBoost)));

			// Check input parameter
			switch (selectedParam) {
			// Capacitors
			case "Cz":
				czNominal = value;
				czActual = value;
				rfb1Nominal = k / (omega * czActual);
				rfb1Actual = ESeries.roundToSeries(rfb1Nominal, resistor);
				if (hasOutputDivider() && (vout > vref)) {
					rfb2Nominal = rfb1Actual / ((vout / vref) - 1.0);
					rfb2Actual = ESeries.roundToSeries(rfb2Nominal, resistor);
				}
				break;
			case "Cpz":
				cpzNominal = value;
				cpzActual = value;
				// Cpz fixes Rpz through fp1 = freqBoost·k and Rd through fz2; Rp then follows from
				// Rd = ctr·Rp·k/gainLinear solved for Rp, and Cp from fp2.
				rpzNominal = 1.0 / (omega * k * cpzActual);
				rpzActual = ESeries.roundToSeries(rpzNominal, resistor);
				rdNominal = (k - 1.0 / k) / (omega * cpzActual);
				rdActual = ESeries.roundToSeries(rdNominal, resistor);
				rpNominal = (gainLinear * rdActual) / (ctr * k);
				rpActual = ESeries.roundToSeries(rpNominal, resistor);
				cpNominal = 1.0 / (omega * k * rpActual);
				cpActual = ESeries.roundToSeries(cpNominal, capacitor);
				break;
			case "Cp":
				cpNominal = value;
				cpActual = value;
				// Rp comes from fp2 and the chosen Cp, then the chain of computeParts runs from
				// that Rp.
				rpNominal = 1.0 / (omega * k * cpActual);
				rpActual = ESeries.roundToSeries(rpNominal, resistor);
				rdNominal = (ctr * rpActual * k) / gainLinear;
				rdActual = ESeries.roundToSeries(rdNominal, resistor);
				cpzNominal = (k - 1.0 / k) / (omega * rdActual);
				cpzActual = ESeries.roundToSeries(cpzNominal, capacitor);
				rpzNominal = 1.0 / (omega * k * cpzActual);
				rpzActual = ESeries.roundToSeries(rpzNominal, resistor);
				break;
			// Resistors
			case "Rfb1":
				rfb1Nominal = value;
				rfb1Actual = value;
				czNominal = k / (omega * rfb1Actual);
				czActual = ESeries.roundToSeries(czNominal, capacitor);
				if (hasOutputDivider() && (vout > vref)) {
					rfb2Nominal = rfb1Actual / ((vout / vref) - 1.0);
					rfb2Actual = ESeries.roundToSeries(rfb2Nominal, resistor);
				}
				break;
			case "Rfb2":
				rfb2Nominal = value;
				rfb2Actual = value;
				if (hasOutputDivider() && (vout > vref)) {
					rfb1Nominal = ((vout / vref) - 1.0) * rfb2Actual;
					rfb1Actual = ESeries.roundToSeries(rfb1Nominal, resistor);
					czNominal = k / (omega * rfb1Actual);
					czActual = ESeries.roundToSeries(czNominal, capacitor);
				}
				break;
			case "Rpz":
				rpzNominal = value;
				rpzActual = value;
				// The Cpz chain runs backwards from the chosen Rpz, then continues as in the Cpz
				// case.
				cpzNominal = 1.0 / (omega * k * rpzActual);
				cpzActual = ESeries.roundToSeries(cpzNominal, capacitor);
				rdNominal = (k - 1.0 / k) / (omega * cpzActual);
				rdActual = ESeries.roundToSeries(rdNominal, resistor);
				rpNominal = (gainLinear * rdActual) / (ctr * k);
				rpActual = ESeries.roundToSeries(rpNominal, resistor);
				cpNominal = 1.0 / (omega * k * rpActual);
				cpActual = ESeries.roundToSeries(cpNominal, capacitor);
				break;
			case "Rd":
				rdNominal = value;
				rdActual = value;
				// Rp follows from the gain formula solved for Rp, and Cpz and Rpz from the chosen
				// Rd.
				rpNominal = (gainLinear * rdActual) / (ctr * k);
				rpActual = ESeries.roundToSeries(rpNominal, resistor);
				cpNominal = 1.0 / (omega * k * rpActual);
				cpActual = ESeries.roundToSeries(cpNominal, capacitor);
				cpzNominal = (k - 1.0 / k) / (omega * rdActual);
				cpzActual = ESeries.roundToSeries(cpzNominal, capacitor);
				rpzNominal = 1.0 / (omega * k * cpzActual);
				rpzActual = ESeries.roundToSeries(rpzNominal, resistor);
				break;
			case "Rp":
				rpNominal = value;
				rpActual = value;
				// Same chain as computeParts, starting from the new Rp.
				rdNominal = (ctr * rpActual * k) / gainLinear;
				rdActual = ESeries.roundToSeries(rdNominal, resistor);
				cpzNominal = (k - 1.0 / k) / (omega * rdActual);
				cpzActual = ESeries.roundToSeries(cpzNominal, capacitor);
				rpzNominal = 1.0 / (omega * k * cpzActual);
				rpzActual = ESeries.roundToSeries(rpzNominal, resistor);
				cpNominal = 1.0 / (omega * k * rpActual);
				cpActual = ESeries.roundToSeries(cpNominal, capacitor);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Stores one value unrounded, with Nominal and Actual equal; part names change only that part,
	 * and ctr is set for U1. Frequency names redesign through solveComponents, so Rfb1 and Rp stay
	 * while the other five parts change.
	 */
	@Override
	public final void setParameter(final String name, final double value) throws CircuitException {
		if (value <= 0.0) {
			throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name,
					Units.formatGeneral(value)));
		}

		// Check the input parameter
		switch (name) {
		// Resistances
		case "Rfb1":
			rfb1Nominal = value;
			rfb1Actual = value;
			break;
		case "Rfb2":
			rfb2Nominal = value;
			rfb2Actual = value;
			break;
		case "Rpz":
			rpzNominal = value;
			rpzActual = value;
			break;
		case "Rd":
			rdNominal = value;
			rdActual = value;
			break;
		case "Rp":
			rpNominal = value;
			rpActual = value;
			break;
		// Capacitors
		case "Cz":
			czNominal = value;
			czActual = value;
			break;
		case "Cpz":
			cpzNominal = value;
			cpzActual = value;
			break;
		case "Cp":
			cpNominal = value;
			cpActual = value;
			break;
		// Compensation parameter
		case "U1":
			ctr = value;
			break;
		// Frequency parameters
		case "fz1":
			// All arguments are evaluated before solveComponents overwrites any part, so the other
			// four frequencies are those of the current design.
			solveComponents(calcFp0(), calcFp1(), calcFp2(), value, calcFz2());
			break;
		case "fz2":
			final double fp1 = calcFp1();

			// An fz2 at or above fp1 is rejected because solveComponents needs fp1 above fz2.
			if (value >= fp1) {
				throw new CircuitException(TheApp.translateFormat("SchExMustLessThan2",
						"fp1", Units.formatFrequency(fp1)));
			}

			solveComponents(calcFp0(), fp1, calcFp2(), calcFz1(), value);

			break;
		case "fp0":
			solveComponents(value, calcFp1(), calcFp2(), calcFz1(), calcFz2());

			break;
		case "fp1":
			final double fz2 = calcFz2();

			// Same rule seen from the pole side: fp1 must stay above the current fz2.
			if (value <= fz2) {
				throw new CircuitException(TheApp.translateFormat("SchExMustGreaterThan2",
						"fz2", Units.formatFrequency(fz2)));
			}

			solveComponents(calcFp0(), value, calcFp2(), calcFz1(), fz2);

			break;
		case "fp2":
			solveComponents(calcFp0(), calcFp1(), value, calcFz1(), calcFz2());

			break;
		default:
			break;
		}
	}

	/**
	 * Builds display values under the keys the plot uses: the mean of the two zeros, the mean of
	 * fp1 and fp2, their geometric mean cf taken as the boost frequency, fp0, and the gain and
	 * phase at cf. Example with zeros at 364 Hz and poles at 2747 Hz: cf = sqrt(364·2747) ≈ 1000
	 * Hz.
	 */
	@Override
	public final ArrayList getValueLabels() {
		final ArrayList<Parameter> labels = new ArrayList<>();

		// The zero frequency, it is average frequency of two zeros
		final double zf = 0.5 * (calcFz1() + calcFz2());
		// The pole frequency, it is average frequency of two poles
		final double pf = 0.5 * (calcFp1() + calcFp2());

		labels.add(new Parameter(this, "zf", -51, Units.formatFrequency(zf)));
		labels.add(new Parameter(this, "pf", -51, Units.formatFrequency(pf)));
		// The boosting frequency
		final double cf = Math.sqrt(zf * pf);

		labels.add(new Parameter(this, "cf", -51, TheApp.translateFormat("CtrCompSchFboost1",
				Units.formatFrequency(cf))));
		labels.add(new Parameter(this, "pf0", -51, Units.formatFrequency(calcFp0())));

		// The amplitude gain and phase angle at the boosting frequencies
		final Complex[] g = solve(new double[]{cf}, new Complex[1]);
		final double amp = g[0].magnitude();

		labels.add(new Parameter(this, "A", -51, TheApp.translateFormat("CtrCompSchA2",
				Units.formatGeneral(amp), Units.formatGeneral(Units.toDecibels(amp)))));
		// Phase, in degrees
		final double phase = g[0].phase();
		// Reports the phase above that of the inverting integrator alone, which is +90°: 170°
		// becomes 80°, and −170° (that is 190°) becomes 100°.
		final double phaseVal = phase > 0.0 ? phase - 90.0 : phase + 270.0;

		labels.add(new Parameter(this, "P", -51, TheApp.translateFormat("CtrCompSchPhase1",
				Units.formatAngle(phaseVal))));

		return labels;
	}

	// Components and other input parameters
	@Override
	public final ArrayList getParameters() {
		// Lists the parts, then U1 with ctr and U2, then the voltages. Rfb2 appears only once it
		// is positive, and Vout is recomputed from the chosen Rfb1 and Rfb2, e.g. 2.5 V·(50 kΩ/10
		// kΩ + 1) = 15 V, so it shows what the rounded divider gives; without a divider, Vref is
		// shown only as the text Vref.
		final ArrayList<Parameter> inputs = new ArrayList<>();

		// Passive parameters
		inputs.add(new Parameter(this, "Rfb1", 1, rfb1Nominal, rfb1Actual));

		if (rfb2Actual > 0.0) {
			inputs.add(new Parameter(this, "Rfb2", 1, rfb2Nominal, rfb2Actual));
		}

		inputs.add(new Parameter(this, "Rpz", 1, rpzNominal, rpzActual));
		inputs.add(new Parameter(this, "Rd", 1, rdNominal, rdActual));
		inputs.add(new Parameter(this, "Rp", 1, rpNominal, rpActual));
		inputs.add(new Parameter(this, "Cz", 4, czNominal, czActual));
		inputs.add(new Parameter(this, "Cpz", 4, cpzNominal, cpzActual));
		inputs.add(new Parameter(this, "Cp", 4, cpNominal, cpActual));
		// Non-passive parameters
		inputs.add(new Parameter(this, "U1", 49, TheApp.translate("LblOpto"))
				.addExtra(TheApp.translate("ICCTR"), Units.formatGeneral(ctr)));
		inputs.add(new Parameter(this, "U2", 49, "TL431"));

		if (hasOutputDivider()) {
			inputs.add(new Parameter(this, "Vref", -51, Units.formatVoltage(vref)));
			if (vout > vref) {
				inputs.add(new Parameter(this, "Vout", -51, Units.formatVoltage(vref
						* ((rfb1Actual / rfb2Actual) + 1.0))));
			}
		} else {
			inputs.add(new Parameter(this, "Vref", -51, "Vref"));
		}

		return inputs;
	}

	// The response plot
	@Override
	public final ArrayList getPlotShapes() {
		// Draws a fixed sketch of the response on constant coordinates; the vertical lines at x
		// 575, 600, 700 and 725 line up with the fz1, fz2, fp1 and fp2 labels.
		final float[] x1 = new float[]{450.0f, 450.0f, 875.0f};
		final float[] y1 = new float[]{275.0f, 100.0f, 100.0f};
		final float[] x2 = new float[]{475.0f, 575.0f, 600.0f, 700.0f, 725.0f, 825.0f};
		final float[] y2 = new float[]{250.0f, 200.0f, 200.0f, 250.0f, 250.0f, 200.0f};
		final float[] x3 = new float[]{475.0f, 550.0f, 625.0f, 675.0f, 750.0f, 825.0f};
		final float[] y3 = new float[]{125.0f, 125.0f, 187.0f, 187.0f, 125.0f, 125.0f};
		final float[] x4 = new float[]{575.0f, 775.0f};
		final float[] y4 = new float[]{200.0f, 100.0f};
		final float[] x5 = new float[]{575.0f, 575.0f};
		final float[] y5 = new float[]{100.0f, 200.0f};
		final float[] x6 = new float[]{600.0f, 600.0f};
		final float[] y6 = new float[]{100.0f, 200.0f};
		final float[] x7 = new float[]{700.0f, 700.0f};
		final float[] y7 = new float[]{100.0f, 250.0f};
		final float[] x8 = new float[]{725.0f, 725.0f};
		final float[] y8 = new float[]{100.0f, 250.0f};
		final float[] x9 = new float[]{625.0f, 675.0f};
		final float[] y9 = new float[]{125.0f, 125.0f};
		final float[] x10 = new float[]{650.0f, 650.0f};
		final float[] y10 = new float[]{100.0f, 225.0f};
		final float[] x11 = new float[]{650.0f, 650.0f};
		final float[] y11 = new float[]{125.0f, 187.0f};
		final ArrayList<Object> shapes = new ArrayList<>();

		// Add the response magnitude
		shapes.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, x1, y1).setArrows(2, 2));
		shapes.add(new Polyline(SchematicShape.ACCENT, x2, y2));
		shapes.add(new Polyline(SchematicShape.ACCENT, x3, y3));
		shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, x4, y4));
		shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, x5, y5));
		shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, x6, y6));
		shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, x7, y7));
		shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, x8, y8));
		shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, x9, y9));
		shapes.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f, x10, y10).setArrows(2, 2));
		shapes.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f, x11, y11).setArrows(2, 2));
		// The frequency labels
		shapes.add(new CompositeElement(575.0f, 105.0f, "fz1", ">fz1", 2));
		shapes.add(new CompositeElement(600.0f, 130.0f, "fz2", ">fz2", 2));
		shapes.add(new CompositeElement(700.0f, 130.0f, "fp1", ">fp1", 2));
		shapes.add(new CompositeElement(725.0f, 105.0f, "fp2", ">fp2", 2));
		shapes.add(new CompositeElement(775.0f, 105.0f, "fp0", ">fp0", 2));
		// The first pole and the boosting frequency
		shapes.add(new TextElement("pf0", 775.0f, 135.0f));
		shapes.add(new TextElement("cf", 575.0f, 260.0f, (byte) 0));
		// The average frequencies of the last two poles and two zeros
		shapes.add(new TextElement("zf", 587.0f, 75.0f));
		shapes.add(new TextElement("pf", 718.0f, 75.0f));
		// The amplitude and phase angle at the boosted frequency
		shapes.add(new TextElement("A", 675.0f, 50.0f));
		shapes.add(new TextElement("P", 675.0f, 25.0f));

		return shapes;
	}

	// The schematic drawing
	@Override
	public final ArrayList getSchematicShapes() {
		// Draws the circuit at fixed coordinates; part labels use the names that getParameters and
		// getParameter use.
		final float[] x1 = new float[]{25.0f, 25.0f, 50.0f, 50.0f, 175.0f};
		final float[] y1 = new float[]{175.0f, 25.0f, 25.0f, -25.0f, -25.0f};
		final float[] x2 = new float[]{125.0f, 175.0f, 175.0f, 225.0f};
		final float[] y2 = new float[]{0.0f, 0.0f, 25.0f, 25.0f};
		final float[] x3 = new float[]{125.0f, 175.0f, 175.0f, 225.0f};
		final float[] y3 = new float[]{100.0f, 100.0f, 175.0f, 175.0f};
		final float[] x4 = new float[]{25.0f, 225.0f};
		final float[] y4 = new float[]{275.0f, 275.0f};
		final float[] x5 = new float[]{325.0f, 450.0f};
		final float[] y5 = new float[]{175.0f, 175.0f};
		final float[] x6 = new float[]{375.0f, 375.0f};
		final float[] y6 = new float[]{100.0f, 175.0f};
		final ArrayList<Object> shapes = new ArrayList<>();

		// The optocoupler U1 and the shunt regulator U2
		shapes.add(new CompositeElement(225.0f, 125.0f, SchematicShape.OPTOCOUPLER,
				"U1", 40.0f, 35.0f, 100.0f, -165.0f, new ChildSpec[]{new ChildSpec(TheApp.translate("ICCTR"),
						40.0f, -65.0f, 2)}));
		shapes.add(new CompositeElement(225.0f, -25.0f, SchematicShape.DIODE_MODULE,
				"U2", 30.0f, 0.0f, "TL431", 30.0f, -20.0f));
		// The upper divider resistor Rfb1
		shapes.add(new CompositeElement(25.0f, 250.0f, SchematicShape.RESISTOR_ALT,
				"Rfb1", 20.0f, -20.0f, 20.0f, -40.0f));
		// The lower divider resistor Rfb2
		shapes.add(new CompositeElement(25.0f, 0.0f, SchematicShape.RESISTOR_ALT,
				"Rfb2", 20.0f, -70.0f, 20.0f, -90.0f));
		// The resistor Rpz
		shapes.add(new CompositeElement(125.0f, 250.0f, SchematicShape.RESISTOR_ALT,
				"Rpz", 20.0f, -20.0f, 20.0f, -40.0f));
		// An unlabelled resistor
		shapes.add(new CompositeElement(125.0f, 75.0f, SchematicShape.RESISTOR_ALT, "",
				20.0f, -20.0f, 20.0f, -40.0f));
		// The resistor Rd
		shapes.add(new CompositeElement(225.0f, 250.0f, SchematicShape.RESISTOR_ALT,
				"Rd", 20.0f, -20.0f, 20.0f, -40.0f));
		// The resistor Rp
		shapes.add(new CompositeElement(325.0f, 250.0f, SchematicShape.RESISTOR_ALT,
				"Rp", 20.0f, -20.0f, 20.0f, -40.0f));
		// The capacitors
		shapes.add(new CompositeElement(75.0f, 0.0f, SchematicShape.CAPACITOR, "Cz", 0.0f, 25.0f, 0.0f, -50.0f));
		shapes.add(new CompositeElement(125.0f, 150.0f, SchematicShape.CAPACITOR_ALT,
				"Cpz", -45.0f, 0.0f, -10.0f, -40.0f, 1));
		shapes.add(new CompositeElement(375.0f, 75.0f, SchematicShape.CAPACITOR_ALT, "Cp", 5.0f, 0.0f, 5.0f, -40.0f));
		// The Vout and Vcc terminals
		shapes.add(new CompositeElement(25.0f, 275.0f,
				SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vout", 10.0f, 5.0f));
		shapes.add(new CompositeElement(325.0f, 275.0f,
				SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vcc", 0.0f, 0.0f));
		shapes.add(new CompositeElement(25.0f, -75.0f, SchematicShape.EARTH));
		shapes.add(new CompositeElement(225.0f, -75.0f, SchematicShape.EARTH));
		shapes.add(new CompositeElement(325.0f, 25.0f, SchematicShape.GROUND));
		shapes.add(new CompositeElement(375.0f, 25.0f, SchematicShape.GROUND));
		// The connections
		shapes.add(new Polyline(x1, y1));
		shapes.add(new Polyline(x2, y2));
		shapes.add(new Polyline(x3, y3));
		shapes.add(new Polyline(x4, y4));
		shapes.add(new Polyline(x5, y5));
		shapes.add(new Polyline(x6, y6));
		// The node dots
		shapes.add(new Dot(25.0f, 25.0f));
		shapes.add(new Dot(25.0f, 275.0f));
		shapes.add(new Dot(50.0f, 0.0f));
		shapes.add(new Dot(125.0f, 0.0f));
		shapes.add(new Dot(125.0f, 100.0f));
		shapes.add(new Dot(125.0f, 275.0f));
		shapes.add(new Dot(225.0f, 25.0f));
		shapes.add(new Dot(225.0f, 175.0f));
		shapes.add(new Dot(325.0f, 175.0f));
		shapes.add(new Dot(375.0f, 175.0f));
		// Add reference node
		shapes.add(new TextElement("Vref", 35.0f, 75.0f, (byte) 0));
		// Add the error node voltage point
		shapes.add(new TextElement(400.0f, 185.0f, "Verr"));

		return shapes;
	}

}
