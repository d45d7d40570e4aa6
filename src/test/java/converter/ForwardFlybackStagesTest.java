/*
 * Designs forward, two-switch forward, flyback and active clamp forward stages and checks their
 * transformer, inductor, capacitor and clamp values, their DC gains in both control modes, and how
 * a changed part moves the others. vmax reads a part's voltage rating from its parameter extras,
 * and gain toggles the control mode on the model before solving. The active clamp checks share
 * constants derived from its default ratings, and clamp recomputes the clamp voltage from them.
 */
package converter;

import static converter.Stages.*;
import static org.junit.Assert.*;

import core.CircuitException;
import core.Complex;
import core.Parameter;
import core.Units;
import gui.TheApp;
import java.util.ArrayList;
import org.junit.Test;

public class ForwardFlybackStagesTest {

    /**
     * Scans the parameters for ref and returns the second string of the first entry in its extras
     * list, or null when no parameter has that name.
     */
    private static String vmax(PwmConverterModel m, String ref) {
        for (Object o : m.getParameters()) {
            Parameter p = (Parameter) o;
            if (p.name.equals(ref)) {
                return ((String[]) ((ArrayList) p.extras).get(0))[1];
            }
        }
        return null;
    }

    private static double gain(PwmConverterModel m, boolean voltageMode) {
        // setEnabled(true) selects voltage mode before the 0 Hz solve, so the mode stays set on m
        // afterwards.
        m.setEnabled(voltageMode);
        return m.solve(new double[] {0}, new Complex[1])[0].magnitude();
    }

    // forward-type current mode DC gain: gm n Vo/Io / (1 + alfa Vo/Io), slope ratio 0.55, gm 15.1, Vf 0.5
    private static double forwardCmGain(double n, double l, double vin, double vo, double io, double fsw) {
        // gm is scaled by the turns ratio n. The duty d includes the 0.5 V drop, reflected through
        // n.
        double k = 15.1 * n, d = n * (vo + 0.5) / vin;
        double a = 0.55 * vo / (k * l), b = (vin / n - vo - 0.5) / (k * l);
        double alfa = ((1 - d) * a / b + 0.5 - d) / (fsw * l);
        return k * vo / io / (1 + alfa * vo / io);
    }

    // forward and two-switch forward on 20..36 V, 12 V, 5 A, 200 kHz, Dmax 45 %, 10 % magnetizing, 20 % ripple
    private static void assertForwardDefaults(PwmConverterModel m) {
        // n = 0.45 · 20 / 12.5 = 0.72. L1 is sized at the 36 V input, 12.5 · (36 - 9) / (200 kHz ·
        // 0.2 · 5 · 36), about 46.9 uH.
        double n = 0.45 * 20 / 12.5, fsw = 200e3, l = 12.5 * (36 - 12.5 * n) / (fsw * 0.2 * 5 * 36);
        assertClose(n, part(m, "TR"));
        // Magnetizing inductance is 12.5 · 0.72² / (200 kHz · 0.1 · 5), about 64.8 uH.
        assertClose(12.5 * n * n / (fsw * 0.1 * 5), part(m, "T1"));
        assertClose(l, part(m, "L1"));
        assertClose(0.2 * 5 / (8 * fsw * 0.12), part(m, "Cout"));
        assertClose(6 / n / (2 * 0.2 * fsw), part(m, "Cin"));
        assertClose(fsw, m.getZeroFrequencies()[0]);
        assertClose(forwardCmGain(n, l, 20, 12, 5, fsw), gain(m, false));
        // Voltage-mode DC gain at the 20 V input is 20 / n, about 27.8.
        assertClose(20 / n, gain(m, true));
        assertFalse(m.getParameters().isEmpty());
    }

    @Test
    public void forward() throws CircuitException {
        assertForwardDefaults(design(Topology.ForwardBasic, null, null));
    }

    @Test
    public void twoSwitchForward() throws CircuitException {
        assertForwardDefaults(design(Topology.ForwardTwoSwBasic, null, null));
    }

