/*
 * Tests the optocoupler and shunt compensators. Each design test runs calculate and computeParts
 * on the default inputs. It then checks every part's pre-rounding value, read from secondaryValue
 * through nominal(), against formulas built from the parts already rounded. assertNetwork then
 * checks series rounding, the divider ratio, the pole and zero markers, and the complex response.
 * Later tests cover a design without phase boost, the rejection of inconsistent inputs, and the
 * two ways of changing a part: applyParameter redesigns the dependent parts, while setParameter
 * changes only the one named.
 */
package compensation;

import static compensation.Networks.*;
import static org.junit.Assert.*;

import core.CircuitException;
import core.Complex;
import core.ESeries;
import core.Parameter;
import core.Units;
import gui.TheApp;
import org.junit.Test;

public class OptoShuntNetworksTest {

	/**
	 * Per the trailing note, index 3 is E24 for resistors and index 2 is E12 for capacitors.
	 */
	private static final double[] R = ESeries.getSeriesValues(3), C = ESeries.getSeriesValues(2); // E24, E12
	private static final double W = 2 * Math.PI;
	private static final CompensationType[] TYPES = {
		CompensationType.CompensationOpAmpOptoTypeII, CompensationType.CompensationOpAmpOptoPullDownTypeII,
		CompensationType.CompensationOpAmpOptoPullDownNoFastLaneTypeII, CompensationType.CompensationShuntTypeII,
		CompensationType.CompensationShuntNoFastLaneTypeII, CompensationType.CompensationShuntTypeIII,
		CompensationType.CompensationShuntNoFastLaneTypeIII };

	/** Compensate on the defaults. */
	private static double nominal(Schematic s, String part) {
		// secondaryValue is the computed value before series rounding, while v() returns
		// primaryValue, the rounded one that is used.
		return s.getParameter(part, false).secondaryValue;
	}

	private static void near(String what, double expected, double actual) {
		// The tolerance is relative, one part in 10⁹ of the expected value.
		assertEquals(what, expected, actual, Math.abs(expected) * 1e-9);
	}

	/**
	 * Parts are series values, the divider is Rfb1 = 5 Rfb2 (15 V from 2.5 V) before rounding, the chart markers are
	 * the given corners and the response is -(1 + jf/fz...) / ((jf/fp0) (1 + jf/fp1...)).
	 */
	private static void assertNetwork(Schematic s, double[] poles, double[] zeros) {
		for (Object o : s.getParameters()) {
			Parameter p = (Parameter) o;
			// Only parameters with code 1 (checked against R) or code 4 (checked against C) are
			// parts; other parameters are skipped.
			if (p.code == 1 || p.code == 4)
				near(p.name, ESeries.roundToSeries(p.primaryValue, p.code == 1 ? R : C), p.primaryValue);
		}
		// The nominal Rfb1 is compared with five times the rounded Rfb2, so Rfb1 is designed from
		// Rfb2 after Rfb2 is rounded.
		near("Rfb1", 5 * v(s, "Rfb2"), nominal(s, "Rfb1"));
		for (int i = 0; i < poles.length; i++)
			near("fp" + i, poles[i], s.getPoleFrequencies()[i]);
		for (int i = 0; i < zeros.length; i++)
			near("fz" + (i + 1), zeros[i], s.getZeroFrequencies()[i]);
		for (double f : new double[] {30, 1000, 30000}) {
			// Complex(0, fp0/f) equals −1/(jf/fp0), the inverted integrator. Zeros multiply and
			// poles from index 1 divide.
			Complex h = new Complex(0, poles[0] / f);
			for (double z : zeros)
				h = Complex.multiply(h, new Complex(1, f / z));
			for (int i = 1; i < poles.length; i++)
				h = Complex.divide(h, new Complex(1, f / poles[i]));
			// Dividing the two responses and asking for magnitude 1 and phase 0 checks gain and
			// sign together.
			Complex q = Complex.divide(s.solve(new double[] {f}, new Complex[1])[0], h);
			assertEquals(1, q.magnitude(), 1e-9);
			assertEquals(0, q.phase(), 1e-7);
		}
	}

