/*
 * Sizes and describes a type II compensator. An op-amp integrator with a zero (Rfb1, R1, C1)
 * drives an optocoupler of given CTR through Rd, and the coupler's output forms a pole with Rp and
 * Cp. calculate reads and checks the form inputs, and it must run before computeParts, which uses
 * the fields it sets. computeParts then sizes the parts in one of two ways: from a phase boost,
 * placing the zero and pole around the boost frequency, or from explicit zero and pole
 * frequencies. applyParameter re-derives the other parts when one is edited, while setParameter
 * stores a value as given. solve evaluates the transfer function that the GBW estimate and the
 * plot labels are built on.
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
import java.util.Map;

final class OptoPullDownNoFastLaneTypeIICompensation extends Schematic {
	/**
	 * Inputs copied from the form by calculate; freqZero1 and freqPole1 drive the design only when
	 * phaseBoost is not positive.
	 */
	private double vOut, vRef, ctr, freqZero1, freqPole1, freqBoost, gainBoost, phaseBoost;
	/**
	 * Each part has a Design value (exact, as computed) and a Value (rounded to the chosen series,
	 * and used by every later formula); -1 marks a part not yet sized.
	 */
	private double c1Design, c1Value, cpDesign, cpValue;
	private double rfb1Design, rfb1Value, rpDesign, rpValue;
	private double rfb2Design, rfb2Value, r1Design, r1Value;
	private double rdDesign, rdValue;

	OptoPullDownNoFastLaneTypeIICompensation() {
		super(CompensationType.CompensationOpAmpOptoPullDownNoFastLaneTypeII);
		vOut = 0.0;
		vRef = 0.0;
		ctr = 0.3;
		freqBoost = 0.0;
		gainBoost = 0.0;
		phaseBoost = 0.0;
		freqZero1 = 0.0;
		freqPole1 = 0.0;
		c1Design = -1.0;
		c1Value = -1.0;
		cpDesign = -1.0;
		cpValue = -1.0;
		// Rfb1 and Rp start with fixed values because the sizing formulas take them as given:
		// computeParts never derives Rp, and Rfb1 keeps 10k when Vout is not above Vref.
		rfb1Design = 10000.0;
		rfb1Value = 10000.0;
		rpDesign = 20000.0;
		rpValue = 20000.0;
		rfb2Design = -1.0;
		rfb2Value = -1.0;
		r1Design = -1.0;
		r1Value = -1.0;
		rdDesign = -1.0;
		rdValue = -1.0;

		// Gain and GainDb hold the same quantity: 3.162 is 10 dB, since 10^(10/20) ≈ 3.162.
		// getExtraData keeps the two in step, and calculate reads only GainDb.
		final ValueMap map = getState();
		map.put("Vo", new PropertyItem("CtrInVout", "15", 0.1, 2000.0));
		map.put("Vr", new PropertyItem("CtrInVref", "2.5", 0.001, 2000.0));
		map.put("C", new PropertyItem("CtrInCTR", Units.formatGeneral(ctr), 0.01, 100.0));
		map.put("F", new PropertyItem("CtrInFreqBoost", "5000", 1.0, 1000000.0));
		map.put("GainDb", new PropertyItem("CtrInGainBoostDb", "10", -60.0, 120.0));
		map.put("Gain", new PropertyItem("CtrInGainBoost", "3.162", 1.0E-3, 1000000.0));
		map.put("P", new PropertyItem("CtrInPhaseBoost", "25", 1.0, 89.0));
		map.put("Z1", new PropertyItem("CtrInFreqZero1", TheApp.translate("WzdInAuto"), 0.1, 1000000.0));
		map.put("P1", new PropertyItem("CtrInFreqPole1", TheApp.translate("WzdInAuto"), 1.0, 5000000.0));
	}

	/**
	 * Returns the other form fields to rewrite when one field changes, or null when nothing
	 * depends on it. Gain and GainDb mirror each other, and the phase boost excludes the explicit
	 * zero and pole pair, so setting either side resets the other side to the Auto text.
	 */
	@Override
	public final Map getExtraData(final Object object, final Object object2) {
		if (object.equals("Gain")) {
			final HashMap<String, String> hashMap = new HashMap<String, String>(1);
			try {
				final double parseValue = Units.parseValue(object2.toString());
				// A gain of zero or below has no decibel value, so GainDb is blanked, just as it
				// is for unparsable text.
				if (parseValue > 0.0) {
					hashMap.put("GainDb", Units.formatGeneral(Units.toDecibels(parseValue)));
					return hashMap;
				}
			} catch (NumberFormatException ex) {}
			hashMap.put("GainDb", "");
			return hashMap;
		}
		if (object.equals("GainDb")) {
			final HashMap<String, String> hashMap2 = new HashMap<String, String>(1);
			try {
				final double parseValue2 = Units.parseValue(object2.toString());
				hashMap2.put("Gain", Units.formatGeneral(Units.fromDecibels(parseValue2)));
				return hashMap2;
			} catch (NumberFormatException ex2) {
				hashMap2.put("Gain", "");
				return hashMap2;
			}
		}
		if (object.equals("P")) {
			final HashMap<String, String> hashMap3 = new HashMap<String, String>(2);
			hashMap3.put("Z1", TheApp.translate("WzdInAuto"));
			hashMap3.put("P1", TheApp.translate("WzdInAuto"));
			return hashMap3;
		}
		if (object.equals("Z1") || object.equals("P1")) {
			final HashMap<String, String> hashMap4 = new HashMap<String, String>(1);
			hashMap4.put("P", TheApp.translate("WzdInAuto"));
			return hashMap4;
		}
		return null;
	}

	// Without a phase boost the design is driven by the explicit zero and pole frequencies.
	private boolean isPhaseUnset() {
		// Zero counts as unset, so a phase boost of exactly 0 also selects the frequency-driven
		// design.
		return phaseBoost <= 0.0;
	}

	private boolean hasValidVoltages() {
		// Both voltages must be positive before the divider ratio Vo/Vr - 1 is used; callers also
		// check Vo > Vr so that the ratio stays positive.
		return vRef > 0.0 && vOut > 0.0;
	}

	private double computeFp0() {
		// Frequency at which ctr·Rp/(Rd·ω·Rfb1·C1) from solve falls to 1. Example: ctr 0.3, Rp
		// 20k, Rd 2k, Rfb1 50k and C1 10 nF give 6000/(2π·1) ≈ 955 Hz.
		return ctr * rpValue / (6.283185307179586 * c1Value * rfb1Value * rdValue);
	}

	private double computeFp1() {
		// Pole of Rp with Cp; 20k with 1 nF gives about 7.96 kHz.
		return 1.0 / (6.283185307179586 * rpValue * cpValue);
	}

	private double computeFz1() {
		// Zero of R1 with C1; the design needs it below computeFp1.
		return 1.0 / (6.283185307179586 * r1Value * c1Value);
	}

	private double computeOpAmpGbw() {
		final double fp1 = this.computeFp1();
		// Minimum op-amp gain-bandwidth, taken as 100 times |H(fp1)|·fp1; a one-element scratch
		// array holds the single evaluation.
		return this.solve(new double[] { fp1 }, new Complex[1])[0].magnitude() * fp1 * 100.0;
	}

	@Override
	public final String[] getPoleNames() {
		return new String[] { "Fp0", "Fp1" };
	}

	@Override
	public final double[] getPoleFrequencies() {
		return new double[] { this.computeFp0(), this.computeFp1() };
	}

	@Override
	public final String[] getZeroNames() {
		return new String[] { "Fz1" };
	}

	@Override
	public final double[] getZeroFrequencies() {
		return new double[] { this.computeFz1() };
	}

	// Transfer function: -(CTR*Rp/Rd) * (1 + s*R1*C1) / (s*Rfb1*C1 * (1 + s*Rp*Cp))
	@Override
	public final Complex[] solve(final double[] array, final Complex[] array2) {
		// Gain factor -ctr·Rp/Rd, including the sign; in computeParts Rd is chosen so that its
		// magnitude equals the boost gain.
		final double n = -(ctr * rpValue / rdValue);
		final double v = c1Value * r1Value;
		final double v2 = rfb1Value * c1Value;
		final double v3 = rpValue * cpValue;
		// Frequencies are in hertz and converted to ω. array2 is filled in place and returned, so
		// it must be at least as long as array.
		for (int i = 0, length = array.length; i < length; ++i) {
			final double n2 = 6.283185307179586 * array[i];
			// Numerator n·(1 + jωR1C1) over the integrator jωRfb1C1 times the pole term (1 +
			// jωRpCp).
			array2[i] = Complex.divide(new Complex(n, n * n2 * v), Complex.multiply(new Complex(0.0, n2 * v2), new Complex(1.0, n2 * v3)));
		}
		return array2;
	}

	@Override
	public final Parameter getParameter(final String s, final boolean edit) {
		// Each case confirms the name with equals, since different strings can share a hash code;
		// names not listed return null.
		switch (s.hashCode()) {
			case 2126: {
				if (s.equals("C1")) {
					// Kind 4 is used here for capacitors, 1 for resistors, and -20 for the
					// computed frequencies below.
					return new Parameter(this, s, 4, c1Design, c1Value);
				}
				break;
			}
			case 2189: {
				if (s.equals("Cp")) {
					return new Parameter(this, s, 4, cpDesign, cpValue);
				}
				break;
			}
			case 2591: {
				if (s.equals("R1")) {
					return new Parameter(this, s, 1, r1Design, r1Value);
				}
				break;
			}
			case 2642: {
				if (s.equals("Rd")) {
					return new Parameter(this, s, 1, rdDesign, rdValue);
				}
				break;
			}
			case 2654: {
				if (s.equals("Rp")) {
					return new Parameter(this, s, 1, rpDesign, rpValue);
				}
				break;
			}
			case 2543971: {
				if (s.equals("Rfb1")) {
					return new Parameter(this, s, 1, rfb1Design, rfb1Value);
				}
				break;
			}
			case 2543972: {
				if (s.equals("Rfb2")) {
					return new Parameter(this, s, 1, rfb2Design, rfb2Value);
				}
				break;
			}
			case 2685: {
				if (s.equals("U2")) {
					// The CTR is offered only for editing; otherwise no parameter is returned for
					// U2.
					return edit ? new Parameter(this, s, -37, ctr, ctr) : null;
				}
				break;
			}
			case 101542: {
				if (s.equals("fp0")) {
					final double fp0 = this.computeFp0();
					return new Parameter(this, s, -20, fp0, fp0);
				}
				break;
			}
			case 101543: {
				if (s.equals("fp1")) {
					final double fp2 = this.computeFp1();
					return new Parameter(this, s, -20, fp2, fp2);
				}
				break;
			}
			case 101853: {
				if (s.equals("fz1")) {
					final double fz1 = this.computeFz1();
					return new Parameter(this, s, -20, fz1, fz1);
				}
				break;
			}
		}
		return null;
	}

	@Override
	public final void calculate(final ValueMap valueMap) throws CircuitException {
		vOut = valueMap.getRangedDouble("Vo");
		vRef = valueMap.getRangedDouble("Vr");
		ctr = valueMap.getDouble("C");
		freqBoost = valueMap.getDouble("F");
		// The boost gain is taken from GainDb, not from the Gain field.
		gainBoost = Units.fromDecibels(valueMap.getDouble("GainDb"));
		phaseBoost = valueMap.getRangedDouble("P");
		freqZero1 = valueMap.getRangedDouble("Z1");
		freqPole1 = valueMap.getRangedDouble("P1");
		// At least one way to place the zero and pole must be given: a positive phase boost, or
		// else both frequencies positive.
		if (phaseBoost <= 0.0 && (freqZero1 <= 0.0 || freqPole1 <= 0.0)) {
			throw new CircuitException(TheApp.translate("CtrExNoPhaseNoFr"));
		}
		// The frequency-driven design needs the zero below the pole; for example, Z1 at 2 kHz with
		// P1 at 1 kHz is rejected.
		if (this.isPhaseUnset() && freqZero1 >= freqPole1) {
			throw new CircuitException(TheApp.translateFormat("SchExMustLessThan3", new Object[] { TheApp.translate("CtrCompFz1"), TheApp.translate("CtrCompFp1"), Units.formatFrequency(freqPole1) }));
		}
	}

	@Override
	public final void updateValues(final double[] array, final double[] array2) {
		// Re-rounds every part from its design value when the series changes, with resistors taken
		// from array and capacitors from array2. Design values stay untouched.
		rfb1Value = ESeries.roundToSeries(rfb1Design, array);
		rfb2Value = ESeries.roundToSeries(rfb2Design, array);
		r1Value = ESeries.roundToSeries(r1Design, array);
		rdValue = ESeries.roundToSeries(rdDesign, array);
		rpValue = ESeries.roundToSeries(rpDesign, array);
		c1Value = ESeries.roundToSeries(c1Design, array2);
		cpValue = ESeries.roundToSeries(cpDesign, array2);
	}

	// Sets C1, Cp and R1 from the wanted fp0, fp1 and fz1.
	private void designFromFrequencies(final double n, final double n2, final double n3) {
		// Inverts the three frequency formulas while Rfb1, Rp, Rd and CTR are held at their
		// current values. The results are left unrounded, so each caller rounds R1, C1 and Cp
		// afterwards.
		final double n4 = rdValue / (ctr * rpValue);
		c1Value = (c1Design = 1.0 / (n * 6.283185307179586 * rfb1Value * n4));
		cpValue = (cpDesign = 1.0 / (n2 * 6.283185307179586 * rpValue));
		// R1 comes from fz1 = 1/(2πR1C1) with C1 from the line above substituted in, giving
		// Rd·fp0·Rfb1/(ctr·Rp·fz1).
		r1Value = (r1Design = n4 * (n * rfb1Value) / n3);
	}

	@Override
	public final void computeParts(final double[] array, final double[] array2) {
		if (this.hasValidVoltages() && vOut > vRef) {
			if (array == null) {
				rfb2Value = (rfb2Design = 10000.0);
				// Without a series, Rfb2 is fixed at 10k and Rfb1 sets the ratio: Vo 15 V and Vr
				// 2.5 V give 10k·(6 - 1) = 50k.
				rfb1Value = (rfb1Design = 10000.0 * (vOut / vRef - 1.0));
			} else {
				// With a series, the first RatioPoint from findClosestValues supplies Rfb2 as its
				// base, plus Rfb1's required and actual values.
				final RatioPoint ratioPoint = (RatioPoint) findClosestValues(vOut / vRef - 1.0, 10000.0, array).get(0);
				rfb2Value = (rfb2Design = ratioPoint.base);
				rfb1Design = ratioPoint.required;
				rfb1Value = ratioPoint.actual;
			}
		}
		if (this.isPhaseUnset()) {
			// Makes |n| in solve equal the boost gain: ctr 0.3, Rp 20k and gain 3.162 give about
			// 1897 Ω.
			rdDesign = ctr * rpValue / gainBoost;
			// Rd is rounded before the frequency design so that the formulas below already use the
			// rounded Rd.
			rdValue = ESeries.roundToSeries(rdDesign, array);
			// The fp0 passed here makes |H| at the boost frequency equal the boost gain. |H(f)| =
			// (fp0/f)·(√(fz1²+f²)/fz1)·(fp1/√(fp1²+f²)), solved for fp0. Example: fb 5 kHz, gain
			// 3.162, fz1 1 kHz and fp1 20 kHz give about 3.2 kHz.
			this.designFromFrequencies(freqBoost * Math.sqrt(freqPole1 * freqPole1 + freqBoost * freqBoost) * freqZero1 * gainBoost / (freqPole1 * Math.sqrt(freqZero1 * freqZero1 + freqBoost * freqBoost)), freqPole1, freqZero1);
			r1Value = ESeries.roundToSeries(r1Design, array);
			c1Value = ESeries.roundToSeries(c1Design, array2);
			cpValue = ESeries.roundToSeries(cpDesign, array2);
		} else {
			// The zero and pole are placed symmetrically around the boost frequency by k = tan(P/2
			// + 45°), so fz1 = fb/k and fp1 = fb·k. P = 25° gives k ≈ 1.57, and fb = 5 kHz then
			// gives about 3.19 kHz and 7.85 kHz.
			final double n = 6.283185307179586 * freqBoost;
			final double tan = Math.tan(Math.toRadians(phaseBoost * 0.5 + 45.0));
			rdDesign = ctr * rpValue / gainBoost;
			rdValue = ESeries.roundToSeries(rdDesign, array);
			// R1 sets the mid-band gain ctr·Rp·R1/(Rd·Rfb1) to the boost gain using the rounded
			// Rd, so R1 lands near Rfb1 when Rd rounds little.
			r1Design = rfb1Value * gainBoost * rdValue / (rpValue * ctr);
			r1Value = ESeries.roundToSeries(r1Design, array);
			// Each step uses the previous rounded value, so rounding in R1 is absorbed by C1 and
			// the zero stays near fb/k.
			c1Design = tan / (n * r1Value);
			c1Value = ESeries.roundToSeries(c1Design, array2);
			cpDesign = 1.0 / (n * tan * rpValue);
			cpValue = ESeries.roundToSeries(cpDesign, array2);
		}
	}

	@Override
	public final void applyParameter(final String s, final double n, final double[] array, final double[] array2) throws CircuitException {
		// Re-sizes the other parts after one is edited, so that the design targets still hold.
		// Non-positive values are rejected before any state changes.
		if (n <= 0.0) {
			throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", new Object[] { s, Units.formatGeneral(n) }));
		}
		if (this.isPhaseUnset()) {
			// n2 is the target fp0 from the same gain formula as computeParts; n3 is Rd/(ctr·Rp),
			// taken from the values as they were before this edit.
			final double n2 = freqBoost * Math.sqrt(freqPole1 * freqPole1 + freqBoost * freqBoost) * freqZero1 * gainBoost / (freqPole1 * Math.sqrt(freqZero1 * freqZero1 + freqBoost * freqBoost));
			final double n3 = rdValue / (ctr * rpValue);
			switch (s.hashCode()) {
				case 2126: {
					if (s.equals("C1")) {
						final double c1Design = n;
						this.c1Design = c1Design;
						c1Value = c1Design;
						// A new C1 is met by resizing Rfb1 to keep fp0, then R1 to keep fz1, then
						// Rfb2 to keep the output voltage ratio.
						this.rfb1Design = 1.0 / (n2 * 6.283185307179586 * c1Value * n3);
						rfb1Value = ESeries.roundToSeries(rfb1Design, array);
						r1Design = n3 * (n2 * rfb1Value) / freqZero1;
						r1Value = ESeries.roundToSeries(r1Design, array);
						if (this.hasValidVoltages() && vOut > vRef) {
							// Rfb2 = Rfb1/(Vo/Vr - 1) keeps Vout; 50k with Vo/Vr = 6 gives 10k.
							rfb2Design = rfb1Value / (vOut / vRef - 1.0);
							rfb2Value = ESeries.roundToSeries(rfb2Design, array);
							break;
						}
						break;
					}
					break;
				}
				case 2189: {
					if (s.equals("Cp")) {
						final double cpDesign = n;
						this.cpDesign = cpDesign;
						cpValue = cpDesign;
						// Rp is resized to keep fp1, and Rd scales with it, so Rd/(ctr·Rp), and
						// with it fp0 and the gain, stay as they were.
						rpDesign = 1.0 / (6.283185307179586 * freqPole1 * cpValue);
						rpValue = ESeries.roundToSeries(rpDesign, array);
						rdDesign = n3 * ctr * rpValue;
						rdValue = ESeries.roundToSeries(rdDesign, array);
						break;
					}
					break;
				}
				case 2591: {
					if (s.equals("R1")) {
						final double r1Design = n;
						this.r1Design = r1Design;
						r1Value = r1Design;
						// Inverse of the R1 formula: Rfb1 = R1·fz1/(n3·fp0). C1 then follows from
						// fp0.
						rfb1Design = r1Value * freqZero1 / (n3 * n2);
						rfb1Value = ESeries.roundToSeries(rfb1Design, array);
						c1Design = 1.0 / (n2 * 6.283185307179586 * rfb1Value * n3);
						c1Value = ESeries.roundToSeries(c1Design, array2);
						if (this.hasValidVoltages() && vOut > vRef) {
							rfb2Design = rfb1Value / (vOut / vRef - 1.0);
							rfb2Value = ESeries.roundToSeries(rfb2Design, array);
							break;
						}
						break;
					}
					break;
				}
				case 2642: {
					if (s.equals("Rd")) {
						final double rdDesign = n;
						this.rdDesign = rdDesign;
						rdValue = rdDesign;
						// designFromFrequencies computes its own ratio from the new Rd rather than
						// from n3.
						this.designFromFrequencies(n2, freqPole1, freqZero1);
						r1Value = ESeries.roundToSeries(r1Design, array);
						c1Value = ESeries.roundToSeries(c1Design, array2);
						cpValue = ESeries.roundToSeries(cpDesign, array2);
						break;
					}
					break;
				}
				case 2654: {
					if (s.equals("Rp")) {
						final double rpDesign = n;
						this.rpDesign = rpDesign;
						rpValue = rpDesign;
						this.designFromFrequencies(n2, freqPole1, freqZero1);
						r1Value = ESeries.roundToSeries(r1Design, array);
						c1Value = ESeries.roundToSeries(c1Design, array2);
						cpValue = ESeries.roundToSeries(cpDesign, array2);
						break;
					}
					break;
				}
				case 2543971: {
					if (s.equals("Rfb1")) {
						final double rfb1Design = n;
						this.rfb1Design = rfb1Design;
						rfb1Value = rfb1Design;
						c1Design = 1.0 / (n2 * 6.283185307179586 * rfb1Value * n3);
						r1Design = n3 * (n2 * rfb1Value) / freqZero1;
						c1Value = ESeries.roundToSeries(c1Design, array2);
						r1Value = ESeries.roundToSeries(r1Design, array);
						if (this.hasValidVoltages() && vOut > vRef) {
							rfb2Design = rfb1Value / (vOut / vRef - 1.0);
							rfb2Value = ESeries.roundToSeries(rfb2Design, array);
							break;
						}
						break;
					}
					break;
				}
				case 2543972: {
					if (s.equals("Rfb2")) {
						final double rfb2Design = n;
						this.rfb2Design = rfb2Design;
						rfb2Value = rfb2Design;
						// Without a valid divider, only Rfb2 itself changes.
						if (this.hasValidVoltages() && vOut > vRef) {
							rfb1Design = (vOut / vRef - 1.0) * rfb2Value;
							rfb1Value = ESeries.roundToSeries(rfb1Design, array);
							c1Design = 1.0 / (n2 * 6.283185307179586 * rfb1Value * n3);
							r1Design = n3 * (n2 * rfb1Value) / freqZero1;
							c1Value = ESeries.roundToSeries(c1Design, array2);
							r1Value = ESeries.roundToSeries(r1Design, array);
							break;
						}
						break;
					}
					break;
				}
			}
		} else {
			// Same k as in computeParts; each edit below keeps fz1 = fb/k, fp1 = fb·k and the
			// mid-band gain.
			final double n4 = 6.283185307179586 * freqBoost;
			final double tan = Math.tan(Math.toRadians(phaseBoost * 0.5 + 45.0));
			switch (s.hashCode()) {
				case 2126: {
					if (s.equals("C1")) {
						final double c1Design2 = n;
						c1Design = c1Design2;
						c1Value = c1Design2;
						// R1 keeps fz1 = fb/k for the new C1, and Rfb1 then restores the mid-band
						// gain.
						r1Design = tan / (n4 * c1Value);
						r1Value = ESeries.roundToSeries(r1Design, array);
						rfb1Design = r1Value * rpValue * ctr / (gainBoost * rdValue);
						rfb1Value = ESeries.roundToSeries(rfb1Design, array);
						if (this.hasValidVoltages() && vOut > vRef) {
							rfb2Design = rfb1Value / (vOut / vRef - 1.0);
							rfb2Value = ESeries.roundToSeries(rfb2Design, array);
							break;
						}
						break;
					}
					break;
				}
				case 2189: {
					if (s.equals("Cp")) {
						final double cpDesign2 = n;
						cpDesign = cpDesign2;
						cpValue = cpDesign2;
						// Rp keeps fp1 = fb·k for the new Cp. Rd is left as it is, so R1 and C1
						// are re-derived for the new Rp.
						rpDesign = 1.0 / (n4 * tan * cpValue);
						rpValue = ESeries.roundToSeries(rpDesign, array);
						r1Design = rfb1Value * gainBoost * rdValue / (rpValue * ctr);
						r1Value = ESeries.roundToSeries(r1Design, array);
						c1Design = tan / (n4 * r1Value);
						c1Value = ESeries.roundToSeries(c1Design, array2);
						break;
					}
					break;
				}
				case 2591: {
					if (s.equals("R1")) {
						final double r1Design2 = n;
						r1Design = r1Design2;
						r1Value = r1Design2;
						c1Design = tan / (n4 * r1Value);
						c1Value = ESeries.roundToSeries(c1Design, array2);
						rfb1Design = r1Value * rpValue * ctr / (gainBoost * rdValue);
						rfb1Value = ESeries.roundToSeries(rfb1Design, array);
						if (this.hasValidVoltages() && vOut > vRef) {
							rfb2Design = rfb1Value / (vOut / vRef - 1.0);
							rfb2Value = ESeries.roundToSeries(rfb2Design, array);
							break;
						}
						break;
					}
					break;
				}
				case 2642: {
					if (s.equals("Rd")) {
						final double rdDesign2 = n;
						rdDesign = rdDesign2;
						rdValue = rdDesign2;
						// A new Rd changes the gain factor, so R1 absorbs the change and C1
						// follows to hold the zero.
						r1Design = rfb1Value * gainBoost * rdValue / (rpValue * ctr);
						r1Value = ESeries.roundToSeries(r1Design, array);
						c1Design = tan / (n4 * r1Value);
						c1Value = ESeries.roundToSeries(c1Design, array2);
						break;
					}
					break;
				}
				case 2654: {
					if (s.equals("Rp")) {
						final double rpDesign2 = n;
						rpDesign = rpDesign2;
						rpValue = rpDesign2;
						cpDesign = 1.0 / (n4 * tan * rpValue);
						cpValue = ESeries.roundToSeries(cpDesign, array2);
						r1Design = rfb1Value * gainBoost * rdValue / (rpValue * ctr);
						r1Value = ESeries.roundToSeries(r1Design, array);
						c1Design = tan / (n4 * r1Value);
						c1Value = ESeries.roundToSeries(c1Design, array2);
						break;
					}
					break;
				}
				case 2543971: {
					if (s.equals("Rfb1")) {
						final double rfb1Design2 = n;
						rfb1Design = rfb1Design2;
						rfb1Value = rfb1Design2;
						r1Design = rfb1Value * gainBoost * rdValue / (rpValue * ctr);
						r1Value = ESeries.roundToSeries(r1Design, array);
						c1Design = tan / (n4 * r1Value);
						c1Value = ESeries.roundToSeries(c1Design, array2);
						if (this.hasValidVoltages() && vOut > vRef) {
							rfb2Design = rfb1Value / (vOut / vRef - 1.0);
							rfb2Value = ESeries.roundToSeries(rfb2Design, array);
							break;
						}
						break;
					}
					break;
				}
				case 2543972: {
					if (s.equals("Rfb2")) {
						final double rfb2Design2 = n;
						rfb2Design = rfb2Design2;
						rfb2Value = rfb2Design2;
						if (this.hasValidVoltages() && vOut > vRef) {
							rfb1Design = (vOut / vRef - 1.0) * rfb2Value;
							rfb1Value = ESeries.roundToSeries(rfb1Design, array);
							r1Design = rfb1Value * gainBoost * rdValue / (rpValue * ctr);
							r1Value = ESeries.roundToSeries(r1Design, array);
							c1Design = tan / (n4 * r1Value);
							c1Value = ESeries.roundToSeries(c1Design, array2);
							break;
						}
						break;
					}
					break;
				}
			}
		}
	}

	@Override
	public final void setParameter(final String s, final double n) throws CircuitException {
		// Stores one value without touching the others, except for the three frequencies. Each of
		// these is met by resizing C1, Cp and R1 while the other two frequencies stay at their
		// present values. Names not listed are ignored.
		if (n <= 0.0) {
			throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", new Object[] { s, Units.formatGeneral(n) }));
		}
		switch (s.hashCode()) {
			case 2126: {
				if (s.equals("C1")) {
					final double c1Design = n;
					this.c1Design = c1Design;
					c1Value = c1Design;
					return;
				}
				break;
			}
			case 2189: {
				if (s.equals("Cp")) {
					final double cpDesign = n;
					this.cpDesign = cpDesign;
					cpValue = cpDesign;
					return;
				}
				break;
			}
			case 2591: {
				if (s.equals("R1")) {
					final double r1Design = n;
					this.r1Design = r1Design;
					r1Value = r1Design;
					return;
				}
				break;
			}
			case 2642: {
				if (s.equals("Rd")) {
					final double rdDesign = n;
					this.rdDesign = rdDesign;
					rdValue = rdDesign;
					return;
				}
				break;
			}
			case 2654: {
				if (s.equals("Rp")) {
					final double rpDesign = n;
					this.rpDesign = rpDesign;
					rpValue = rpDesign;
					return;
				}
				break;
			}
			case 2543971: {
				if (s.equals("Rfb1")) {
					final double rfb1Design = n;
					this.rfb1Design = rfb1Design;
					rfb1Value = rfb1Design;
					return;
				}
				break;
			}
			case 2543972: {
				if (s.equals("Rfb2")) {
					final double rfb2Design = n;
					this.rfb2Design = rfb2Design;
					rfb2Value = rfb2Design;
					return;
				}
				break;
			}
			case 2685: {
				if (s.equals("U2")) {
					ctr = n;
					return;
				}
				break;
			}
			case 101542: {
				if (s.equals("fp0")) {
					// The current fp1 and fz1 are evaluated as arguments before
					// designFromFrequencies changes any part.
					this.designFromFrequencies(n, this.computeFp1(), this.computeFz1());
					return;
				}
				break;
			}
			case 101543: {
				if (s.equals("fp1")) {
					this.designFromFrequencies(this.computeFp0(), n, this.computeFz1());
					return;
				}
				break;
			}
			case 101853: {
				if (s.equals("fz1")) {
					this.designFromFrequencies(this.computeFp0(), this.computeFp1(), n);
					return;
				}
				break;
			}
		}
	}

	@Override
	public final ArrayList getValueLabels() {
		final ArrayList<Parameter> list = new ArrayList<Parameter>();
		final double fz1 = this.computeFz1();
		final double fp1 = this.computeFp1();
		list.add(new Parameter(this, "zf1", -51, Units.formatFrequency(fz1)));
		list.add(new Parameter(this, "pf1", -51, Units.formatFrequency(fp1)));
		// Geometric mean of the zero and pole, where the pair gives its largest phase lead; 3.19
		// kHz and 7.85 kHz give 5 kHz.
		final double sqrt = Math.sqrt(fz1 * fp1);
		list.add(new Parameter(this, "cf", -51, TheApp.translateFormat("CtrCompSchFboost1", Units.formatFrequency(sqrt))));
		list.add(new Parameter(this, "pf0", -51, Units.formatFrequency(this.computeFp0())));
		final Complex[] solve = this.solve(new double[] { sqrt }, new Complex[1]);
		final double magnitude = solve[0].magnitude();
		list.add(new Parameter(this, "A", -51, TheApp.translateFormat("CtrCompSchA2", Units.formatGeneral(magnitude), Units.formatGeneral(Units.toDecibels(magnitude)))));
		// Here the phase of H is 180° from the sign, minus 90° from the integrator, plus the
		// boost, so subtracting 90 leaves the boost.
		list.add(new Parameter(this, "P", -51, TheApp.translateFormat("CtrCompSchPhase1", Units.formatAngle(solve[0].phase() - 90.0))));
		return list;
	}

	@Override
	public final ArrayList getParameters() {
		final ArrayList<Parameter> list = new ArrayList<Parameter>();
		list.add(new Parameter(this, "Rfb1", 1, rfb1Design, rfb1Value));
		// Rfb2 stays at -1 until the divider is sized, so it is listed only when positive.
		if (rfb2Value > 0.0) {
			list.add(new Parameter(this, "Rfb2", 1, rfb2Design, rfb2Value));
		}
		list.add(new Parameter(this, "R1", 1, r1Design, r1Value));
		list.add(new Parameter(this, "Rd", 1, rdDesign, rdValue));
		list.add(new Parameter(this, "Rp", 1, rpDesign, rpValue));
		list.add(new Parameter(this, "C1", 4, c1Design, c1Value));
		list.add(new Parameter(this, "Cp", 4, cpDesign, cpValue));
		list.add(new Parameter(this, "U1", 49, TheApp.translate("LblOA")).addExtra(TheApp.translate("ICMinGBW"), Units.formatFrequency(this.computeOpAmpGbw())));
		list.add(new Parameter(this, "U2", 49, TheApp.translate("LblOpto")).addExtra(TheApp.translate("ICCTR"), Units.formatGeneral(ctr)));
		if (this.hasValidVoltages()) {
			list.add(new Parameter(this, "Vref", -51, Units.formatVoltage(vRef)));
			if (vOut > vRef) {
				// Vout is recomputed from the rounded divider values, so it shows the shift that
				// rounding brings.
				list.add(new Parameter(this, "Vout", -51, Units.formatVoltage(vRef * (rfb1Value / rfb2Value + 1.0))));
			}
		} else {
			list.add(new Parameter(this, "Vref", -51, "Vref"));
		}
		return list;
	}

	@Override
	public final ArrayList getPlotShapes() {
		// Bode sketch drawn at fixed coordinates. The text elements pf0, cf, zf1, pf1, A and P
		// show the labels built by getValueLabels, and fz1, fp1 and fp0 name the frequencies that
		// getParameter and setParameter handle.
		final ArrayList<SchematicShape> list = new ArrayList<SchematicShape>();
		list.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, new float[] { 575.0f, 575.0f, 1025.0f }, new float[] { 275.0f, 100.0f, 100.0f }).setArrows(2, 2));
		list.add(new Polyline(SchematicShape.ACCENT, new float[] { 575.0f, 625.0f, 725.0f, 875.0f, 975.0f }, new float[] { 250.0f, 250.0f, 200.0f, 200.0f, 150.0f }));
		list.add(new Polyline(SchematicShape.ACCENT, new float[] { 575.0f, 600.0f, 650.0f, 700.0f, 750.0f, 850.0f, 900.0f, 975.0f }, new float[] { 175.0f, 175.0f, 125.0f, 125.0f, 175.0f, 175.0f, 125.0f, 125.0f }));
		list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[] { 725.0f, 925.0f }, new float[] { 200.0f, 100.0f }));
		list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[] { 725.0f, 725.0f }, new float[] { 100.0f, 200.0f }));
		list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[] { 875.0f, 875.0f }, new float[] { 100.0f, 200.0f }));
		list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[] { 775.0f, 825.0f }, new float[] { 125.0f, 125.0f }));
		list.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f, new float[] { 800.0f, 800.0f }, new float[] { 100.0f, 200.0f }).setArrows(2, 2));
		list.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f, new float[] { 800.0f, 800.0f }, new float[] { 125.0f, 175.0f }).setArrows(2, 2));
		list.add(new CompositeElement(725.0f, 105.0f, "fz1", ">fz1", 2));
		list.add(new CompositeElement(875.0f, 105.0f, "fp1", ">fp1", 2));
		list.add(new CompositeElement(925.0f, 105.0f, "fp0", ">fp0", 2));
		list.add(new TextElement("pf0", 925.0f, 135.0f));
		list.add(new TextElement("cf", 725.0f, 210.0f, (byte) 0));
		list.add(new TextElement("zf1", 725.0f, 75.0f));
		list.add(new TextElement("pf1", 875.0f, 75.0f));
		list.add(new TextElement("A", 800.0f, 50.0f));
		list.add(new TextElement("P", 800.0f, 25.0f));
		return list;
	}

	@Override
	public final ArrayList getSchematicShapes() {
		// Circuit drawing at fixed coordinates; part names match those used by getParameter,
		// getParameters and applyParameter, so each symbol shows the values listed for it.
		final ArrayList<SchematicShape> list = new ArrayList<SchematicShape>();
		list.add(new CompositeElement(125.0f, 75.0f, SchematicShape.OP_AMP, "U1", 40.0f, -10.0f, "OpAmp", 40.0f, -100.0f));
		// The optocoupler carries an extra CTR label beside its symbol.
		list.add(new CompositeElement(325.0f, 125.0f, SchematicShape.OPTOCOUPLER, "U2", 40.0f, 35.0f, -50.0f, -125.0f, new ChildSpec[] { new ChildSpec(TheApp.translate("ICCTR"), 40.0f, -65.0f, 2) }));
		list.add(new CompositeElement(25.0f, 250.0f, SchematicShape.RESISTOR_ALT, "Rfb1", 20.0f, -20.0f, 20.0f, -40.0f));
		list.add(new CompositeElement(25.0f, 150.0f, SchematicShape.RESISTOR_ALT, "Rfb2", 60.0f, -40.0f, 60.0f, -60.0f));
		list.add(new CompositeElement(200.0f, 175.0f, SchematicShape.RESISTOR, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
		list.add(new CompositeElement(325.0f, 250.0f, SchematicShape.RESISTOR_ALT, "Rd", 20.0f, -20.0f, 20.0f, -40.0f));
		list.add(new CompositeElement(425.0f, 250.0f, SchematicShape.RESISTOR_ALT, "Rp", 20.0f, -20.0f, 20.0f, -40.0f));
		list.add(new CompositeElement(125.0f, 175.0f, SchematicShape.CAPACITOR, "C1", 0.0f, 30.0f, -10.0f, -40.0f));
		list.add(new CompositeElement(475.0f, 75.0f, SchematicShape.CAPACITOR_ALT, "Cp", 5.0f, 0.0f, 5.0f, -40.0f));
		list.add(new CompositeElement(25.0f, 275.0f, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vout", 10.0f, 0.0f));
		list.add(new CompositeElement(325.0f, 275.0f, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vled", 0.0f, 0.0f));
		list.add(new CompositeElement(425.0f, 275.0f, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vcc", 0.0f, 0.0f));
		list.add(new CompositeElement(25.0f, 75.0f, SchematicShape.EARTH));
		list.add(new CompositeElement(425.0f, 25.0f, SchematicShape.GROUND));
		list.add(new CompositeElement(475.0f, 25.0f, SchematicShape.GROUND));
		list.add(new Polyline(new float[] { 25.0f, 75.0f }, new float[] { 0.0f, 0.0f }));
		list.add(new Polyline(new float[] { 25.0f, 100.0f }, new float[] { 175.0f, 175.0f }));
		list.add(new Polyline(new float[] { 75.0f, 75.0f }, new float[] { 50.0f, 175.0f }));
		list.add(new Polyline(new float[] { 275.0f, 275.0f, 325.0f }, new float[] { 175.0f, 25.0f, 25.0f }));
		list.add(new Polyline(new float[] { 425.0f, 550.0f }, new float[] { 175.0f, 175.0f }));
		list.add(new Polyline(new float[] { 475.0f, 475.0f }, new float[] { 100.0f, 175.0f }));
		list.add(new Dot(25.0f, 175.0f));
		list.add(new Dot(75.0f, 175.0f));
		list.add(new Dot(275.0f, 25.0f));
		list.add(new Dot(425.0f, 175.0f));
		list.add(new Dot(475.0f, 175.0f));
		list.add(new TextElement("Vref", 25.0f, 10.0f, (byte) 0));
		list.add(new TextElement(475.0f, 185.0f, "Verr"));
		return list;
	}
}
