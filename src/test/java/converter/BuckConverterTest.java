/*
 * Designs the basic buck stage and checks its sized parts, its small-signal response, its rejected
 * inputs, and how PWM settings and a changed inductor feed back into the design. Each test builds
 * a fresh model through the Stages helpers with Vout given as text, reads parts by reference, then
 * drives the same model through derive, setEnabled or applyParameter and checks what it
 * recomputes.
 */
package converter;

import static converter.Stages.*;
import static org.junit.Assert.*;

import core.CircuitException;
import core.Complex;
import org.junit.Test;

public class BuckConverterTest {

    /**
     * Reads the first result of a one-frequency solve at 1 mHz, close enough to zero to stand for
     * the DC gain.
     */
    private static double dc(PwmConverterModel m) {
        return m.solve(new double[] {1e-3}, new Complex[1])[0].magnitude();
    }

    @Test
    public void designOnDefaultsGivesPartsAndResponse() throws CircuitException {
        PwmConverterModel m = design(Topology.BuckBasic, "Vout", "5");
        // 0.5 V is added to both the 5 V output and the 36 V input in d. The expected L1 is (36 -
        // 5) · d / (fsw · 0.2 · Iout), about 7.8 uH.
        double d = 5.5 / 36.5, fsw = 300e3, iout = 10;
        double l = (36 - 5) * d / (fsw * 0.2 * iout);
        assertEquals(l, part(m, "L1"), l * 1e-9);
        // The ripple current (36 - 5) · d / (fsw · L) comes back to 2 A, so Cout = 2 / (8 · 300
        // kHz · 0.05), about 16.7 uF.
        double cout = (36 - 5) * d / (fsw * l) / (8 * fsw * 0.05);
        assertEquals(cout, part(m, "Cout"), cout * 1e-9);
        assertEquals(1 / (2 * Math.PI * cout * m.esr), m.getZeroFrequencies()[0], 1e-6);
        // current mode DC gain: gm * Vout / Iout / (1 + alfa * Vout / Iout)
        double dmin = 5.5 / 10.5, gm = 15.1;
        double a = 0.55 * 5 / (l * gm), b = (10 - 5 - 0.5) / (l * gm);
        // alfa folds the 0.55 slope ratio and the 10 V minimum-input duty dmin into the
        // current-loop term.
        double alfa = ((1 - dmin) * a / b + 0.5 - dmin) / (fsw * l);
        // Vout / Iout is 0.5 Ohm, which is where the 0.5 factors come from.
        assertEquals(gm * 0.5 / (1 + alfa * 0.5), dc(m), 1e-9);
        assertEquals(iout, m.lossAt(1e3) / m.impedanceAt(1e3), 1e-9);
        assertFalse(m.getParameters().isEmpty());
        assertFalse(m.getSchematicShapes().isEmpty());
    }

    @Test
    public void wrongInputsAreRejected() throws CircuitException {
        // Each value must make design throw, and fail names the value that got through.
        for (String vout : new String[] {"600", "9.6"}) {
            try {
                design(Topology.BuckBasic, "Vout", vout);
                fail(vout);
            } catch (CircuitException expected) {
            }
        }
    }

    @Test
    public void pwmSettingsApply() throws CircuitException {
        PwmConverterModel m = design(Topology.BuckBasic, "Vout", "5");
        double l = part(m, "L1");
        PwmSettings fr = m.toParams();
        // A negative compensation makes derive work it out from slopeVoltage: 0.1 · fsw · gm · L /
        // Vout.
        fr.slopeCompensation = -1;
        fr.slopeVoltage = 0.1;
        fr = m.derive(fr);
        assertEquals(0.1 * 300e3 * 15.1 * l / 5, fr.slopeCompensation, 1e-9);
        // An explicit compensation of 1 is refused by derive.
        fr.slopeCompensation = 1;
        try {
            m.derive(fr);
            fail();
        } catch (CircuitException expected) {
        }
        fr = m.toParams();
        fr.senseResistance = 0;
        try {
            m.derive(fr);
            fail();
        } catch (CircuitException expected) {
        }
        // In voltage mode the DC gain is input voltage over ramp, 10 / 2 = 5.
        m.setEnabled(true);
        m.setRampVoltage(2);
        assertEquals(10 / 2.0, dc(m), 1e-9);
        assertEquals("Fdp", m.getPoleNames()[0]);
    }

    @Test
    public void changedPartIsTakenAndRecomputed() throws CircuitException {
        PwmConverterModel m = design(Topology.BuckBasic, "Vout", "5");
        double l = 2 * part(m, "L1");
        // Doubling L1 is accepted as given, and Cout is resized from it: the ripple current halves
        // to 1 A, so Cout is about 8.3 uH·F less, near 8.3 uF.
        m.applyParameter("L1", l, null, null);
        assertEquals(l, part(m, "L1"), 0);
        double cout = (36 - 5) * (5.5 / 36.5) / (300e3 * l) / (8 * 300e3 * 0.05);
        assertEquals(cout, part(m, "Cout"), cout * 1e-9);
        try {
            // l / 4 is half the designed inductance, which must be refused.
            m.applyParameter("L1", l / 4, null, null);
            fail();
        } catch (CircuitException expected) {
        }
    }
}