	@Test
	public void opAmpOptoTypeII() throws CircuitException {
		// defaults: 25 degrees at 5 kHz, +10 dB, CTR 0.3, Rp 20k
		Schematic s = compensate(CompensationType.CompensationOpAmpOptoTypeII, R, C);
		// t = tan(57.5°) ≈ 1.570 for the 25° boost, and g = 10^0.5 ≈ 3.162 for +10 dB.
		double t = Math.tan(Math.toRadians(45 + 12.5)), w = W * 5000, g = Math.pow(10, 0.5);
		double rfb1 = v(s, "Rfb1"), r1 = v(s, "R1"), rd = v(s, "Rd"), rp = v(s, "Rp"), c1 = v(s, "C1"), cp = v(s, "Cp");
		// Rd = CTR × Rp = 0.3 × 20 kΩ = 6 kΩ before rounding.
		near("Rd", 0.3 * 20000, nominal(s, "Rd"));
		// R1 uses the rounded Rd and Rp, so it is designed after them; it sets the mid-band gain
		// to g.
		near("R1", rfb1 * g * rd / (0.3 * rp), nominal(s, "R1"));
		near("C1", t / (w * r1), nominal(s, "C1"));
		near("Cp", 1 / (w * t * rp), nominal(s, "Cp"));
		assertNetwork(s, new double[] {0.3 * rp / (W * c1 * rfb1 * rd), 1 / (W * rp * cp)}, new double[] {1 / (W * r1 * c1)});
	}

	@Test
	public void opAmpOptoPullDownTypeII() throws CircuitException {
		// defaults: 25 degrees at 5 kHz, +10 dB, CTR 0.3, Rp 20k
		Schematic s = compensate(CompensationType.CompensationOpAmpOptoPullDownTypeII, R, C);
		double t = Math.tan(Math.toRadians(45 + 12.5)), w = W * 5000, g = Math.pow(10, 0.5);
		double rfb1 = v(s, "Rfb1"), rd = v(s, "Rd"), rp = v(s, "Rp"), c1 = v(s, "C1"), cp = v(s, "Cp");
		// The pull-down variant moves the gain into Rd: 0.3 × 20 kΩ / 3.162 ≈ 1.9 kΩ, and C1 is
		// set from Rfb1 instead of R1.
		near("Rd", 0.3 * 20000 / g, nominal(s, "Rd"));
		near("C1", t / (w * rfb1), nominal(s, "C1"));
		near("Cp", 1 / (w * t * rp), nominal(s, "Cp"));
		assertNetwork(s, new double[] {0.3 * rp / (W * c1 * rfb1 * rd), 1 / (W * rp * cp)}, new double[] {1 / (W * rfb1 * c1)});
	}

	@Test
	public void opAmpOptoPullDownNoFastLaneTypeII() throws CircuitException {
		// defaults: 25 degrees at 5 kHz, +10 dB, CTR 0.3, Rp 20k
		Schematic s = compensate(CompensationType.CompensationOpAmpOptoPullDownNoFastLaneTypeII, R, C);
		double t = Math.tan(Math.toRadians(45 + 12.5)), w = W * 5000, g = Math.pow(10, 0.5);
		double rfb1 = v(s, "Rfb1"), r1 = v(s, "R1"), rd = v(s, "Rd"), rp = v(s, "Rp"), c1 = v(s, "C1"), cp = v(s, "Cp");
		near("Rd", 0.3 * 20000 / g, nominal(s, "Rd"));
		near("R1", rfb1 * g * rd / (0.3 * rp), nominal(s, "R1"));
		near("C1", t / (w * r1), nominal(s, "C1"));
		near("Cp", 1 / (w * t * rp), nominal(s, "Cp"));
		assertNetwork(s, new double[] {0.3 * rp / (W * c1 * rfb1 * rd), 1 / (W * rp * cp)}, new double[] {1 / (W * r1 * c1)});
	}

	@Test
	public void shuntTypeII() throws CircuitException {
		// defaults: 50 degrees at 1 kHz, +20 dB, CTR 0.3, Rp 10k
		Schematic s = compensate(CompensationType.CompensationShuntTypeII, R, C);
		// A 50° boost gives t = tan(70°) ≈ 2.747; +20 dB is a factor of 10, so Rd = 0.3 × 10 kΩ /
		// 10 = 300 Ω.
		double t = Math.tan(Math.toRadians(45 + 25)), w = W * 1000;
		double rfb1 = v(s, "Rfb1"), rd = v(s, "Rd"), rp = v(s, "Rp"), cz = v(s, "Cz"), cp = v(s, "Cp");
		near("Rd", 0.3 * 10000 / 10, nominal(s, "Rd"));
		near("Cz", t / (w * rfb1), nominal(s, "Cz"));
		near("Cp", 1 / (w * t * rp), nominal(s, "Cp"));
		assertNetwork(s, new double[] {0.3 * rp / (W * cz * rfb1 * rd), 1 / (W * rp * cp)}, new double[] {1 / (W * rfb1 * cz)});
	}

