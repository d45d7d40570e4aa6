/*
 * Tests the op amp and OTA compensators end to end. Each test runs calculate then computeParts,
 * then rebuilds the design formulas from the parts' own rounded values and compares the results
 * exactly. assertResponse checks the magnitude at three frequencies and the pole and zero markers
 * against an integrator-plus-corners model. Later tests change parts with applyParameter, which
 * redesigns the other parts, or with setParameter, which sets only the one value. They also check
 * the input combinations that calculate or setParameter must reject.
 */
package compensation;

import static compensation.CompensationType.*;
import static compensation.Networks.*;
import static org.junit.Assert.*;

import core.CircuitException;
import core.Complex;
import core.ESeries;
import core.Units;
import gui.TheApp;
import java.util.Arrays;
import org.junit.Test;

public class OpAmpOtaNetworksTest {

	/**
	 * Passed to computeParts as the resistor and capacitor series; assertSeriesParts checks C
	 * parts against E24 and all others against E96.
	 */
	private static final double[] E96 = ESeries.getSeriesValues(5), E24 = ESeries.getSeriesValues(3);
	private static final double PI2 = 2 * Math.PI;
	/**
	 * WITH_FREQS holds the types that take entered zero and pole frequencies. ALL adds OTA type I,
	 * which is used only where no frequency entry is needed.
	 */
	private static final CompensationType[] WITH_FREQS = {CompensationOpAmpTypeII, CompensationOpAmpTypeIIa,
		CompensationOpAmpTypeIII, CompensationOTATypeII, CompensationOTATypeIII};
	private static final CompensationType[] ALL = {CompensationOpAmpTypeII, CompensationOpAmpTypeIIa,
		CompensationOpAmpTypeIII, CompensationOTATypeI, CompensationOTATypeII, CompensationOTATypeIII};

	// parts are series values, the divider gives 15 V from 2.5 V
	private static void assertSeriesParts(Schematic s, String... parts) {
		// A delta of 0 means each value must already equal its own series rounding.
		for (String p : parts)
			assertEquals(p, ESeries.roundToSeries(v(s, p), p.startsWith("C") ? E24 : E96), v(s, p), 0);
		// A 5:1 ratio gives 2.5 × (1 + 5) = 15 V; the 0.02 tolerance absorbs the E96 rounding of
		// both resistors.
		assertEquals(5, v(s, "Rfb1") / v(s, "Rfb2"), 0.02);
	}

	// |H(f)| = fp0 / f * prod |1 + jf/fz| / prod |1 + jf/fp|, and the marker values are these frequencies
	private static void assertResponse(Schematic s, double fp0, double[] zeros, double[] poles) {
		// These three points span low, mid and high frequencies, so a misplaced corner anywhere in
		// the band changes at least one magnitude.
		for (double f : new double[] {100, 3000, 70000}) {
			double h = fp0 / f;
			for (double z : zeros)
				h *= Math.hypot(1, f / z);
			for (double p : poles)
				h /= Math.hypot(1, f / p);
			assertEquals(h, s.solve(new double[] {f}, new Complex[1])[0].magnitude(), 1e-9 * h);
		}
		// The pole marker list starts with the integrator frequency fp0, followed by the real
		// poles.
		double[] nodes = new double[poles.length + 1];
		nodes[0] = fp0;
		System.arraycopy(poles, 0, nodes, 1, poles.length);
		assertClose(nodes, s.getPoleFrequencies());
		assertClose(zeros, s.getZeroFrequencies());
	}