    // a lower turns ratio raises the minimum L1, a higher one the minimum T1; the parts follow their minimum
    @Test
    public void twoSwitchForwardTurnsRatioKeepsPartsAtTheirMinimum() throws CircuitException {
        PwmConverterModel m = design(Topology.ForwardTwoSwBasic, null, null);
        // 0.6 · nmax lowers the ratio. L1 must grow to its new minimum, while T1 keeps its old
        // value.
        double nmax = part(m, "TR"), n = 0.6 * nmax, t1 = part(m, "T1");
        m.applyParameter("TR", n, null, null);
        assertClose(12.5 * (36 - 12.5 * n) / (200e3 * 0.2 * 5 * 36), part(m, "L1"));
        // T1 is set to the smaller minimum of the lowered ratio. Going back to nmax must then
        // raise it to t1 again.
        m.applyParameter("T1", 12.5 * n * n / (200e3 * 0.1 * 5), null, null);
        m.applyParameter("TR", nmax, null, null);
        assertClose(t1, part(m, "T1"));
    }

    @Test
    public void flybackOutputRippleResizesCoutAndItsEsr() throws CircuitException {
        PwmConverterModel m = design(Topology.FlybackBasic, null, null);
        double cout = part(m, "Cout");
        // A ripple value of 0.1, presumably double the default, halves Cout. The ESR zero staying
        // at 200 kHz shows the ESR was resized with it.
        m.applyParameter("Ro", 0.1, null, null);
        assertClose(cout / 2, part(m, "Cout"));
        assertClose(200e3, m.getZeroFrequencies()[0]);
    }

    // flyback on 37..57 V, 5 V, 2 A, 200 kHz, Dmax 50 %, DCM
    @Test
    public void flyback() throws CircuitException {
        PwmConverterModel m = design(Topology.FlybackBasic, null, null);
        // n = 37 / 5.5, about 6.73, and L1 = 0.25 · 37² / (5.5 · 4 · fsw), about 77.8 uH.
        double n = 37 / 5.5, fsw = 200e3, l = 0.25 * 37 * 37 / (5.5 * 4 * fsw);
        assertClose(n, part(m, "TR"));
        assertClose(l, part(m, "L1"));
        // With these values x works out to exactly 0.5, so Cout = 2.25 · 2 / (4 · fsw · 0.05),
        // about 112.5 uF.
        double x = Math.sqrt(2 * fsw * 5.5 * 2 * l / (n * n)) / 5.5;
        assertClose((x - 2) * (x - 2) * 2 / (4 * fsw * 0.05), part(m, "Cout"));
        assertClose(37 * Math.sqrt(5.5 * fsw / (4 * l)) * l * 15.1 / (37 + 0.55 * 5 * n), gain(m, false));
        assertClose(37 * Math.sqrt(5.5 / (4 * l * fsw)), gain(m, true));
        assertFalse(m.getParameters().isEmpty());
        assertFalse(m.getSchematicShapes().isEmpty());
    }

    @Test
    public void flybackModesSizeTheirOwnWay() throws CircuitException {
        // Each mode takes its own ratio and duty. The CCM L1 is sized with the duty at 57 V, while
        // its gain check uses the duty at 37 V.
        double fsw = 200e3, nbm = 47 / 5.5, nccm = 37 / 5.5, ntm = Math.sqrt(8) * 37 / (5 * Math.PI);
        double dbm = 5.5 * nbm / (5.5 * nbm + 37), dccm = 5.5 * nccm / (5.5 * nccm + 57);
        double dtm = 1 / (Math.sqrt(8) * 37 / (ntm * Math.PI * 5) + 1);
        Object[] modes = {FlybackMode.BM, FlybackMode.CCM, FlybackMode.TM};
        double[] n = {nbm, nccm, ntm};
        double[] l = {47 * 47 / (8 * 5.5 * 2 * fsw), 57 * dccm * dccm / (0.4 * (11 / 57.0) * fsw), 0.25 * 37 / (2 * (11 / 37.0) * fsw)};
        double[] d = {dbm, 5.5 * nccm / (5.5 * nccm + 37), dtm};
        for (int i = 0; i < modes.length; i++) {
            PwmConverterModel m = design(Topology.FlybackBasic, "M", modes[i]);
            assertClose(n[i], part(m, "TR"));
            assertClose(l[i], part(m, "L1"));
            // Voltage-mode DC gain at the 37 V input is 37 / ((1 - d)² · n) in every mode.
            assertClose(37 / ((1 - d[i]) * (1 - d[i]) * n[i]), gain(m, true));
            assertEquals("Fdp", m.getPoleNames()[0]);
        }
    }