	@Test
	public void shuntNoFastLaneTypeII() throws CircuitException {
		// defaults: 50 degrees at 1 kHz, +20 dB, CTR 0.3, Rp 10k
		Schematic s = compensate(CompensationType.CompensationShuntNoFastLaneTypeII, R, C);
		double t = Math.tan(Math.toRadians(45 + 25)), w = W * 1000;
		double rfb1 = v(s, "Rfb1"), rz = v(s, "Rz"), rd = v(s, "Rd"), rp = v(s, "Rp"), cz = v(s, "Cz"), cp = v(s, "Cp");
		near("Rd", 0.3 * 10000 / 10, nominal(s, "Rd"));
		// Without the fast lane, Rz sets the gain, and Cz is designed from the rounded Rz.
		near("Rz", rfb1 * 10 * rd / (0.3 * rp), nominal(s, "Rz"));
		near("Cz", t / (w * rz), nominal(s, "Cz"));
		near("Cp", 1 / (w * t * rp), nominal(s, "Cp"));
		assertNetwork(s, new double[] {0.3 * rp / (W * cz * rfb1 * rd), 1 / (W * rp * cp)}, new double[] {1 / (W * rz * cz)});
	}

	@Test
	public void shuntTypeIII() throws CircuitException {
		// defaults: 100 degrees at 1 kHz, +20 dB, CTR 0.3, Rp 20k
		Schematic s = compensate(CompensationType.CompensationShuntTypeIII, R, C);
		// A 100° boost split over two zero-pole pairs gives k = tan(70°) ≈ 2.747 for each pair.
		double k = Math.tan(Math.toRadians(45 + 25)), w = W * 1000;
		double rfb1 = v(s, "Rfb1"), rpz = v(s, "Rpz"), rd = v(s, "Rd"), rp = v(s, "Rp");
		double cz = v(s, "Cz"), cpz = v(s, "Cpz"), cp = v(s, "Cp");
		near("Cz", k / (w * rfb1), nominal(s, "Cz"));
		// Rd carries k: 0.3 × Rp × 2.747 / 10 ≈ 0.082 × Rp.
		near("Rd", 0.3 * rp * k / 10, nominal(s, "Rd"));
		// Cpz uses k − 1/k ≈ 2.383, and Rpz is then chosen from the rounded Cpz.
		near("Cpz", (k - 1 / k) / (w * rd), nominal(s, "Cpz"));
		near("Rpz", 1 / (w * k * cpz), nominal(s, "Rpz"));
		near("Cp", 1 / (w * k * rp), nominal(s, "Cp"));
		assertNetwork(s, new double[] {0.3 * rp / (W * cz * rfb1 * rd), 1 / (W * cpz * rpz), 1 / (W * rp * cp)},
			new double[] {1 / (W * rfb1 * cz), 1 / (W * cpz * (rd + rpz))});
	}

	@Test
	public void shuntNoFastLaneTypeIII() throws CircuitException {
		// defaults: 130 degrees at 1 kHz, -10 dB, CTR 0.3, Rp 20k
		Schematic s = compensate(CompensationType.CompensationShuntNoFastLaneTypeIII, R, C);
		// A 130° boost gives t = tan(77.5°) ≈ 4.511, so hi ≈ 4.51 kHz and lo ≈ 222 Hz around 1
		// kHz. −10 dB gives g ≈ 0.316.
		double t = Math.tan(Math.toRadians(45 + 32.5)), hi = 1000 * t, lo = 1000 / t, g = Math.pow(10, -0.5);
		double rfb1 = v(s, "Rfb1"), rpz = v(s, "Rpz"), rz = v(s, "Rz"), rd = v(s, "Rd"), rp = v(s, "Rp");
		double cz = v(s, "Cz"), cpz = v(s, "Cpz"), cp = v(s, "Cp");
		// Parts are checked in design order: Cp, then Cpz and Rpz, then Rd, Rz and Cz, each from
		// the values already rounded.
		near("Cp", 1 / (W * hi * rp), nominal(s, "Cp"));
		near("Cpz", (hi - lo) / (W * rfb1 * hi * lo), nominal(s, "Cpz"));
		near("Rpz", rfb1 * lo / (hi - lo), nominal(s, "Rpz"));
		near("Rd", 0.3 * 20000, nominal(s, "Rd"));
		near("Rz", rfb1 * g * rd / (0.3 * rp * t), nominal(s, "Rz"));
		near("Cz", 1 / (W * lo * rz), nominal(s, "Cz"));
		assertNetwork(s, new double[] {0.3 * rp / (W * rfb1 * rd * cz), 1 / (W * rp * cp), 1 / (W * cpz * rpz)},
			new double[] {1 / (W * rz * cz), 1 / (W * cpz * (rfb1 + rpz))});
	}