	private static void assertClose(double[] expected, double[] actual) {
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], actual[i], 1e-9 * expected[i]);
	}

	@Test
	public void opAmpTypeII() throws CircuitException {
		Schematic s = compensate(CompensationOpAmpTypeII, E96, E24);
		assertSeriesParts(s, "Rfb1", "Rfb2", "R1", "C1", "C2");
		double rfb1 = v(s, "Rfb1"), r1 = v(s, "R1"), c1 = v(s, "C1"), c2 = v(s, "C2");
		// k = tan(57.5°) ≈ 1.570 for a 25° boost at 5 kHz, so k² − 1 ≈ 1.464 and C1 comes out
		// about 1.46 × C2 before rounding.
		double w = PI2 * 5000, k = Math.tan(Math.toRadians(25 / 2.0 + 45));
		// Each expected value uses the earlier parts as already rounded, so the design order C2,
		// then C1, then R1 is part of what is checked.
		assertEquals(ESeries.roundToSeries(1 / (w * Units.fromDecibels(10) * k * rfb1), E24), c2, 0);
		assertEquals(ESeries.roundToSeries(c2 * (k * k - 1), E24), c1, 0);
		assertEquals(ESeries.roundToSeries(k / (w * c1), E96), r1, 0);
		assertResponse(s, 1 / (PI2 * rfb1 * (c1 + c2)), new double[] {1 / (PI2 * r1 * c1)},
			new double[] {1 / (PI2 * r1 * c1 * c2 / (c1 + c2))});
	}

	@Test
	public void opAmpTypeIIa() throws CircuitException {
		Schematic s = compensate(CompensationOpAmpTypeIIa, E96, E24);
		assertSeriesParts(s, "Rfb1", "Rfb2", "R1", "C1");
		double rfb1 = v(s, "Rfb1"), r1 = v(s, "R1"), c1 = v(s, "C1");
		// phi = 25° gives tan(phi) ≈ 0.466 and cos(phi) ≈ 0.906; this network has no pole besides
		// fp0.
		double w = PI2 * 5000, phi = Math.toRadians(25);
		assertEquals(ESeries.roundToSeries(1 / (w * rfb1 * Units.fromDecibels(10) * Math.cos(phi)), E24), c1, 0);
		assertEquals(ESeries.roundToSeries(Math.tan(phi) / (w * c1), E96), r1, 0);
		assertResponse(s, 1 / (PI2 * rfb1 * c1), new double[] {1 / (PI2 * r1 * c1)}, new double[0]);
	}

	@Test
	public void opAmpTypeIII() throws CircuitException {
		Schematic s = compensate(CompensationOpAmpTypeIII, E96, E24);
		assertSeriesParts(s, "Rfb1", "Rfb2", "R1", "R2", "C1", "C2", "C3");
		double rfb1 = v(s, "Rfb1"), r1 = v(s, "R1"), r2 = v(s, "R2"), c1 = v(s, "C1"), c2 = v(s, "C2"), c3 = v(s, "C3");
		// An 88° boost split over two zero-pole pairs gives k = tan(67°) ≈ 2.356, so k² − 1 ≈
		// 4.55.
		double w = PI2 * 5000, k = Math.tan(Math.toRadians(88 / 4.0 + 45));
		assertEquals(ESeries.roundToSeries(1 / (w * Units.fromDecibels(-13) * rfb1), E24), c2, 0);
		assertEquals(ESeries.roundToSeries(c2 * (k * k - 1), E24), c1, 0);
		assertEquals(ESeries.roundToSeries(k / (w * c1), E96), r1, 0);
		// R2 relies only on the rounded Rfb1; C3 then follows from the rounded R2.
		assertEquals(ESeries.roundToSeries(rfb1 / (k * k - 1), E96), r2, 0);
		assertEquals(ESeries.roundToSeries(1 / (w * k * r2), E24), c3, 0);
		assertResponse(s, 1 / (PI2 * rfb1 * (c1 + c2)), new double[] {1 / (PI2 * c3 * (rfb1 + r2)), 1 / (PI2 * c1 * r1)},
			new double[] {1 / (PI2 * r2 * c3), 1 / (PI2 * r1 * c1 * c2 / (c1 + c2))});
	}

	@Test
	public void otaTypeI() throws CircuitException {
		Schematic s = compensate(CompensationOTATypeI, E96, E24);
		assertSeriesParts(s, "Rfb1", "Rfb2", "C1");
		// gm is the 100 µS transconductance the expected values assume; div is the divider's gain,
		// near 1/6 with Rfb1 ≈ 5 × Rfb2.
		double gm = 100e-6, div = v(s, "Rfb2") / (v(s, "Rfb1") + v(s, "Rfb2")), c1 = v(s, "C1");
		assertEquals(ESeries.roundToSeries(gm * div / (PI2 * 20 * Units.fromDecibels(-25)), E24), c1, 0);
		assertResponse(s, gm * div / (PI2 * c1), new double[0], new double[0]);
	}

	@Test
	public void otaTypeII() throws CircuitException {
		Schematic s = compensate(CompensationOTATypeII, E96, E24);
		assertSeriesParts(s, "Rfb1", "Rfb2", "R1", "C1", "C2");
		double gm = 100e-6, div = v(s, "Rfb2") / (v(s, "Rfb1") + v(s, "Rfb2"));
		double r1 = v(s, "R1"), c1 = v(s, "C1"), c2 = v(s, "C2");
		// A 50° boost gives k = tan(70°) ≈ 2.747, so the zero sits near 7.28 Hz and the pole near
		// 54.9 Hz, around 20 Hz.
		double k = Math.tan(Math.toRadians(50 / 2.0 + 45)), fz = 20 / k, fp = 20 * k;
		assertEquals(ESeries.roundToSeries(Units.fromDecibels(-25) * fp / (div * gm * (fp - fz)), E96), r1, 0);
		assertEquals(ESeries.roundToSeries(1 / (PI2 * fz * r1), E24), c1, 0);
		assertEquals(ESeries.roundToSeries(1 / (PI2 * (fp - fz) * r1), E24), c2, 0);
		assertResponse(s, gm * div / (PI2 * (c1 + c2)), new double[] {1 / (PI2 * r1 * c1)},
			new double[] {1 / (PI2 * r1 * c1 * c2 / (c1 + c2))});
	}

	@Test
	public void otaTypeIII() throws CircuitException {
		Schematic s = compensate(CompensationOTATypeIII, E96, E24);
		assertSeriesParts(s, "Rfb1", "Rfb2", "R1", "R2", "C1", "C2", "C3");
		double gm = 100e-6, rfb1 = v(s, "Rfb1"), rfb2 = v(s, "Rfb2"), r1 = v(s, "R1"), r2 = v(s, "R2");
		double c1 = v(s, "C1"), c2 = v(s, "C2"), c3 = v(s, "C3");
		// zeros and poles spread around 1 kHz for the 130 degree boost, less the divider's own lead
		double ratio = 1 + rfb1 / rfb2, lead = 2 * Math.atan(Math.sqrt(ratio)) - Math.PI / 2;
		// For a ratio of 6, the remaining ≈ 84.4° gives spread = tan(87.2°) ≈ 20.5 and m = √5.4 ≈
		// 2.32. That puts fz1 near 49 Hz, fp1 near 20.5 kHz, fz2 near 430 Hz and fp2 near 2.32
		// kHz.
		double spread = Math.tan((Math.toRadians(130) - lead) / 2 + Math.PI / 4), m = Math.sqrt(0.9 * ratio);
		double fz1 = 1000 / spread, fp1 = 1000 * spread, fz2 = 1000 / m, fp2 = 1000 * m;
		assertEquals(ESeries.roundToSeries(rfb1 * (rfb1 * fz2 - (fp2 - fz2) * rfb2) / ((fp2 - fz2) * (rfb1 + rfb2)), E96), r2, 0);
		assertEquals(ESeries.roundToSeries(1 / (PI2 * fz1 * r1), E24), c1, 0);
		assertEquals(ESeries.roundToSeries(c1 / (PI2 * fp1 * c1 * r1 - 1), E24), c2, 0);
		assertEquals(ESeries.roundToSeries(1 / (PI2 * fz2 * (rfb1 + r2)), E24), c3, 0);
		assertResponse(s, gm * rfb2 / (PI2 * (c1 + c2) * (rfb1 + rfb2)),
			new double[] {1 / (PI2 * c1 * r1), 1 / (PI2 * c3 * (rfb1 + r2))},
			new double[] {1 / (PI2 * c3 * (rfb1 * rfb2 / (rfb1 + rfb2) + r2)), 1 / (PI2 * r1 * c1 * c2 / (c1 + c2))});
	}

	@Test
	public void givenZerosAndPolesArePlacedWithTheGainAtF() throws CircuitException {
		for (CompensationType t : WITH_FREQS) {
			Schematic s = t.createSchematic();
			// put writes only keys the state already has, so types with fewer frequency inputs
			// silently ignore Z2 or P2.
			put(s, "P", TheApp.translate("WzdInAuto"));
			put(s, "Z1", "1000");
			put(s, "Z2", "5000");
			put(s, "P1", "20000");
			put(s, "P2", "40000");
			s.calculate(s.getState());
			s.computeParts(null, null);
			// fp0 at index 0 is skipped, and only as many poles are taken as there are zeros. Both
			// lists are sorted because the marker order is not assumed.
			double[] zeros = s.getZeroFrequencies(), poles = Arrays.copyOfRange(s.getPoleFrequencies(), 1, zeros.length + 1);
			Arrays.sort(zeros);
			Arrays.sort(poles);
			double[] wantZeros = {1000, 5000}, wantPoles = {20000, 40000};
			// Type IIa has zeros but no pole beyond fp0, so its pole comparison is emptied.
			if (t == CompensationOpAmpTypeIIa) {
				poles = new double[0];
				wantPoles = new double[0];
			}
			// Arrays.copyOf cuts the wanted list to the count the type returned, so a one-zero
			// type is compared only against 1000 Hz.
			assertArrayEquals(t.name(), Arrays.copyOf(wantZeros, zeros.length), zeros, 1e-6);
			assertArrayEquals(t.name(), Arrays.copyOf(wantPoles, poles.length), poles, 1e-6);
			double f = s.getState().getDouble("F"), gain = Units.fromDecibels(s.getState().getDouble("GainDb"));
			// With the frequencies entered, the gain must still equal GainDb exactly at the
			// crossover F.
			assertEquals(t.name(), gain, s.solve(new double[] {f}, new Complex[1])[0].magnitude(), 1e-9);
		}
	}

	@Test
	public void noPhaseBoostNeedsFrequenciesWithEachZeroBelowItsPole() {
		for (CompensationType t : WITH_FREQS) {
			Schematic s = t.createSchematic();
			put(s, "P", TheApp.translate("WzdInAuto"));
			// With P on auto and no frequencies entered, calculate must fail with the no-phase,
			// no-frequency message.
			try {
				s.calculate(s.getState());
				fail(t.name());
			} catch (CircuitException e) {
				assertEquals(TheApp.translate("CtrExNoPhaseNoFr"), e.getMessage());
			}
			// Type IIa is skipped here because its ordering check needs a pole.
			if (t == CompensationOpAmpTypeIIa)
				continue;
			// Z1 = 50 kHz above P1 = 20 kHz must be rejected; the message text is not checked
			// here.
			put(s, "Z1", "50000");
			put(s, "Z2", "5000");
			put(s, "P1", "20000");
			put(s, "P2", "40000");
			try {
				s.calculate(s.getState());
				fail(t.name());
			} catch (CircuitException expected) {
			}
		}
	}

	@Test
	public void computedPartChangeRedesignsTheRest() throws CircuitException {
		for (CompensationType t : ALL) {
			Schematic s = compensate(t, E96, E24);
			// Rfb2 = 4990 Ω must redesign Rfb1 to the E96 value nearest 24950 Ω for every type.
			s.applyParameter("Rfb2", 4990, E96, E24);
			assertEquals(t.name(), ESeries.roundToSeries(5 * 4990, E96), v(s, "Rfb1"), 0);
			// The OTA types refuse a redesign started from C1.
			if (t.name().contains("OTA")) {
				try {
					s.applyParameter("C1", 1e-9, E96, E24);
					fail(t.name());
				} catch (CircuitException e) {
					assertEquals(TheApp.translate("SchExNotSupported"), e.getMessage());
				}
			}
		}
		Schematic s = compensate(CompensationOpAmpTypeII, E96, E24);
		s.applyParameter("R1", 10e3, E96, E24);
		// R1 = 10 kΩ gives C1 ≈ 1.570 / (2π·5000·10⁴) ≈ 5.0 nF before rounding. C2 then follows
		// from the rounded C1 divided by k² − 1 ≈ 1.464.
		double k = Math.tan(Math.toRadians(25 / 2.0 + 45)), c1 = ESeries.roundToSeries(k / (PI2 * 5000 * 10e3), E24);
		assertEquals(c1, v(s, "C1"), 0);
		assertEquals(ESeries.roundToSeries(c1 / (k * k - 1), E24), v(s, "C2"), 0);
	}

	@Test
	public void partChangeWithOutputNotAboveReferenceKeepsPartsPositive() throws CircuitException {
		// Vo of 2 V and 2.5 V keep the output at or below the divider's 2.5 V, which the 15 V case
		// never reaches.
		for (String vo : new String[] {"2", "2.5"}) {
			Schematic s = CompensationOpAmpTypeIIa.createSchematic();
			put(s, "Vo", vo);
			s.calculate(s.getState());
			s.computeParts(E96, E24);
			for (String p : new String[] {"Rfb2", "Rfb1", "C1"}) {
				// The changes build on each other in one schematic, so each check also covers the
				// parts left by the earlier changes.
				s.applyParameter(p, p.startsWith("C") ? 1e-9 : 4990, E96, E24);
				for (String q : new String[] {"Rfb1", "Rfb2", "R1", "C1"})
					assertTrue(vo + " " + p + " " + q, v(s, q) > 0 && v(s, q) < Double.POSITIVE_INFINITY);
			}
		}
	}

	@Test
	public void manualValueSetsOnlyThatPartOrFrequency() throws CircuitException {
		for (CompensationType t : ALL) {
			Schematic s = compensate(t, E96, E24);
			// Rfb1 and C1 are saved so the test can show that setParameter on Rfb2 leaves them
			// untouched.
			double rfb1 = v(s, "Rfb1"), c1 = v(s, "C1");
			s.setParameter("Rfb2", 1000);
			assertEquals(1000, v(s, "Rfb2"), 0);
			assertEquals(rfb1, v(s, "Rfb1"), 0);
			assertEquals(c1, v(s, "C1"), 0);
			try {
				// A zero capacitance must be rejected even as a manual value.
				s.setParameter("C1", 0);
				fail(t.name());
			} catch (CircuitException expected) {
			}
			String f = t == CompensationOTATypeI ? "ifp" : "fz1";
			double half = s.getParameter(f, false).primaryValue / 2;
			s.setParameter(f, half);
			assertEquals(t.name(), half, s.getParameter(f, false).primaryValue, 1e-9 * half);
			if (t == CompensationOTATypeI || t == CompensationOpAmpTypeIIa)
				continue;
			try {
				s.setParameter("fz1", 1e9);
				fail(t.name());
			} catch (CircuitException expected) {
			}
		}
	}
}
