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
import java.util.Map;

/**
 * Defines the type II compensator using an operational
 * transconductance amplifier as its active component.
 */
final class OtaCompensatorModel extends Schematic {

	// error amplifier transfer function
	private double transconductance = 0.0001;

	// feedback ratio parameters
	private double outputVoltage = 0.0, referenceVoltage = 0.0;

	// current state of setpoint parameters
	private double crossoverFreq = 0.0, gainLinear = 0.0, phaseBoost = 0.0, zeroFreq = 0.0,
		poleFreq = 0.0;

	// current state of component values
	private double c1Ideal = -1.0, c1 = -1.0, c2Ideal = -1.0, c2 = -1.0,
		rfb1Ideal = 4e6, rfb1 = 4e6, rfb2Ideal = 25e3, rfb2 = 25e3,
			r1Ideal = -1.0, r1 = -1.0;

	//////////////////
	// construction //
	//////////////////

	/**
	 * Constructs and initializes a new instance.
	 */
	OtaCompensatorModel() {

		super(CompensationType.CompensationOTATypeII);

		ValueMap data = getState();
		data.put("Vo", new PropertyItem("CtrInVout", "15", 0.1, 2000.0));
		data.put("Vr", new PropertyItem("CtrInVref", "2.5", 0.001, 2000.0));
		data.put("T", new PropertyItem("CtrInTransconductance", Units.formatGeneral(100.0), 1.,
			10000.));
		data.put("F", new PropertyItem("CtrInFreqBoost", "20", 1.0, 1e6));
		data.put("GainDb", new PropertyItem("CtrInGainBoostDb", "-25", -60.0, 120.0));
		// This matches the GainDb default: -25 dB is about 0.05623.
		data.put("Gain", new PropertyItem("CtrInGainBoost", "0.05623", 0.001, 1e6));
		data.put("P", new PropertyItem("CtrInPhaseBoost", "50", 1.0, 89.0));
		// Z1 and P1 start as automatic, so the default design follows the phase boost path.
		data.put("Z1", new PropertyItem("CtrInFreqZero1", TheApp.translate("WzdInAuto"), 0.1, 1e6));
		data.put("P1", new PropertyItem("CtrInFreqPole1", TheApp.translate("WzdInAuto"), 1.0, 5e6));
	}

	//////////////////////////////////
	// instance initialization data //
	//////////////////////////////////

	/**
	 * Returns metadata about the parameters in the given pair which could
	 * appear in the getState collection.
	 * <p/>
	 * - If the key is <em>Gain</em>, the results include the <em>GainDb</em>
	 * value which corresponds to the gain multiplier specified by <em>value</em>. <br />
	 * - If the key is <em>GainDb</em>, the results include the <em>Gain</em>
	 * value which corresponds to the gain dB value specified by <em>value</em>. <br />
	 * - If the key is <em>P</em>, the results set <em>Z1</em> and <em>P1</em>
	 * to automatic; if it is <em>Z1</em> or <em>P1</em>, they set <em>P</em>
	 * to automatic.
	 */
	@Override
	public final Map getExtraData(Object key, Object value) {
		HashMap data;
		if (key.equals("Gain")) {
			data = new HashMap(1);
			try {
				double linear = Units.parseValue(value.toString());
				// Decibels are undefined for zero or negative gain, so such values, like
				// unparsable text, clear GainDb.
				if (linear > 0.0) {
					double dB = Units.toDecibels(linear);
					data.put("GainDb", Units.formatGeneral(dB));
					return data;
				}
			}
			catch (NumberFormatException ignored) { }
			data.put("GainDb", "");
			return data;
		}
		if (key.equals("GainDb")) {
			data = new HashMap(1);
			try {
				double dB = Units.parseValue(value.toString());
				data.put("Gain", Units.formatGeneral(Units.fromDecibels(dB)));
				return data;
			}
			catch (NumberFormatException ignored) { }
			data.put("Gain", "");
			return data;
		}
		// Phase boost and explicit zero/pole frequencies are alternatives. Entering one sets the
		// other side to automatic, matching the choice made in calculate and computeParts.
		if (key.equals("P")) {
			data = new HashMap(2);
			data.put("Z1", TheApp.translate("WzdInAuto"));
			data.put("P1", TheApp.translate("WzdInAuto"));
			return data;
		}
		if (key.equals("Z1") || key.equals("P1")) {
			data = new HashMap(1);
			data.put("P", TheApp.translate("WzdInAuto"));
			return data;
		}
		// Keys without linked fields return null rather than an empty map.
		return null;
	}