	/** Compensate without a phase boost, on a zero at 200 Hz and a pole at 2 kHz. */
	private static Schematic noBoost(CompensationType type) throws CircuitException {
		// P on auto turns the boost off, so the zero and pole come from Z1 and P1; put skips any
		// key a type lacks.
		Schematic s = type.createSchematic();
		put(s, "P", TheApp.translate("WzdInAuto"));
		put(s, "Z1", "200");
		put(s, "P1", "2000");
		s.calculate(s.getState());
		s.computeParts(R, C);
		return s;
	}

	@Test
	public void opAmpOptoTypeIINoBoostKeepsCpInSeries() throws CircuitException {
		// the redesigned Cp is a series value, as Compensate leaves it
		for (String part : new String[] {"Rp", "Rd"}) {
			Schematic s = noBoost(CompensationType.CompensationOpAmpOptoTypeII);
			// Scaling Rp or Rd by 1.5 must leave Cp as the C-series rounding of its new nominal
			// value.
			s.applyParameter(part, 1.5 * v(s, part), R, C);
			near(part, ESeries.roundToSeries(nominal(s, "Cp"), C), v(s, "Cp"));
		}
	}

	@Test
	public void shuntTypeIINoBoostRdKeepsTheBoostGain() throws CircuitException {
		// Rd keeps the share of Rp that Compensate gave it for the gain at the boost frequency
		Schematic s = noBoost(CompensationType.CompensationShuntTypeII);
		// The Rd-to-Rp ratio from the first design must scale with Rp, here to 15 kΩ.
		double rdPerRp = nominal(s, "Rd") / v(s, "Rp");
		s.applyParameter("Rp", 15000, R, C);
		near("Rd", rdPerRp * 15000, nominal(s, "Rd"));
	}

	@Test
	public void shuntNoFastLaneTypeIIIKeepsTheEnteredRpz() throws CircuitException {
		Schematic s = compensate(CompensationType.CompensationShuntNoFastLaneTypeIII, R, C);
		double rpz = 2 * v(s, "Rpz");
		// Twice the designed Rpz is generally not a series value, yet both the used and the
		// nominal value must keep it exactly.
		s.applyParameter("Rpz", rpz, R, C);
		assertEquals(rpz, v(s, "Rpz"), 0);
		assertEquals(rpz, nominal(s, "Rpz"), 0);
	}