    @Test
    public void flybackInductanceLimitsFollowTheMode() throws CircuitException {
        Object[] modes = {FlybackMode.DCM, FlybackMode.BM, FlybackMode.CCM, FlybackMode.TM};
        // Each factor crosses its mode's limit: above the designed L1 for DCM and TM, below it for
        // BM and CCM.
        double[] wrong = {1.1, 0.4, 0.9, 1.6};
        for (int i = 0; i < modes.length; i++) {
            PwmConverterModel m = design(Topology.FlybackBasic, "M", modes[i]);
            double l = part(m, "L1");
            try {
                m.applyParameter("L1", wrong[i] * l, null, null);
                fail(modes[i].toString());
            } catch (CircuitException expected) {
                // Only the DCM message is checked. It names the designed L1 as the upper bound.
                if (i == 0) {
                    assertEquals(TheApp.translateFormat("SchExMustNotGreaterThan1", Units.formatInductanceSpaced(l)),
                            expected.getMessage());
                }
            }
        }
        PwmConverterModel m = design(Topology.FlybackBasic, null, null);
        // Half the DCM inductance is inside the limit, is accepted, and resizes Cout.
        double l = 0.5 * part(m, "L1"), cout = part(m, "Cout");
        m.applyParameter("L1", l, null, null);
        assertClose(l, part(m, "L1"));
        assertNotEquals(cout, part(m, "Cout"), cout * 1e-3);
    }

    // active clamp forward on 36..72 V, 3.3 V, 10 A, 250 kHz, Dmax 60 %, 5 % magnetizing, 20 % ripple
    private static final double N = 0.6 * 36 / 3.8, FS = 250e3, LM = 3.8 * N * N / (FS * 0.05 * 10);
    /**
     * DMIN comes to exactly 0.3. CCLP uses it in the clamp resonance term, giving about 2 nF.
     */
    private static final double DMIN = 3.8 * N / 72, CCLP = 10 * (1 - DMIN) * (1 - DMIN) / (4 * Math.PI * Math.PI * FS * FS * LM);

    private static double clamp(double vin, boolean hiSide) {
        return clamp(vin, hiSide, CCLP);
    }

    private static double clamp(double vin, boolean hiSide, double cclp) {
        // d = 3.8 · N / vin is 0.6 at 36 V. That gives a low-side clamp of 36 / 0.4 = 90 V and a
        // high-side clamp of 36 · 0.6 / 0.4 = 54 V, before the ripple term is added.
        double d = 3.8 * N / vin, v = hiSide ? vin * d / (1 - d) : vin / (1 - d);
        return v + v * (1 - d) * (1 - d) / (8 * cclp * LM * FS * FS);
    }

