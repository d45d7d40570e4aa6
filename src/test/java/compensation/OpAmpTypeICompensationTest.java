package compensation;

import static compensation.Networks.*;
import static org.junit.Assert.*;

import core.CircuitException;
import core.Complex;
import core.ESeries;
import core.PropertyItem;
import org.junit.Test;

public class OpAmpTypeICompensationTest {

	private static final double[] E96 = ESeries.getSeriesValues(5), E24 = ESeries.getSeriesValues(3);

	@Test
	public void compensateGivesSeriesPartsAndIntegrator() throws CircuitException {
		Schematic s = CompensationType.CompensationOpAmpTypeI.createSchematic();
		((PropertyItem) s.getState().get("Vo")).value = "12";
		s.calculate(s.getState());
		s.computeParts(E96, E24);
		double rfb1 = v(s, "Rfb1"), rfb2 = v(s, "Rfb2"), c1 = v(s, "C1");
		assertEquals(rfb1, ESeries.roundToSeries(rfb1, E96), 0);
		assertEquals(rfb2, ESeries.roundToSeries(rfb2, E96), 0);
		// Vo = 12 V against 2.5 V gives 12 / 2.5 − 1 = 3.8 for Rfb1/Rfb2.
		assertEquals(3.8, rfb1 / rfb2, 0.02);
		// Math.pow(10, 0.5) is +10 dB as an amplitude ratio, so C1 sets the gain to about 3.16 at
		// 5 kHz.
		assertEquals(ESeries.roundToSeries(1 / (2 * Math.PI * 5000 * Math.pow(10, 0.5) * rfb1), E24), c1, 0);
		Complex r = s.solve(new double[] {1000}, new Complex[1])[0];
		// An integrator's magnitude is 1/(2πf·Rfb1·C1), so at 1 kHz it is five times its 5 kHz
		// value.
		assertEquals(1 / (2 * Math.PI * 1000 * rfb1 * c1), r.magnitude(), 1e-9);
		assertEquals(1 / (2 * Math.PI * rfb1 * c1), s.getPoleFrequencies()[0], 1e-9);
	}

	@Test
	public void partChangeRedesignsOrSetsOnly() throws CircuitException {
		Schematic s = CompensationType.CompensationOpAmpTypeI.createSchematic();
		s.calculate(s.getState());
		s.computeParts(E96, E24);
		s.applyParameter("Rfb2", 4990, E96, E24);
		// On the default output, Rfb1 keeps the 5:1 ratio to the new Rfb2, rounded to E96.
		assertEquals(ESeries.roundToSeries(5 * 4990, E96), v(s, "Rfb1"), 0);
		double c1 = v(s, "C1");
		s.setParameter("Rfb1", 1000);
		assertEquals(1000, v(s, "Rfb1"), 0);
		assertEquals(c1, v(s, "C1"), 0);
		try {
			s.setParameter("C1", 0);
			fail();
		} catch (CircuitException expected) {
		}
	}
}
