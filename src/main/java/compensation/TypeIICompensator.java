/*
 * Sizes a type II compensator built around an op-amp integrator. calculate reads the voltages,
 * boost frequency and gain, plus either a phase boost or an explicit zero and pole. computeParts
 * then derives Rfb1, Rfb2, R1, C1 and C2 from those fields, so calculate has to run first. After
 * the user edits one part or frequency, applyParameter or setParameter re-derives the rest. Every
 * part is held as an exact nominal and as a value rounded to a series; pole, zero, response and
 * label figures use the value fields. Two modes share this state: a positive phase boost selects
 * the k-factor formulas, otherwise the given zero and pole fix the shape and fp0 sets the gain.
 */
package compensation;

import gui.TheApp;
import core.CircuitException;
import core.Complex;
import core.ESeries;
import core.Parameter;
import core.PropertyItem;
import core.RatioPoint;
import core.Units;
import core.ValueMap;
import drawing.ArrowPolyline;
import drawing.CompositeElement;
import drawing.Dot;
import drawing.Polyline;
import drawing.SchematicShape;
import drawing.TextElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class TypeIICompensator extends Schematic {
	/**
	 * Boost frequency in Hz, where the gain and phase targets apply.
	 */
	private double frequency = 0;
	/**
	 * Linear gain, converted from the GainDb input in calculate.
	 */
	private double gainBoost = 0;
	/**
	 * Phase boost in degrees; zero or below selects the explicit zero/pole mode.
	 */
	private double phaseBoost = 0;
	/**
	 * Explicit zero and pole frequencies, used only when the phase boost is disabled.
	 */
	private double zeroFreq1 = 0;
	private double poleFreq1 = 0;
	private double outputVoltage = 0;
	private double referenceVoltage = 0;
	/**
	 * Each part keeps a Nominal, the exact formula result, and a Value, the nominal rounded to the
	 * chosen series or stored as typed; -1 marks a part not yet computed.
	 */
	private double c1Nominal = -1;
	private double c1Value = -1;
	private double c2Nominal = -1;
	private double c2Value = -1;
	/**
	 * Rfb1 starts at 10 kΩ so the component formulas, which divide by rfb1Value, work even when no
	 * divider is derived because Vout does not exceed Vref.
	 */
	private double rfb1Nominal = 10e3;
	private double rfb1Value = 10e3;
	/**
	 * Rfb2 stays -1 unless a divider is derived or set, and getParameters hides it while it is not
	 * positive.
	 */
	private double rfb2Nominal = -1;
	private double rfb2Value = -1;
	private double r1Nominal = -1;
	private double r1Value = -1;

	TypeIICompensator() {
		super(CompensationType.CompensationOpAmpTypeII);
		ValueMap iMap = getState();
		// Each input holds a label key, default text and an allowed min and max; Gain and GainDb
		// express one quantity and are kept in step by getExtraData, while P and the Z1/P1 pair
		// are alternatives.
		iMap.put("Vo", new PropertyItem("CtrInVout", "15", 0.1, 2000));
		iMap.put("Vr", new PropertyItem("CtrInVref", "2.5", 0.001, 2000));
		iMap.put("F", new PropertyItem("CtrInFreqBoost", "5000", 1, 1e6));
		iMap.put("GainDb", new PropertyItem("CtrInGainBoostDb", "10", -60, 120));
		iMap.put("Gain", new PropertyItem("CtrInGainBoost", "3.162", 0.001, 1e6));
		iMap.put("P", new PropertyItem("CtrInPhaseBoost", "25", 1, 89));
		iMap.put("Z1", new PropertyItem("CtrInFreqZero1", TheApp.translate("WzdInAuto"), 0.1, 1e6));
		iMap.put("P1", new PropertyItem("CtrInFreqPole1", TheApp.translate("WzdInAuto"), 1, 5e6));
	}

	@Override
	public final Map getExtraData(Object key, Object value) {
		if (key.equals("Gain")) {
			HashMap map = new HashMap(1);
			try {
				double pValue = Units.parseValue(value.toString());
				// Zero or negative gain has no decibel value, so it falls through to clearing
				// GainDb, as unparsable text does.
				if (pValue > 0) {
					map.put("GainDb", Units.formatGeneral(Units.toDecibels(pValue)));
					return map;
				}
			}
			catch (NumberFormatException fmtEx) {}
			map.put("GainDb", "");
			return map;
		}
		if (key.equals("GainDb")) {
			HashMap map = new HashMap(1);
			try {
				// Any decibel value, negative included, maps to a positive gain, so only
				// unparsable text clears Gain.
				map.put("Gain", Units.formatGeneral(Units.fromDecibels(Units.parseValue(value.toString()))));
				return map;
			}
			catch (NumberFormatException fmtEx) {
				map.put("Gain", "");
				return map;
			}
		}
		// Editing the phase boost resets the explicit zero and pole to auto, and editing either of
		// those resets the phase boost, so only one way of shaping the response is active.
		if (key.equals("P")) {
			HashMap map = new HashMap(2);
			map.put("Z1", TheApp.translate("WzdInAuto"));
			map.put("P1", TheApp.translate("WzdInAuto"));
			return map;
		}
		if (!key.equals("Z1") && !key.equals("P1")) {
			return null;
		}
		HashMap map = new HashMap(1);
		map.put("P", TheApp.translate("WzdInAuto"));
		return map;
	}

	private boolean isPhaseDisabled() {
		// True selects the mode where zeroFreq1 and poleFreq1 are used directly instead of the
		// k-factor formulas.
		return phaseBoost <= 0;
	}

	private boolean hasValidVoltages() {
		return outputVoltage > 0 && referenceVoltage > 0;
	}

	/**
	 * fp0 = 1 / (2π Rfb1 (C1 + C2)) is the integrator term of solve; solveForComponents takes this
	 * frequency as its first argument.
	 */
	private double computePole0Hz() {
		double totalC;
		totalC = c1Value + c2Value;
		return 1 / (6.283185307179586 * rfb1Value * totalC);
	}

	/**
	 * Uses R1 with C1 and C2 in series, C1·C2/(C1 + C2); for example 3 nF and 1 nF give 0.75 nF.
	 */
	private double computePole1Hz() {
		double totalC;
		totalC = c1Value * c2Value / (c1Value + c2Value);
		return 1 / (6.283185307179586 * r1Value * totalC);
	}

	private double computeZero1Hz() {
		return 1 / (6.283185307179586 * r1Value * c1Value);
	}

	/**
	 * Minimum op-amp gain-bandwidth: the compensator's own gain magnitude at fp1, times fp1, times
	 * 100, so a gain of 2 at 8 kHz gives 1.6 MHz.
	 */
	private double computeMinGbw() {
		double fp1Val;
		return solve(new double[] {fp1Val = computePole1Hz()}, new Complex[1])[0].magnitude() *
				fp1Val * 100;
	}

	@Override
	public final String[] getPoleNames() {
		return new String[] {"Fp0", "Fp1"};
	}

	@Override
	public final double[] getPoleFrequencies() {
		return new double[] {computePole0Hz(), computePole1Hz()};
	}

	@Override
	public final String[] getZeroNames() {
		return new String[] {"Fz1"};
	}

	@Override
	public final double[] getZeroFrequencies() {
		return new double[] {computeZero1Hz()};
	}

	// H(s) = -(1 + s R1 C1) / (s Rfb1 (C1 + C2) (1 + s R1 (C1 || C2)))
	@Override
	public final Complex[] solve(double[] frequencies, Complex[] responses) {
		double wTimeConstant;
		double wComplexZeroReal;
		double wComplexZeroImag;
		// The three time constants do not depend on frequency and are computed once: R1C1 for the
		// zero, Rfb1(C1 + C2) for the integrator and R1(C1||C2) for the pole.
		wComplexZeroReal = r1Value * c1Value;
		wComplexZeroImag = rfb1Value * (c1Value + c2Value);
		wTimeConstant = r1Value * c1Value * c2Value / (c1Value + c2Value);
		int fLen = frequencies.length;
		// Fills responses in place and returns that same array, so the caller must pass one at
		// least as long as frequencies.
		for (int i = 0; i < fLen; i++) {
			double wPoint = 6.283185307179586 * frequencies[i];
			// The numerator -(1 + jωR1C1) is built directly; the denominator multiplies the
			// integrator term jωRfb1(C1 + C2) by the pole term 1 + jωR1(C1||C2).
			responses[i] = Complex.divide(new Complex(-1, -wPoint * wComplexZeroReal),
					Complex.multiply(new Complex(0, wPoint * wComplexZeroImag),
							new Complex(1, wPoint * wTimeConstant)));
		}
		return responses;
	}

	@Override
	public final Parameter getParameter(String paramId, boolean edit) {
		switch (paramId) {
			case "Rfb1":
				return new Parameter(this, paramId, 1, rfb1Nominal, rfb1Value);
			case "Rfb2":
				return new Parameter(this, paramId, 1, rfb2Nominal, rfb2Value);
			case "R1":
				return new Parameter(this, paramId, 1, r1Nominal, r1Value);
			case "C1":
				return new Parameter(this, paramId, 4, c1Nominal, c1Value);
			case "C2":
				return new Parameter(this, paramId, 4, c2Nominal, c2Value);
			case "fp0": {
				double fp0Val;
				return new Parameter(this, paramId, -20, fp0Val = computePole0Hz(), fp0Val);
			}
			case "fp1": {
				double fp1Val;
				return new Parameter(this, paramId, -20, fp1Val = computePole1Hz(), fp1Val);
			}
			case "fz1": {
				double fz1Val;
				return new Parameter(this, paramId, -20, fz1Val = computeZero1Hz(), fz1Val);
			}
			default:
				return null;
		}
	}

	@Override
	public final void calculate(ValueMap params) throws CircuitException {
		outputVoltage = params.getRangedDouble("Vo");
		referenceVoltage = params.getRangedDouble("Vr");
		frequency = params.getDouble("F");
		// Gain is read from GainDb rather than Gain; getExtraData keeps the two consistent.
		gainBoost = Units.fromDecibels(params.getDouble("GainDb"));
		phaseBoost = params.getRangedDouble("P");
		zeroFreq1 = params.getRangedDouble("Z1");
		poleFreq1 = params.getRangedDouble("P1");
		// Rejects input where neither mode is usable: no phase boost and not both a positive zero
		// and pole.
		if (phaseBoost <= 0 && (zeroFreq1 <= 0 || poleFreq1 <= 0)) {
			throw new CircuitException(TheApp.translate("CtrExNoPhaseNoFr"));
		}
		// In explicit mode the zero must lie below the pole, since solveForComponents scales C1
		// and R1 with p1 − z1, which would otherwise be zero or negative.
		if (isPhaseDisabled() && zeroFreq1 >= poleFreq1) {
			throw new CircuitException(TheApp.translateFormat("SchExMustLessThan3",
					TheApp.translate("CtrCompFz1"), TheApp.translate("CtrCompFp1"),
					Units.formatFrequency(poleFreq1)));
		}
	}

	@Override
	public final void updateValues(double[] rSeries, double[] cSeries) {
		// Re-rounds every nominal to the given series without recomputing anything, so a new
		// series choice only changes the rounded values.
		rfb1Value = ESeries.roundToSeries(rfb1Nominal, rSeries);
		rfb2Value = ESeries.roundToSeries(rfb2Nominal, rSeries);
		r1Value = ESeries.roundToSeries(r1Nominal, rSeries);
		c1Value = ESeries.roundToSeries(c1Nominal, cSeries);
		c2Value = ESeries.roundToSeries(c2Nominal, cSeries);
	}

	// Sets C1, C2 and R1 from the low-frequency pole and the pole/zero frequencies, using the current Rfb1
	private void solveForComponents(double ki, double p1Freq, double z1Freq) {
		// These formulas give C1 + C2 = 1/(2π ki Rfb1), so fp0 = ki; R1C1 = 1/(2π z1), so fz1 =
		// z1; and R1(C1||C2) = 1/(2π p1), so fp1 = p1. With ki = 1 kHz, p1 = 8 kHz, z1 = 2 kHz and
		// Rfb1 = 10 kΩ this gives C1 ≈ 11.9 nF, C2 ≈ 3.98 nF and R1 ≈ 6.67 kΩ, stored unrounded.
		c1Value = c1Nominal = (p1Freq - z1Freq) /
				(ki * 6.283185307179586 * p1Freq * rfb1Value);
		c2Value = c2Nominal = z1Freq / (ki * 6.283185307179586 * p1Freq * rfb1Value);
		r1Value = r1Nominal = ki * p1Freq * rfb1Value / ((p1Freq - z1Freq) * z1Freq);
	}

	@Override
	public final void computeParts(double[] rSeries, double[] cSeries) {
		// The divider exists only when Vout exceeds Vref; the ratio Rfb1/Rfb2 = Vo/Vr − 1 gives
		// Vref·(Rfb1/Rfb2 + 1) = Vo, so the defaults 15 V and 2.5 V give ratio 5, Rfb2 = 10 kΩ and
		// Rfb1 = 50 kΩ.
		if (hasValidVoltages() && outputVoltage > referenceVoltage) {
			if (rSeries == null) {
				rfb2Value = rfb2Nominal = 10e3;
				rfb1Value = rfb1Nominal = 10e3 * (outputVoltage / referenceVoltage - 1);
			} else {
				RatioPoint rp;
				// With a series, the first result of findClosestValues supplies the Rfb2 base and
				// both the exact and achieved Rfb1.
				rp = (RatioPoint) findClosestValues(outputVoltage / referenceVoltage - 1, 10e3,
						rSeries).get(0);
				rfb2Value = rfb2Nominal = rp.base;
				rfb1Nominal = rp.required;
				rfb1Value = rp.actual;
			}
		}
		// In explicit mode ki is the fp0 that makes |H(f)| = (fp0/f)·sqrt(fz1² +
		// f²)/fz1·fp1/sqrt(fp1² + f²) equal gainBoost at the boost frequency.
		if (isPhaseDisabled()) {
			// Zero and pole given directly: scale the gain at the boost frequency
			solveForComponents(frequency * Math.sqrt(poleFreq1 * poleFreq1 + frequency * frequency) *
					zeroFreq1 * gainBoost /
					(poleFreq1 * Math.sqrt(zeroFreq1 * zeroFreq1 + frequency * frequency)),
					poleFreq1, zeroFreq1);
			// Rounding happens only after all three nominals are set, so here R1 does not absorb
			// the rounding error of C1.
			c1Value = ESeries.roundToSeries(c1Nominal, cSeries);
			c2Value = ESeries.roundToSeries(c2Nominal, cSeries);
			r1Value = ESeries.roundToSeries(r1Nominal, rSeries);
			return;
		}
		double wFreq;
		double k;
		wFreq = 6.283185307179586 * frequency;
		// With the default 25° boost, k = tan 57.5° ≈ 1.570, placing fz1 = f/k ≈ 3.18 kHz and fp1
		// = f·k ≈ 7.85 kHz, whose geometric mean is the 5 kHz boost frequency.
		k = Math.tan(Math.toRadians(phaseBoost * 0.5 + 45));
		// C2 sets the gain at f to gainBoost using the current rfb1Value, which the divider step
		// above may just have changed.
		c2Nominal = 1 / (wFreq * gainBoost * k * rfb1Value);
		c2Value = ESeries.roundToSeries(c2Nominal, cSeries);
		// Each later part derives from the already rounded earlier one, so C1 absorbs the rounding
		// of C2 and R1 that of C1, keeping fz1 near f/k.
		c1Nominal = c2Value * (k * k - 1);
		c1Value = ESeries.roundToSeries(c1Nominal, cSeries);
		r1Nominal = k / (wFreq * c1Value);
		r1Value = ESeries.roundToSeries(r1Nominal, rSeries);
	}

	@Override
	public final void applyParameter(String paramId, double newVal, double[] rSeries,
			double[] cSeries) throws CircuitException {
		double wCalcTimeConst;
		if (newVal <= 0) {
			throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", paramId,
					Units.formatGeneral(newVal)));
		}
		if (isPhaseDisabled()) {
			// In explicit mode wCalcTimeConst holds the current fp0, computed from the nominals
			// before the edit, so each case keeps fp0 along with poleFreq1 and zeroFreq1.
			wCalcTimeConst = 1 / (6.283185307179586 * rfb1Nominal * (c1Nominal + c2Nominal));
			switch (paramId) {
				case "Rfb1":
					rfb1Value = rfb1Nominal = newVal;
					solveForComponents(wCalcTimeConst, poleFreq1, zeroFreq1);
					r1Value = ESeries.roundToSeries(r1Nominal, rSeries);
					c1Value = ESeries.roundToSeries(c1Nominal, cSeries);
					c2Value = ESeries.roundToSeries(c2Nominal, cSeries);
					// Rfb1 is fixed by the edit, so the divider ratio is restored by moving Rfb2.
					if (hasValidVoltages() && outputVoltage > referenceVoltage) {
						rfb2Nominal = rfb1Value / (outputVoltage / referenceVoltage - 1);
						rfb2Value = ESeries.roundToSeries(rfb2Nominal, rSeries);
					}
					break;
				case "Rfb2":
					rfb2Value = rfb2Nominal = newVal;
					// Without a valid divider, editing Rfb2 changes only Rfb2.
					if (hasValidVoltages() && outputVoltage > referenceVoltage) {
						rfb1Nominal = rfb2Value * (outputVoltage / referenceVoltage - 1);
						rfb1Value = ESeries.roundToSeries(rfb1Nominal, rSeries);
						solveForComponents(wCalcTimeConst, poleFreq1, zeroFreq1);
						r1Value = ESeries.roundToSeries(r1Nominal, rSeries);
						c1Value = ESeries.roundToSeries(c1Nominal, cSeries);
						c2Value = ESeries.roundToSeries(c2Nominal, cSeries);
					}
					break;
				case "R1":
					r1Value = r1Nominal = newVal;
					// Inverts R1 = fp0·fp1·Rfb1/((fp1 − fz1)·fz1) from solveForComponents to get
					// the Rfb1 that keeps all three frequencies.
					rfb1Nominal = r1Value * (poleFreq1 - zeroFreq1) * zeroFreq1 /
							(wCalcTimeConst * poleFreq1);
					rfb1Value = ESeries.roundToSeries(rfb1Nominal, rSeries);
					if (hasValidVoltages() && outputVoltage > referenceVoltage) {
						rfb2Nominal = rfb1Value / (outputVoltage / referenceVoltage - 1);
						rfb2Value = ESeries.roundToSeries(rfb2Nominal, rSeries);
					}
					// C1 and C2 are derived from the rounded Rfb1, so they compensate for its
					// rounding.
					c1Nominal = (poleFreq1 - zeroFreq1) / (wCalcTimeConst *
							6.283185307179586 * poleFreq1 * rfb1Value);
					c2Nominal = zeroFreq1 / (wCalcTimeConst * 6.283185307179586 * poleFreq1 *
							rfb1Value);
					c1Value = ESeries.roundToSeries(c1Nominal, cSeries);
					c2Value = ESeries.roundToSeries(c2Nominal, cSeries);
					break;
				case "C1":
					c1Value = c1Nominal = newVal;
					// Inverts the C1 formula of solveForComponents to find Rfb1.
					rfb1Nominal = (poleFreq1 - zeroFreq1) /
							(wCalcTimeConst * 6.283185307179586 * poleFreq1 * c1Value);
					rfb1Value = ESeries.roundToSeries(rfb1Nominal, rSeries);
					if (hasValidVoltages() && outputVoltage > referenceVoltage) {
						rfb2Nominal = rfb1Value / (outputVoltage / referenceVoltage - 1);
						rfb2Value = ESeries.roundToSeries(rfb2Nominal, rSeries);
					}
					c2Nominal = zeroFreq1 / (wCalcTimeConst *
							6.283185307179586 * poleFreq1 * rfb1Value);
					r1Nominal = wCalcTimeConst * poleFreq1 * rfb1Value /
							((poleFreq1 - zeroFreq1) * zeroFreq1);
					r1Value = ESeries.roundToSeries(r1Nominal, rSeries);
					c2Value = ESeries.roundToSeries(c2Nominal, cSeries);
					break;
				case "C2":
					c2Value = c2Nominal = newVal;
					// Inverts the C2 formula of solveForComponents to find Rfb1.
					rfb1Nominal = zeroFreq1 / (wCalcTimeConst *
							6.283185307179586 * poleFreq1 * c2Value);
					rfb1Value = ESeries.roundToSeries(rfb1Nominal, rSeries);
					if (hasValidVoltages() && outputVoltage > referenceVoltage) {
						rfb2Nominal = rfb1Value / (outputVoltage / referenceVoltage - 1);
						rfb2Value = ESeries.roundToSeries(rfb2Nominal, rSeries);
					}
					c1Nominal = (poleFreq1 - zeroFreq1) /
							(wCalcTimeConst * 6.283185307179586 * poleFreq1 * rfb1Value);
					r1Nominal = wCalcTimeConst * poleFreq1 * rfb1Value /
							((poleFreq1 - zeroFreq1) * zeroFreq1);
					r1Value = ESeries.roundToSeries(r1Nominal, rSeries);
					c1Value = ESeries.roundToSeries(c1Nominal, cSeries);
			}
		} else {
			// In phase mode wCalcTimeConst holds the angular boost frequency 2πf, and each case
			// walks the Rfb1 → C2 → C1 → R1 chain of computeParts starting from the edited part.
			wCalcTimeConst = 6.283185307179586 * frequency;
			double wBoostTan;
			wBoostTan = Math.tan(Math.toRadians(phaseBoost * 0.5 + 45));
			switch (paramId) {
				case "Rfb1":
					rfb1Value = rfb1Nominal = newVal;
					c2Nominal = 1 / (wCalcTimeConst * gainBoost * wBoostTan * rfb1Value);
					c2Value = ESeries.roundToSeries(c2Nominal, cSeries);
					c1Nominal = c2Value * (wBoostTan * wBoostTan - 1);
					c1Value = ESeries.roundToSeries(c1Nominal, cSeries);
					r1Nominal = wBoostTan / (wCalcTimeConst * c1Value);
					r1Value = ESeries.roundToSeries(r1Nominal, rSeries);
					if (hasValidVoltages() && outputVoltage > referenceVoltage) {
						rfb2Nominal = rfb1Value / (outputVoltage / referenceVoltage - 1);
						rfb2Value = ESeries.roundToSeries(rfb2Nominal, rSeries);
					}
					break;
				case "Rfb2":
					rfb2Value = rfb2Nominal = newVal;
					if (hasValidVoltages() && outputVoltage > referenceVoltage) {
						rfb1Nominal = rfb2Value * (outputVoltage / referenceVoltage - 1);
						rfb1Value = ESeries.roundToSeries(rfb1Nominal, rSeries);
						c2Nominal = 1 / (wCalcTimeConst * gainBoost * wBoostTan * rfb1Value);
						c2Value = ESeries.roundToSeries(c2Nominal, cSeries);
						c1Nominal = c2Value * (wBoostTan * wBoostTan - 1);
						c1Value = ESeries.roundToSeries(c1Nominal, cSeries);
						r1Nominal = wBoostTan / (wCalcTimeConst * c1Value);
						r1Value = ESeries.roundToSeries(r1Nominal, rSeries);
					}
					break;
				case "R1":
					r1Value = r1Nominal = newVal;
					// Walks the chain backwards: C1 from R1 = k/(ωC1), then C2 from C1 = C2(k² −
					// 1), then Rfb1 from the gain formula.
					c1Nominal = wBoostTan / (wCalcTimeConst * r1Value);
					c1Value = ESeries.roundToSeries(c1Nominal, cSeries);
					c2Nominal = c1Value / (wBoostTan * wBoostTan - 1);
					c2Value = ESeries.roundToSeries(c2Nominal, cSeries);
					rfb1Nominal = 1 / (wCalcTimeConst * gainBoost * wBoostTan * c2Value);
					rfb1Value = ESeries.roundToSeries(rfb1Nominal, rSeries);
					if (hasValidVoltages() && outputVoltage > referenceVoltage) {
						rfb2Nominal = rfb1Value / (outputVoltage / referenceVoltage - 1);
						rfb2Value = ESeries.roundToSeries(rfb2Nominal, rSeries);
					}
					break;
				case "C1":
					c1Value = c1Nominal = newVal;
					r1Nominal = wBoostTan / (wCalcTimeConst * c1Value);
					r1Value = ESeries.roundToSeries(r1Nominal, rSeries);
					c2Nominal = c1Value / (wBoostTan * wBoostTan - 1);
					c2Value = ESeries.roundToSeries(c2Nominal, cSeries);
					rfb1Nominal = 1 / (wCalcTimeConst * gainBoost * wBoostTan * c2Value);
					rfb1Value = ESeries.roundToSeries(rfb1Nominal, rSeries);
					if (hasValidVoltages() && outputVoltage > referenceVoltage) {
						rfb2Nominal = rfb1Value / (outputVoltage / referenceVoltage - 1);
						rfb2Value = ESeries.roundToSeries(rfb2Nominal, rSeries);
					}
					break;
				case "C2":
					c2Value = c2Nominal = newVal;
					rfb1Nominal = 1 / (wCalcTimeConst * gainBoost * wBoostTan * c2Value);
					rfb1Value = ESeries.roundToSeries(rfb1Nominal, rSeries);
					c1Nominal = c2Value * (wBoostTan * wBoostTan - 1);
					c1Value = ESeries.roundToSeries(c1Nominal, cSeries);
					r1Nominal = wBoostTan / (wCalcTimeConst * c1Value);
					r1Value = ESeries.roundToSeries(r1Nominal, rSeries);
					if (hasValidVoltages() && outputVoltage > referenceVoltage) {
						rfb2Nominal = rfb1Value / (outputVoltage / referenceVoltage - 1);
						rfb2Value = ESeries.roundToSeries(rfb2Nominal, rSeries);
					}
			}
		}
	}

	@Override
	public final void setParameter(String paramId, double newVal) throws CircuitException {
		if (newVal <= 0) {
			throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", paramId,
					Units.formatGeneral(newVal)));
		}
		switch (paramId) {
			case "Rfb1":
				rfb1Value = rfb1Nominal = newVal;
				break;
			case "Rfb2":
				rfb2Value = rfb2Nominal = newVal;
				break;
			case "R1":
				r1Value = r1Nominal = newVal;
				break;
			case "C1":
				c1Value = c1Nominal = newVal;
				break;
			case "C2":
				c2Value = c2Nominal = newVal;
				break;
			case "fp0":
				// Keeps fp1 and fz1 and rescales the parts so fp0 becomes newVal.
				solveForComponents(newVal, computePole1Hz(), computeZero1Hz());
				break;
			case "fp1": {
				double newSlope;
				// A pole at or below the zero would make p1 − z1 non-positive in
				// solveForComponents, so it is rejected.
				if (newVal <= (newSlope = computeZero1Hz())) {
					throw new CircuitException(TheApp.translateFormat("SchExMustGreaterThan2", "fz1",
							Units.formatFrequency(newSlope)));
				}
				solveForComponents(computePole0Hz(), newVal, newSlope);
				break;
			}
			case "fz1": {
				double p1Hz;
				if (newVal >= (p1Hz = computePole1Hz())) {
					throw new CircuitException(TheApp.translateFormat("SchExMustLessThan2", "fp1",
							Units.formatFrequency(p1Hz)));
				}
				solveForComponents(computePole0Hz(), p1Hz, newVal);
			}
		}
	}

	@Override
	public final ArrayList getValueLabels() {
		ArrayList arrayList;
		arrayList = new ArrayList();
		double fz1Prop;
		double fp1Diff;
		fz1Prop = computeZero1Hz();
		fp1Diff = computePole1Hz();
		arrayList.add(new Parameter(this, "zf1", -51, Units.formatFrequency(fz1Prop)));
		arrayList.add(new Parameter(this, "pf1", -51, Units.formatFrequency(fp1Diff)));
		double freqComposite;
		// A single zero-pole pair gives its largest phase lead at the geometric mean of the two;
		// for the k-factor design this equals the boost frequency.
		freqComposite = Math.sqrt(fz1Prop * fp1Diff);
		arrayList.add(new Parameter(this, "cf", -51, TheApp.translateFormat("CtrCompSchFboost1",
				Units.formatFrequency(freqComposite))));
		arrayList.add(new Parameter(this, "pf0", -51, Units.formatFrequency(computePole0Hz())));
		Complex cVal;
		double magnitudeVal;
		cVal = solve(new double[] {freqComposite}, new Complex[1])[0];
		magnitudeVal = cVal.magnitude();
		arrayList.add(new Parameter(this, "A", -51, TheApp.translateFormat("CtrCompSchA2",
				Units.formatGeneral(magnitudeVal), Units.formatGeneral(Units.toDecibels(magnitudeVal)))));
		double phaseAngle;
		// The minus sign and the 1/s term add +90° together, so subtracting 90 leaves the zero's
		// lead over the pole: a phase of 115° reads as a 25° boost.
		phaseAngle = cVal.phase() - 90;
		arrayList.add(new Parameter(this, "P", -51, TheApp.translateFormat("CtrCompSchPhase1",
				Units.formatAngle(phaseAngle))));
		return arrayList;
	}

	@Override
	public final ArrayList getParameters() {
		ArrayList arrayList = new ArrayList();
		arrayList.add(new Parameter(this, "Rfb1", 1, rfb1Nominal, rfb1Value));
		if (rfb2Value > 0) {
			arrayList.add(new Parameter(this, "Rfb2", 1, rfb2Nominal, rfb2Value));
		}
		arrayList.add(new Parameter(this, "R1", 1, r1Nominal, r1Value));
		arrayList.add(new Parameter(this, "C1", 4, c1Nominal, c1Value));
		arrayList.add(new Parameter(this, "C2", 4, c2Nominal, c2Value));
		arrayList.add(new Parameter(this, "U1", 49, TheApp.translate("LblOA")).addExtra(
				TheApp.translate("ICMinGBW"), Units.formatFrequency(computeMinGbw())));
		if (hasValidVoltages()) {
			arrayList.add(new Parameter(this, "Vref", -51, Units.formatVoltage(referenceVoltage)));
			// Vout is recomputed from the rounded divider, so it reports what the chosen parts
			// produce: 2.5 V with 50 kΩ over 10 kΩ gives 15 V.
			if (outputVoltage > referenceVoltage)
				arrayList.add(new Parameter(this, "Vout", -51, Units.formatVoltage(
						referenceVoltage * (rfb1Value / rfb2Value + 1))));
		} else {
			arrayList.add(new Parameter(this, "Vref", -51, "Vref"));
		}
		return arrayList;
	}

	@Override
	public final ArrayList getPlotShapes() {
		ArrayList arrayList = new ArrayList();
		arrayList.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR,
				new float[] {450, 450, 900}, new float[] {325, 150, 150}).setArrows(2, 2));
		arrayList.add(new Polyline(SchematicShape.ACCENT, new float[] {450, 500, 600, 750, 850},
				new float[] {300, 300, 250, 250, 200}));
		arrayList.add(new Polyline(SchematicShape.ACCENT,
				new float[] {450, 475, 525, 575, 625, 725, 775, 850},
				new float[] {225, 225, 175, 175, 225, 225, 175, 175}));
		arrayList.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[] {600, 800},
				new float[] {250, 150}));
		arrayList.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[] {600, 600},
				new float[] {150, 250}));
		arrayList.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[] {750, 750},
				new float[] {150, 250}));
		arrayList.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[] {650, 700},
				new float[] {175, 175}));
		// Two vertical arrows at x = 675, midway between the fz1 and fp1 guides, sit below the A
		// and P labels.
		arrayList.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f,
				new float[] {675, 675}, new float[] {150, 250}).setArrows(2, 2));
		arrayList.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f,
				new float[] {675, 675}, new float[] {175, 225}).setArrows(2, 2));
		arrayList.add(new CompositeElement(600, 155, "fz1", ">fz1", 2));
		arrayList.add(new CompositeElement(750, 155, "fp1", ">fp1", 2));
		arrayList.add(new CompositeElement(800, 155, "fp0", ">fp0", 2));
		arrayList.add(new TextElement("pf0", 800, 185));
		arrayList.add(new TextElement("cf", 625, 260, (byte) 0));
		arrayList.add(new TextElement("zf1", 600, 125));
		arrayList.add(new TextElement("pf1", 750, 125));
		arrayList.add(new TextElement("A", 675, 100));
		arrayList.add(new TextElement("P", 675, 75));
		arrayList.add(new TextElement(600, 300, "C1 >> C2"));
		return arrayList;
	}

	@Override
	public final ArrayList getSchematicShapes() {
		ArrayList arrayList;
		arrayList = new ArrayList();
		arrayList.add(new CompositeElement(200, 150, SchematicShape.OP_AMP, "U1", 40, -10,
				"OpAmp", 40, -100));
		arrayList.add(new CompositeElement(50, 275, SchematicShape.RESISTOR_ALT, "Rfb1",
				20, -20, 20, -40));
		arrayList.add(new CompositeElement(50, 175, SchematicShape.RESISTOR_ALT, "Rfb2",
				20, -20, 20, -40));
		arrayList.add(new CompositeElement(275, 200, SchematicShape.RESISTOR, "R1",
				0, 20, 0, -35));
		arrayList.add(new CompositeElement(200, 200, SchematicShape.CAPACITOR, "C1", 0, 30, -10,
				-40));
		arrayList.add(new CompositeElement(250, 250, SchematicShape.CAPACITOR, "C2", -25, 10, 25, 10));
		arrayList.add(new CompositeElement(50, 300, SchematicShape.SUPPLY,
				SchematicShape.SUPPLY_COLOR, "Vout", 10, 0));
		arrayList.add(new CompositeElement(50, 100, SchematicShape.EARTH));
		arrayList.add(new Polyline(new float[] {100, 150}, new float[] {75, 75}));
		arrayList.add(new Polyline(new float[] {50, 175}, new float[] {200, 200}));
		arrayList.add(new Polyline(new float[] {150, 150, 225}, new float[] {125, 250, 250}));
		arrayList.add(new Polyline(new float[] {300, 350, 350, 425},
				new float[] {250, 250, 100, 100}));
		arrayList.add(new Dot(50, 200));
		arrayList.add(new Dot(150, 200));
		arrayList.add(new Dot(350, 200));
		arrayList.add(new Dot(350, 100));
		arrayList.add(new TextElement("Vref", 100, 85, (byte) 0));
		arrayList.add(new TextElement(375, 110, "Verr"));
		return arrayList;
	}
}