    @Test
    public void activeClampForward() throws CircuitException {
        PwmConverterModel m = design(Topology.ForwardActiveClampBasic, null, null);
        double l = 3.8 * (72 - 3.8 * N) / (FS * 0.2 * 10 * 72);
        assertClose(N, part(m, "TR"));
        assertClose(LM, part(m, "T1"));
        assertClose(l, part(m, "L1"));
        assertClose(CCLP, part(m, "Cclp"));
        assertClose(2 / (8 * FS * 0.033), part(m, "Cout"));
        assertClose(forwardCmGain(N, l, 36, 3.3, 10, FS), gain(m, false));
        assertClose(36 / N, gain(m, true));
        // The second pole is the LM and Cclp resonance, scaled by 1 - 0.6, the duty at the 36 V
        // input.
        assertClose((1 - 0.6) / (2 * Math.PI * Math.sqrt(LM * CCLP)), m.getPoleFrequencies()[1]);
        assertFalse(m.getSchematicShapes().isEmpty());
    }

    @Test
    public void clampSideSetsTheClampAndSwitchVoltages() throws CircuitException {
        PwmConverterModel low = design(Topology.ForwardActiveClampBasic, null, null);
        // The rating is the worse of the two input extremes. Q1 adds 0.5 V on top.
        double v = Math.max(clamp(36, false), clamp(72, false));
        assertEquals(Units.formatVoltage(v), vmax(low, "Cclp"));
        assertEquals(Units.formatVoltage(v + 0.5), vmax(low, "Q1"));
        PwmConverterModel high = design(Topology.ForwardActiveClampBasic, "ACT", ForwardSide.HiSide);
        assertEquals(Units.formatVoltage(Math.max(clamp(36, true), clamp(72, true))), vmax(high, "Cclp"));
        // On the high side, Q2 sees the input plus the clamp voltage.
        assertEquals(Units.formatVoltage(Math.max(36 + clamp(36, true), 72 + clamp(72, true)) + 0.5), vmax(high, "Q2"));
    }

    @Test
    public void clampCapacitorSetsTheClampVoltagesAndKeepsItsValue() throws CircuitException {
        PwmConverterModel m = design(Topology.ForwardActiveClampBasic, null, null);
        // Doubling Cclp lowers the ripple term, and the rated clamp and Q1 voltages follow it.
        m.applyParameter("Cclp", 2 * CCLP, null, null);
        double v = Math.max(clamp(36, false, 2 * CCLP), clamp(72, false, 2 * CCLP));
        assertEquals(Units.formatVoltage(v), vmax(m, "Cclp"));
        assertEquals(Units.formatVoltage(v + 0.5), vmax(m, "Q1"));
        // A later L1 change must leave the chosen Cclp alone.
        m.applyParameter("L1", 2 * part(m, "L1"), null, null);
        assertClose(2 * CCLP, part(m, "Cclp"));
    }

    @Test
    public void activeClampTurnsRatioKeepsPartsAtTheirMinimum() throws CircuitException {
        PwmConverterModel m = design(Topology.ForwardActiveClampBasic, null, null);
        double n = 0.6 * N;
        m.applyParameter("TR", n, null, null);
        assertClose(3.8 * (72 - 3.8 * n) / (FS * 0.2 * 10 * 72), part(m, "L1"));
        m.applyParameter("T1", 3.8 * n * n / (FS * 0.05 * 10), null, null);
        m.applyParameter("TR", N, null, null);
        assertClose(LM, part(m, "T1"));
    }

    @Test
    public void clampPartsBelowTheirMinimumAreRejected() throws CircuitException {
        PwmConverterModel m = design(Topology.ForwardActiveClampBasic, "ACT", ForwardSide.HiSide);
        try {
            // Half the minimum clamp capacitance is refused, and the message names CCLP.
            m.applyParameter("Cclp", 0.5 * CCLP, null, null);
            fail();
        } catch (CircuitException e) {
            assertEquals(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatCapacitanceSpaced(CCLP)), e.getMessage());
        }
        for (String ref : new String[] {"T1", "L1"}) {
            try {
                // 90 % of the designed T1 or L1 falls below its minimum.
                m.applyParameter(ref, 0.9 * part(m, ref), null, null);
                fail(ref);
            } catch (CircuitException expected) {
            }
        }
        m.applyParameter("Cclp", 2 * CCLP, null, null);
        assertClose(2 * CCLP, part(m, "Cclp"));
    }
}