	private static void assertRejects(String message, Schematic s, String part, double value, boolean manual) {
		// manual selects setParameter; otherwise the change goes through applyParameter with the R
		// and C series.
		try {
			if (manual)
				s.setParameter(part, value);
			else
				s.applyParameter(part, value, R, C);
			fail(part + " = " + value);
		} catch (CircuitException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void inconsistentInputsAreRejected() throws CircuitException {
		// Each row matches TYPES by index and names the zero and pole the message quotes. The two
		// type III rows compare fz2 with fp1 and with fp2.
		String[][] zeroPole = {{"CtrCompFz1", "CtrCompFp1"}, {"CtrCompFz1", "CtrCompFp1"}, {"CtrCompFz1", "CtrCompFp1"},
			{"CtrCompFz1", "CtrCompFp1"}, {"CtrCompFz1", "CtrCompFp1"}, {"CtrCompFz2", "CtrCompFp1"}, {"CtrCompFz2", "CtrCompFp2"}};
		for (int i = 0; i < TYPES.length; i++) {
			Schematic s = TYPES[i].createSchematic();
			// no phase boost and no frequencies
			put(s, "P", TheApp.translate("WzdInAuto"));
			try {
				s.calculate(s.getState());
				fail(TYPES[i].name());
			} catch (CircuitException e) {
				assertEquals(TheApp.translate("CtrExNoPhaseNoFr"), e.getMessage());
			}
			// a zero above its pole
			for (String key : new String[] {"Z1", "Z2"})
				put(s, key, "20000");
			for (String key : new String[] {"P1", "P2"})
				put(s, key, "10000");
			try {
				s.calculate(s.getState());
				fail(TYPES[i].name());
			} catch (CircuitException e) {
				assertEquals(TheApp.translateFormat("SchExMustLessThan3", TheApp.translate(zeroPole[i][0]),
					TheApp.translate(zeroPole[i][1]), Units.formatFrequency(10000)), e.getMessage());
			}
			// a part value must be positive, in both ways of changing it
			s = compensate(TYPES[i], R, C);
			// Zero through applyParameter and −1 through setParameter must give the same
			// invalid-value message, naming the part.
			assertRejects(TheApp.translateFormat("SchExInvalidVal2", "Cp", Units.formatGeneral(0)), s, "Cp", 0, false);
			assertRejects(TheApp.translateFormat("SchExInvalidVal2", "Cp", Units.formatGeneral(-1)), s, "Cp", -1, true);
		}
		// the type III markers keep fz2 below its pole
		Schematic s = compensate(CompensationType.CompensationShuntTypeIII, R, C);
		// A zero equal to its pole is refused from either side. Setting fz2 to fp1 fails as not
		// less, and setting fp1 to fz2 fails as not greater.
		double fp1 = s.getPoleFrequencies()[1], fz2 = s.getZeroFrequencies()[1];
		assertRejects(TheApp.translateFormat("SchExMustLessThan2", "fp1", Units.formatFrequency(fp1)), s, "fz2", fp1, true);
		assertRejects(TheApp.translateFormat("SchExMustGreaterThan2", "fz2", Units.formatFrequency(fz2)), s, "fp1", fz2, true);
		s = compensate(CompensationType.CompensationShuntNoFastLaneTypeIII, R, C);
		// In the no-fast-lane type III, fz2 is paired with fp2 at marker index 2.
		double fp2 = s.getPoleFrequencies()[2];
		fz2 = s.getZeroFrequencies()[1];
		assertRejects(TheApp.translateFormat("SchExMustLessThan2", "fp2", Units.formatFrequency(fp2)), s, "fz2", fp2, true);
		assertRejects(TheApp.translateFormat("SchExMustGreaterThan2", "fz2", Units.formatFrequency(fz2)), s, "fp2", fz2, true);
	}

	private static String otherParts(Schematic s, String part) {
		// Builds name, nominal and used value of every other parameter, so a single string
		// comparison shows that nothing else moved.
		StringBuilder b = new StringBuilder();
		for (Object o : s.getParameters()) {
			Parameter p = (Parameter) o;
			if (!p.name.equals(part))
				b.append(p.name).append(' ').append(p.secondaryValue).append(' ').append(p.primaryValue).append('\n');
		}
		return b.toString();
	}

	@Test
	public void partChangeRedesignsOrSetsOnly() throws CircuitException {
		for (CompensationType type : TYPES) {
			// computed values: Rp is redesigned so that Rp Cp keeps the pole where Compensate put it
			Schematic s = compensate(type, R, C);
			// rpCp is the pole's time constant as designed. Doubling Cp must keep the nominal Rp ×
			// new Cp equal to it, with Cp stored exactly as entered.
			double rpCp = v(s, "Rp") * nominal(s, "Cp"), cp = 2 * v(s, "Cp");
			s.applyParameter("Cp", cp, R, C);
			assertEquals(cp, v(s, "Cp"), 0);
			near(type.name(), rpCp, nominal(s, "Rp") * cp);
			// The used Rp is then the R-series rounding of the redesigned nominal Rp.
			near(type.name(), ESeries.roundToSeries(nominal(s, "Rp"), R), v(s, "Rp"));
			// manual values: only Cp changes
			s = compensate(type, R, C);
			String before = otherParts(s, "Cp");
			// A manual Cp sets both the used and the nominal value, and every other parameter
			// string must match the one taken before.
			s.setParameter("Cp", cp);
			assertEquals(cp, v(s, "Cp"), 0);
			assertEquals(cp, nominal(s, "Cp"), 0);
			assertEquals(before, otherParts(s, "Cp"));
		}
	}
}
