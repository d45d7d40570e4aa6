/*
 * Tests the push-pull, half-bridge and full-bridge models on their defaults. The expected turns
 * ratio, inductances, capacitors, ESR zero, DC gain and LC pole are all recomputed from the same
 * inputs. Out-of-range part values must be rejected without changing the part.
 */
package converter;

import static converter.Stages.*;
import static org.junit.Assert.*;

import core.CircuitException;
import core.Complex;
import core.Units;
import gui.TheApp;
import org.junit.Test;

public class BridgeStagesTest {

    /**
     * VF is added to Vo as the secondary's voltage, DC scales Vin in the turns ratio, and SLOPE
     * and GM enter the current-mode gain.
     */
    private static final double VF = 0.5, DC = 0.46, SLOPE = 0.55, GM = 15.1;

    // Defaults designed; the half bridge puts Vin/2 on its primary. n, T1 and L1 from the maximum duty cycle and
    // the magnetizing and inductor ripple, Cin / Cout from 1 % ripple, ESR = |Z(Cout)| at fsw, so Fz.esr = fsw.
    private static void checkDesign(Topology t, double vin, double vmax, double vo, double io, double fsw,
            double dImag, double dImax, boolean half) throws CircuitException {
        PwmConverterModel m = design(t, null, null);
        // The half bridge drives its primary with Vin/2, so its factor is 1 instead of 2. For
        // push-pull with Vin 6 V and Vo 50 V, vs = 50.5 V and n = 2 × 6 × 0.46 / 50.5 ≈ 0.109.
        double vs = vo + VF, n = (half ? 1 : 2) * vin * DC / vs;
        // For the push-pull case, 16 − 50.5 × 0.109 ≈ 10.48 V, so L1 = 50.5 × 10.48 / (2 × 200 kHz
        // × 0.4 × 6 × 16) ≈ 34.5 µH.
        double l = vs * ((half ? vmax / 2 : vmax) - vs * n) / ((half ? 1 : 2) * fsw * dImax * io * vmax);
        assertClose(n, part(m, "TR"));
        assertClose(vs * n * n / (2 * fsw * io * dImag), part(m, "T1"));
        assertClose(l, part(m, "L1"));
        assertClose((vo + 2 * VF) * io / vin / (2 * 0.01 * vin * fsw), part(m, "Cin"));
        double cout = dImax * io / (16 * fsw * 0.01 * vo);
        assertClose(cout, part(m, "Cout"));
        assertClose(fsw, m.getZeroFrequencies()[0]);
        assertEquals(m.getZeroFrequencies().length, m.getZeroNames().length);
        // current mode DC gain gm * n * R / (1 + alfa * R), the output sees 2 fsw and a duty of 2 * DC
        double r = vo / io, d2 = 2 * DC;
        // alfa uses the doubled duty d2 = 0.92 and divides by 2·fsw·L, since the output sees twice
        // the switching frequency.
        double alfa = ((1 - d2) * SLOPE * vo / (vin / n - vo - VF) + 0.5 - d2) / (2 * fsw * l);
        assertClose(GM * n * r / (1 + alfa * r), m.solve(new double[] {0}, new Complex[1])[0].magnitude());
        // After setEnabled(true), the DC magnitude becomes Vin/n instead of the current-mode gain.
        m.setEnabled(true);
        assertClose(vin / n, m.solve(new double[] {0}, new Complex[1])[0].magnitude());
        assertClose(1 / (2 * Math.PI * Math.sqrt(l * cout)), m.getPoleFrequencies()[0]);
        assertFalse(m.getParameters().isEmpty());
        assertFalse(m.getSchematicShapes().isEmpty());
    }

    @Test
    public void pushPull() throws CircuitException {
        checkDesign(Topology.PushPullBasic, 6, 16, 50, 6, 200e3, 0.06, 0.4, false);
    }

    @Test
    public void halfBridge() throws CircuitException {
        checkDesign(Topology.HalfBridgeBasic, 80, 440, 12, 10, 200e3, 0.1, 0.2, true);
    }

    @Test
    public void fullBridge() throws CircuitException {
        checkDesign(Topology.FullBridgeBasic, 36, 75, 3.3, 30, 240e3, 0.1, 0.2, false);
    }

    private static void assertRejected(PwmConverterModel m, String ref, double value, String message) {
        try {
            m.applyParameter(ref, value, null, null);
            fail(ref + " " + value);
        } catch (CircuitException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void partsOutOfRangeAreRejected() throws CircuitException {
        for (Topology t : new Topology[] {Topology.PushPullBasic, Topology.HalfBridgeBasic, Topology.FullBridgeBasic}) {
            PwmConverterModel m = design(t, null, null);
            double n = part(m, "TR"), t1 = part(m, "T1"), l = part(m, "L1");
            // vin and vo only feed the limits in the expected messages for Ri and Ro.
            double vin = m.inputVoltage, vo = m.loadResistance;
            assertRejected(m, "Cout", 0, TheApp.translateFormat("SchExInvalidVal2", "Cout", Units.formatGeneral(0)));
            // L1 and T1 may not go below their designed values; halving either is rejected, and
            // the message quotes the designed value.
            assertRejected(m, "L1", l / 2, TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(l)));
            assertRejected(m, "T1", t1 / 2, TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(t1)));
            // TR is allowed between 0.5·n and n. The values 1.1·n and 0.4·n fall outside, and each
            // message quotes the limit it crossed.
            assertRejected(m, "TR", n * 1.1, TheApp.translateFormat("SchExMustNotGreaterThan1", Units.formatGeneral(n)));
            assertRejected(m, "TR", n * 0.4, TheApp.translateFormat("SchExMustNotLessThan1", Units.formatGeneral(0.5 * n)));
            assertRejected(m, "Ri", vin / 2, TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(vin / 2)));
            assertRejected(m, "Ro", vo / 2, TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(vo / 2)));
            assertRejected(m, "D1", 3, TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(3)));
            // After all the rejections, L1 still holds its designed value, so a rejected change
            // leaves the part as it was.
            assertClose(l, part(m, "L1"));
        }
    }
}