	/**
	 * Returns true if no phase boost is requested, and thus the compensator
	 * network has a zero followed by a pole.
	 */
	private boolean hasNoPhaseBoost() {
		if (phaseBoost <= 0.0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if both reference and output voltages are positive, and
	 * thus the ratio Rfb1 / Rfb2 can be computed.
	 */
	private boolean hasFeedbackRatio() {
		return (referenceVoltage > 0.0 && outputVoltage > 0.0);
	}

	/**
	 * Solves R1, C1 and C2 from the crossover frequency, phase boost and gain.
	 */
	private void updateComponents(double[] eSeries, double[] capSeries) {

		// the zero and the pole are placed around the crossover frequency
		// by the tangent factor of the phase boost; R1 sets the gain

		double factor = 0.5 * phaseBoost + 45.0;
		// The boost is split evenly around the crossover. A zero at F/k and a pole at F*k give
		// atan(k) - atan(1/k) = 2*atan(k) - 90 degrees of phase at F, so k = tan(45 + P/2). With P
		// = 50 and F = 20, k is about 2.747, which puts the zero near 7.28 and the pole near 54.9.
		// P is limited to 1..89, so k stays finite and above 1, and fRight stays above fLeft.
		factor = Math.tan(Math.toRadians(factor));

		double fRight = crossoverFreq * factor;
		double fLeft = crossoverFreq / factor;

		// R1 sets the mid-band gain gm*R1*Rfb2/(Rfb1+Rfb2) times C1/(C1+C2), and with the
		// capacitors below that ratio is (fRight - fLeft)/fRight. This uses the rounded divider,
		// so the divider must be chosen first.
		r1Ideal = gainLinear * fRight * (rfb1 + rfb2) / (rfb2 * transconductance * (fRight - fLeft
			));
		r1 = ESeries.roundToSeries(r1Ideal, eSeries);

		// These use the rounded R1, so the zero stays at fLeft with the resistor actually fitted.
		// C2 is sized so that R1*(C1 // C2) puts the second pole at fRight: 1/(2*pi*R1*C1) +
		// 1/(2*pi*R1*C2) = fLeft + (fRight - fLeft).
		c1Ideal = 1.0 / (2.0 * Math.PI * fLeft * r1);
		c2Ideal = 1.0 / (2.0 * Math.PI * (fRight - fLeft) * r1);

		c1 = ESeries.roundToSeries(c1Ideal, capSeries);
		c2 = ESeries.roundToSeries(c2Ideal, capSeries);
	}

	/**
	 * The pole and zero frequencies are computed from the actual, rounded parts, so they can
	 * differ slightly from the requested targets.
	 */
	private double computeFp0() {
		return rfb2 * transconductance / (2.0 * Math.PI * (rfb1 + rfb2) * (c1 + c2));
	}

	private double computeFp1() {
		double capacitance = c1 * c2 / (c1 + c2);
		return 1.0 / (2.0 * Math.PI * r1 * capacitance);
	}

	private double computeFz1() {
		return 1.0 / (2.0 * Math.PI * r1 * c1);
	}

	/**
	 * Returns the names of the two transfer function poles.
	 */
	@Override
	public final String[] getPoleNames() {
		return new String[] { "Fp0", "Fp1" };
	}

	/**
	 * Returns the current values for the two transfer function poles.
	 */
	@Override
	public final double[] getPoleFrequencies() {
		return new double[] { computeFp0(), computeFp1() };
	}

	/**
	 * Returns the names of the single transfer function zero.
	 */
	@Override
	public final String[] getZeroNames() {
		return new String[] { "Fz1" };
	}

	/**
	 * Returns the current values for the single transfer function zero.
	 */
	@Override
	public final double[] getZeroFrequencies() {
		return new double[] { computeFz1() };
	}

	/**
	 * Sets the output array to the transfer function of this circuit at
	 * each of the given frequencies, and returns the result.
	 * <pre>
	 *                  -gm * Rfb2 * (1 + s*R1*C1)
	 *  H(s) = ------------------------------------------------------
	 *         s * (Rfb1 + Rfb2) * (C1 + C2) * (1 + s*R1*(C1 // C2))
	 *
	 *  fp0 = gm*Rfb2 / 2*pi*(Rfb1+Rfb2)*(C1+C2)
	 *  fp1 = 1 / 2*pi*R1*(C1 // C2)
	 *  fz1 = 1 / 2*pi*R1*C1
	 * </pre>
	 */
	@Override
	public final Complex[] solve(double[] frequencies, Complex[] results) {

		// qParallelC holds R1*C1, the time constant of the zero. qFinalC holds R1*(C1 // C2), the
		// time constant of the second pole.
		double qGain = -transconductance * rfb2;
		double qParallelC = c1 * r1;
		double qTotalC = (rfb1 + rfb2) * (c1 + c2);
		double qFinalC = r1 * c1 * c2 / (c1 + c2);

		for (int i = 0, nf = frequencies.length; i < nf; ++i) {

			// This is the angular frequency in rad/s; the Complex(0, f*qTotalC) factor below is
			// s*(Rfb1+Rfb2)*(C1+C2). 'results' must have at least as many entries as
			// 'frequencies'; it is filled in place and returned.
			double f = 2.0 * Math.PI * frequencies[i];

			Complex numerator = new Complex(qGain, qGain * f * qParallelC);

			Complex denominator = Complex.multiply(new Complex(0.0, f * qTotalC),
				new Complex(1.0, f * qFinalC));

			results[i] = Complex.divide(numerator, denominator);
		}
		return results;
	}

	/**
	 * Returns the named parameter with the ideal and actual values of a
	 * component or computed frequency described in 'getParamsList'.
	 * The amplifier U1 is only returned if 'more' is true.
	 */
	@Override
	public final Parameter getParameter(String name, boolean more) {

		switch (name) {

			case "R1": {
				return new Parameter(this, name, 1, r1Ideal, r1);
			}

			case "Rfb1": {
				return new Parameter(this, name, 1, rfb1Ideal, rfb1);
			}

			case "Rfb2": {
				return new Parameter(this, name, 1, rfb2Ideal, rfb2);
			}

			case "C1": {
				return new Parameter(this, name, 4, c1Ideal, c1);
			}

			case "C2": {
				return new Parameter(this, name, 4, c2Ideal, c2);
			}

			case "fp0": {
				double fp0 = computeFp0();
				return new Parameter(this, name, -20, fp0, fp0);
			}

			case "fz1": {
				double fz1 = computeFz1();
				return new Parameter(this, name, -20, fz1, fz1);
			}

			case "fp1": {
				double fp1 = computeFp1();
				return new Parameter(this, name, -20, fp1, fp1);
			}

			case "U1": {
				if (more) {
					Parameter amp = new Parameter(this, name, -16,
						transconductance, transconductance);
					return amp;
				}
				return null;
			}
		}
		return null;
	}

	/////////////////////////////////
	// component solving and state //
	/////////////////////////////////

	/**
	 * Loads the design inputs from the incoming 'data' set, and checks that
	 * either a phase boost or a zero below a pole is given.
	 */
	@Override
	public final void calculate(ValueMap data) throws CircuitException {

		outputVoltage = data.getRangedDouble("Vo");
		referenceVoltage = data.getRangedDouble("Vr");
		// T is entered in microsiemens: the default 100 gives 1e-4 S, the field's initial value.
		// setParameter("U1") takes siemens directly.
		transconductance = data.getDouble("T") * 1e-6;

		crossoverFreq = data.getDouble("F");
		// Gain is read from GainDb, and getExtraData keeps the Gain field consistent with it. For
		// example, -25 dB gives about 0.05623.
		gainLinear = Units.fromDecibels(data.getDouble("GainDb"));

		phaseBoost = data.getRangedDouble("P");
		zeroFreq = data.getRangedDouble("Z1");
		poleFreq = data.getRangedDouble("P1");

		// Without a phase boost, the zero and the pole must both be given. The zero must also lie
		// below the pole, so that fp1 - fz1 in the part formulas stays positive.
		if (phaseBoost <= 0.0 && (zeroFreq <= 0.0 || poleFreq <= 0.0)) {
			throw new CircuitException(TheApp.translate("CtrExNoPhaseNoFr"));
		}
		if (hasNoPhaseBoost() && zeroFreq >= poleFreq) {
			throw new CircuitException(TheApp.translateFormat("SchExMustLessThan3",
				TheApp.translate("CtrCompFz1"), TheApp.translate("CtrCompFp1"),
				Units.formatFrequency(poleFreq)));
		}
	}

	/**
	 * Rounds the ideal resistor values to 'eSeries' and the ideal
	 * capacitor values to 'capSeries'.
	 */
	@Override
	public final void updateValues(double[] eSeries, double[] capSeries) {

		rfb1 = ESeries.roundToSeries(rfb1Ideal, eSeries);
		rfb2 = ESeries.roundToSeries(rfb2Ideal, eSeries);
		r1 = ESeries.roundToSeries(r1Ideal, eSeries);

		c1 = ESeries.roundToSeries(c1Ideal, capSeries);
		c2 = ESeries.roundToSeries(c2Ideal, capSeries);
	}

	/**
	 * Solves R1, C1 and C2 for the given pole and zero frequencies.
	 */
	private void solveCapacitors(double fp0, double fp1, double fz1) {

		// This scale factor is shared by all three parts and follows from fp0 fixing C1 + C2 =
		// gain*fp1/(2*pi). Splitting that sum as C1 proportional to fp1 - fz1 and C2 proportional
		// to fz1, and taking R1 from fz1, also places the second pole exactly at fp1. It needs fp1
		// > fz1, otherwise C1 and R1 come out non-positive.
		double gain = transconductance * rfb2 / (fp0 * fp1 * (rfb2 + rfb1));

		// Actual values are set equal to the ideal ones here, unrounded. computeParts rounds them
		// afterwards; setParameter does not.
		c1 = c1Ideal = gain * (fp1 - fz1) / (2.0 * Math.PI);
		c2 = c2Ideal = gain * fz1 / (2.0 * Math.PI);

		r1 = r1Ideal = 1.0 / (gain * (fp1 - fz1) * fz1);
	}

	/**
	 * Chooses the feedback divider for the output voltage and solves the
	 * compensation components, rounded to 'eSeries' and 'capSeries'.
	 */
	@Override
	public final void computeParts(double[] eSeries, double[] capSeries) {

		// The divider is only resized when Vr > 0 and Vo > Vr, since Vo = Vr*(1 + Rfb1/Rfb2);
		// otherwise the previous Rfb1 and Rfb2 are kept. It is chosen before the compensation
		// parts because their formulas use Rfb1 and Rfb2. With 15 V and 2.5 V, Rfb1 = 25k * 5 =
		// 125k.
		if (hasFeedbackRatio() && outputVoltage > referenceVoltage) {
			double ratio;
			if (eSeries == null) {
				rfb2Ideal = rfb2 = 25e3;
				rfb1 = rfb1Ideal = 25e3 * (outputVoltage / referenceVoltage - 1.0);
			}
			else {
				ratio = outputVoltage / referenceVoltage;
				// Only the first returned pair is used. Rfb2 takes its base value and Rfb1 takes
				// its rounded value.
				RatioPoint pair = (RatioPoint)findClosestValues(ratio - 1.0, 25e3, eSeries).get(0);
				rfb2Ideal = rfb2 = pair.base;
				rfb1Ideal = pair.required;
				rfb1 = pair.actual;
			}
		}

		if (hasNoPhaseBoost()) {
			// pole fp0 that gives the requested gain at the crossover frequency
			double fp0 = crossoverFreq * Math.sqrt(poleFreq * poleFreq + crossoverFreq * crossoverFreq) *
				zeroFreq * gainLinear / (poleFreq * Math.sqrt(zeroFreq * zeroFreq + crossoverFreq *
				crossoverFreq));
			solveCapacitors(fp0, poleFreq, zeroFreq);
			r1 = ESeries.roundToSeries(r1Ideal, eSeries);
			c1 = ESeries.roundToSeries(c1Ideal, capSeries);
			c2 = ESeries.roundToSeries(c2Ideal, capSeries);
			return;
		}
		updateComponents(eSeries, capSeries);
	}

	/**
	 * Sets the feedback resistor 'name' to 'value', and recomputes the other
	 * feedback resistor and the compensation components, rounded to 'series'
	 * and 'caps'. R1, C1 and C2 are not supported here.
	 */
	@Override
	public final void applyParameter(String name, double value, double[] series, double[] caps)
		throws CircuitException {

		if (value <= 0.0) {
			throw new CircuitException(TheApp.translateFormat(
				"SchExInvalidVal2", name, Units.formatGeneral(value)));
		}
		if (hasNoPhaseBoost()) {
			double fp0 = crossoverFreq * Math.sqrt(poleFreq * poleFreq + crossoverFreq * crossoverFreq) *
				zeroFreq * gainLinear / (poleFreq * Math.sqrt(zeroFreq * zeroFreq + crossoverFreq *
				crossoverFreq));
			switch (name) {

				case "Rfb2": {
					rfb2Ideal = rfb2 = value;

					if (hasFeedbackRatio() && outputVoltage > referenceVoltage) {
						// This keeps the output voltage: Rfb1 follows Rfb2 by a factor of Vo/Vr -
						// 1, e.g. 5 * value for 15 V and 2.5 V. Rfb2 itself stays unrounded.
						rfb1Ideal = (outputVoltage / referenceVoltage - 1.0) * value;
						rfb1 = ESeries.roundToSeries(rfb1Ideal, series);
					}

					// This is the same solution as solveCapacitors, but rounded. fp0 is solved
					// again from the stored targets, so the crossover gain holds with the new
					// divider.
					double gain = transconductance * rfb2 / (fp0 * poleFreq * (rfb2 + rfb1));
					c1Ideal = gain * (poleFreq - zeroFreq) / (2.0 * Math.PI);
					c2Ideal = gain * zeroFreq / (2.0 * Math.PI);
					r1Ideal = 1.0 / (gain * (poleFreq - zeroFreq) * zeroFreq);

					r1 = ESeries.roundToSeries(r1Ideal, series);
					c1 = ESeries.roundToSeries(c1Ideal, caps);
					c2 = ESeries.roundToSeries(c2Ideal, caps);
					return;
				}

				case "Rfb1": {
					rfb1Ideal = rfb1 = value;

					if (hasFeedbackRatio() && outputVoltage > referenceVoltage) {
						// Rfb2 = Rfb1 / (Vo/Vr - 1), e.g. 125k / 5 = 25k.
						rfb2Ideal = rfb1 / (outputVoltage / referenceVoltage - 1.0);
						rfb2 = ESeries.roundToSeries(rfb2Ideal, series);
					}

					double gain = transconductance * rfb2 / (fp0 * poleFreq * (rfb2 + rfb1));
					c1Ideal = gain * (poleFreq - zeroFreq) / (2.0 * Math.PI);
					c2Ideal = gain * zeroFreq / (2.0 * Math.PI);
					r1Ideal = 1.0 / (gain * (poleFreq - zeroFreq) * zeroFreq);

					r1 = ESeries.roundToSeries(r1Ideal, series);
					c1 = ESeries.roundToSeries(c1Ideal, caps);
					c2 = ESeries.roundToSeries(c2Ideal, caps);
					return;
				}

				// R1, C1 and C2 cannot be set through this path and throw. Any other unknown name
				// returns with nothing changed.
				case "C1":
				case "C2":
				case "R1":
					break;

				default:
					return;
			}
			throw new CircuitException(TheApp.translateFormat("SchExNotSupported"));
		}

		switch (name) {

			case "Rfb2": {
				rfb2Ideal = rfb2 = value;

				if (hasFeedbackRatio() && outputVoltage > referenceVoltage) {
					rfb1Ideal = (outputVoltage / referenceVoltage - 1.0) * value;
					rfb1 = ESeries.roundToSeries(rfb1Ideal, series);
				}

				updateComponents(series, caps);
				return;
			}

			case "Rfb1": {
				rfb1Ideal = rfb1 = value;

				if (hasFeedbackRatio() && outputVoltage > referenceVoltage) {
					rfb2Ideal = rfb1 / (outputVoltage / referenceVoltage - 1.0);
					rfb2 = ESeries.roundToSeries(rfb2Ideal, series);
				}

				updateComponents(series, caps);
				return;
			}

			case "C1":
			case "C2":
			case "R1":
				break;

			default:
				return;
		}
		throw new CircuitException(TheApp.translateFormat("SchExNotSupported"));
	}

	/**
	 * Sets the component or frequency 'name' directly to 'value'.
	 * Setting a frequency solves R1, C1 and C2 again.
	 */
	@Override
	public final void setParameter(String name, double value) throws CircuitException {

		if (value <= 0.0) {
			throw new CircuitException(TheApp.translateFormat(
				"SchExInvalidVal2", name, Units.formatGeneral(value)));
		}
		// Setting a component changes only that component, sets its ideal value equal to its
		// actual value, and recomputes nothing else. Unknown names are ignored.
		switch (name) {

			case "U1": {
				transconductance = value;
				return;
			}

			case "Rfb1": {
				rfb1Ideal = rfb1 = value;
				return;
			}

			case "Rfb2": {
				rfb2Ideal = rfb2 = value;
				return;
			}

			case "C1": {
				c1Ideal = c1 = value;
				return;
			}

			case "C2": {
				c2Ideal = c2 = value;
				return;
			}

			case "R1": {
				r1Ideal = r1 = value;
				return;
			}

			// This keeps the present fp1 and fz1 and rescales all three parts for the new fp0.
			case "fp0": {
				solveCapacitors(value, computeFp1(), computeFz1());
				return;
			}

			case "fz1": {
				// fp1 is read from the current parts before solveCapacitors overwrites R1, C1 and
				// C2.
				double fp1 = computeFp1();

				if (value >= fp1) {
					throw new CircuitException(TheApp.translateFormat(
						"SchExMustLessThan2", "fp1", Units.formatFrequency(fp1)));
				}
				solveCapacitors(computeFp0(), fp1, value);
				return;
			}

			case "fp1": {
				double fz1 = computeFz1();

				if (value <= fz1) {
					throw new CircuitException(TheApp.translateFormat(
						"SchExMustGreaterThan2", "fz1", Units.formatFrequency(fz1)));
				}
				solveCapacitors(computeFp0(), value, fz1);
				return;
			}
		}
	}

	///////////////////
	// visual states //
	///////////////////

	/**
	 * Returns a group of parameters which describe the frequencies, gain
	 * and phase of the current compensator, shown as labels in the plot.
	 */
	@Override
	public final ArrayList getValueLabels() {

		ArrayList labels = new ArrayList();

		double fz1 = computeFz1();
		double fp1 = computeFp1();
		labels.add(new Parameter(this, "zf1", -51, Units.formatFrequency(fz1)));
		labels.add(new Parameter(this, "pf1", -51, Units.formatFrequency(fp1)));

		// This is the peak of the phase boost, the geometric mean of the zero and the pole. With
		// fz1 about 7.28 and fp1 about 54.9 it is about 20, back at the crossover that
		// updateComponents used.
		double boost = Math.sqrt(fz1 * fp1);
		labels.add(new Parameter(this, "cf", -51,
			TheApp.translateFormat("CtrCompSchFboost1", Units.formatFrequency(boost))));
		labels.add(new Parameter(this, "pf0", -51, Units.formatFrequency(computeFp0()
			)));

		Complex[] best = solve(new double[] { boost }, new Complex[1]);
		double linear = best[0].magnitude();
		labels.add(new Parameter(this, "A", -51,
			TheApp.translateFormat("CtrCompSchA2", Units.formatGeneral(linear),
			Units.formatGeneral(Units.toDecibels(linear)))));

		double angle = best[0].phase() - 90.0;
		labels.add(new Parameter(this, "P", -51,
			TheApp.translateFormat("CtrCompSchPhase1", Units.formatAngle(angle))));

		return labels;
	}

	/**
	 * Returns a group of parameters which describe the compensator's
	 * component values and its reference and output voltages.
	 */
	@Override
	public final ArrayList getParameters() {

		ArrayList params = new ArrayList();
		params.add(new Parameter(this, "Rfb1", 1, rfb1Ideal, rfb1));
		params.add(new Parameter(this, "Rfb2", 1, rfb2Ideal, rfb2));

		params.add(new Parameter(this, "R1", 1, r1Ideal, r1));
		params.add(new Parameter(this, "C1", 4, c1Ideal, c1));
		params.add(new Parameter(this, "C2", 4, c2Ideal, c2));

		String gmLabel = TheApp.translate("LblOTA");
		Parameter gm = new Parameter(this, "U1", 49, gmLabel);

		gmLabel = TheApp.translate("ICTransconductance");
		params.add(gm.addExtra(gmLabel, Units.formatConductance(transconductance)));

		if (hasFeedbackRatio()) {
			// The output voltage comes from the fitted resistors, not the requested value: 2.5 *
			// (125k/25k + 1) = 15.
			String output = Units.formatVoltage(referenceVoltage * (rfb1 / rfb2 + 1.0));
			params.add(new Parameter(this, "Vref", -51,
				Units.formatVoltage(referenceVoltage)));
			if (outputVoltage > referenceVoltage)
				params.add(new Parameter(this, "Vout", -51, output));
		}
		else {
			params.add(new Parameter(this, "Vref", -51, "Vref"));
		}
		return params;
	}

	/**
	 * Returns the vector shapes of the plot which shows the characteristics
	 * of the compensator.
	 */
	@Override
	public final ArrayList getPlotShapes() {

		ArrayList shapes = new ArrayList();
		shapes.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR,
			new float[] { 525.0f, 525.0f, 925.0f }, new float[] { 275.0f, 100.0f, 100.0f }).
				setArrows(2, 2));

		shapes.add(new Polyline(SchematicShape.ACCENT,
			new float[] { 525.0f, 625.0f, 775.0f, 875.0f },
			new float[] { 250.0f, 200.0f, 200.0f, 150.0f }));

		shapes.add(new Polyline(SchematicShape.ACCENT,
			new float[] { 525.0f, 600.0f, 650.0f, 750.0f, 800.0f, 875.0f },
			new float[] { 125.0f, 125.0f, 175.0f, 175.0f, 125.0f, 125.0f }));

		shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f,
			new float[] { 625.0f, 825.0f }, new float[] { 200.0f, 100.0f }));

		shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f,
			new float[] { 625.0f, 625.0f }, new float[] { 100.0f, 200.0f }));

		shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f,
			new float[] { 775.0f, 775.0f }, new float[] { 100.0f, 200.0f }));

		shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f,
			new float[] { 675.0f, 725.0f }, new float[] { 125.0f, 125.0f }));

		shapes.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f,
			new float[] { 700.0f, 700.0f }, new float[] { 100.0f, 200.0f }).setArrows(2, 2));

		shapes.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f,
			new float[] { 700.0f, 700.0f }, new float[] { 125.0f, 175.0f }).setArrows(2, 2));

		shapes.add(new CompositeElement(625.0f, 105.0f, "fz1", ">fz1", 2));

		shapes.add(new CompositeElement(775.0f, 105.0f, "fp1", ">fp1", 2));

		shapes.add(new CompositeElement(825.0f, 105.0f, "fp0", ">fp0", 2));

		shapes.add(new TextElement("pf0", 825.0f, 135.0f));

		shapes.add(new TextElement("cf", 625.0f, 210.0f, (byte) 0));

		shapes.add(new TextElement("zf1", 625.0f, 75.0f));

		shapes.add(new TextElement("pf1", 775.0f, 75.0f));

		shapes.add(new TextElement("A", 725.0f, 50.0f));

		shapes.add(new TextElement("P", 725.0f, 25.0f));

		shapes.add(new TextElement(650.0f, 250.0f, "C1 >> C2"));

		return shapes;
	}

	/**
	 * Returns the shapes of the schematic drawing of this compensator.
	 */
	@Override
	public final ArrayList getSchematicShapes() {

		ArrayList schematic = new ArrayList();
		String label = TheApp.translate("ICTransconductance");

		schematic.add(new CompositeElement(175.0f, SchematicShape.TRANSCONDUCTANCE_AMP, "U1", "OTA",
			new ChildSpec[] { new ChildSpec(label, 40.0f, -120.0f) }));

		schematic.add(new CompositeElement(25.0f, 275.0f, SchematicShape.RESISTOR_ALT,
			"Rfb1", 20.0f, -20.0f, 20.0f, -40.0f));

		schematic.add(new CompositeElement(25.0f, 175.0f, SchematicShape.RESISTOR_ALT,
			"Rfb2", 20.0f, -50.0f, 20.0f, -70.0f));

		schematic.add(new CompositeElement(350.0f, 75.0f, SchematicShape.RESISTOR,
			"R1", 0.0f, 40.0f, 0.0f, 20.0f));

		schematic.add(new CompositeElement(325.0f, 150.0f, SchematicShape.CAPACITOR_ALT, "C1", -30.0f,
			0.0f, 5.0f, 0.0f));

		schematic.add(new CompositeElement(425.0f, 150.0f, SchematicShape.CAPACITOR_ALT, "C2", 5.0f,
			0.0f, 5.0f, -40.0f));

		schematic.add(new CompositeElement(25.0f, 300.0f, SchematicShape.SUPPLY,
			SchematicShape.SUPPLY_COLOR, "Vout", 10.0f, 0.0f));

		schematic.add(new CompositeElement(25.0f, 100.0f, SchematicShape.EARTH));

		schematic.add(new CompositeElement(425.0f, 75.0f, SchematicShape.EARTH));

		schematic.add(new Polyline(new float[] { 25.0f, 125.0f }, new float[] { 200.0f, 200.0f }));

		schematic.add(new Polyline(new float[] { 75.0f, 125.0f }, new float[] { 150.0f, 150.0f }));

		schematic.add(new Polyline(new float[] { 325.0f, 500.0f }, new float[] { 175.0f, 175.0f }));

		schematic.add(new Polyline(new float[] { 325.0f, 325.0f }, new float[] { 75.0f, 100.0f }));

		schematic.add(new Polyline(new float[] { 425.0f, 425.0f }, new float[] { 75.0f, 100.0f }));

		schematic.add(new Dot(25.0f, 200.0f));

		schematic.add(new Dot(325.0f, 175.0f));

		schematic.add(new Dot(425.0f, 75.0f));

		schematic.add(new Dot(425.0f, 175.0f));

		schematic.add(new TextElement("Vref", 75.0f, 160.0f, (byte) 0));

		schematic.add(new TextElement(425.0f, 185.0f, "Verr"));
		return schematic;
	}
}
