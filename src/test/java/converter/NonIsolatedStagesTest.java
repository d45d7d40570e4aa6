/*
 * Designs the boost, inverting buck-boost, SEPIC, Zeta and Cuk stages and checks their inductors,
 * capacitors, poles, zeros and DC gains. It also checks how coupled and uncoupled inductors
 * differ, which inputs and part values are refused, and how negative-output stages treat slope
 * compensation. Each test designs on the defaults through the Stages helpers and then reads parts
 * or solves the same model.
 */
package converter;

import static converter.Stages.*;
import static org.junit.Assert.*;

import core.CircuitException;
import core.Complex;
import core.PropertyItem;
import core.Units;
import gui.TheApp;
import org.junit.Test;

public class NonIsolatedStagesTest {

    /**
     * Magnitude of the response at frequency f. With f = 0 it gives the DC gain.
     */
    private static double gain(PwmConverterModel m, double f) {
        return m.solve(new double[] {f}, new Complex[1])[0].magnitude();
    }

    // voltage mode DC gain Vin / ((1 - D)^2 * Vramp), Vramp = 1
    private static void assertVoltageModeGain(PwmConverterModel m, double vin, double d) {
        // Switches the model to voltage mode, which stays set for later solves.
        m.setEnabled(true);
        assertEquals(vin / ((1 - d) * (1 - d)), gain(m, 0), 1e-9);
    }

    @Test
    public void boost() throws CircuitException {
        PwmConverterModel m = design(Topology.BoostBasic, null, null);
        // dmin and dmax are about 0.613 and 0.742 for the 6 V and 4 V input ends, with 0.5 V added
        // to the output.
        double dmin = (15.5 - 6) / 15.5, dmax = (15.5 - 4) / 15.5, fsw = 600e3;
        double l = 6 * dmin / (fsw * 0.25 * (15.5 / 6));
        double cout = dmax / (fsw * 0.15);
        assertClose(l, part(m, "L1"));
        assertClose(cout, part(m, "Cout"));
        assertClose(15.5 / 4 * dmax / (0.04 * fsw), part(m, "Cin"));
        // The second zero is 4 · (1 - dmax) / (2π · L1), taken at the 4 V input.
        assertClose(4 * (1 - dmax) / (2 * Math.PI * l), m.getZeroFrequencies()[1]);
        assertVoltageModeGain(m, 4, dmax);
        assertClose((1 - dmax) / (2 * Math.PI * Math.sqrt(cout * l)), m.getPoleFrequencies()[0]);
    }

    @Test
    public void invertingBuckBoost() throws CircuitException {
        PwmConverterModel m = design(Topology.InvBuckBoostBasic, null, null);
        double dmin = 15.5 / 29.5, dmax = 15.5 / 25.5, fsw = 300e3;
        double l = dmin * dmin * 14 * 14 / (fsw * 0.5 * 0.7 * 15.5);
        double cout = 0.7 * dmax / (fsw * 0.15);
        assertClose(l, part(m, "L1"));
        assertClose(cout, part(m, "Cout"));
        // current mode: flat up to a tenth of its pole Fp
        double fp = m.getPoleFrequencies()[0];
        // Current-mode response at a tenth of the first pole stays within 2 % of DC.
        assertEquals(1, gain(m, fp / 10) / gain(m, 0), 0.02);
        assertVoltageModeGain(m, 10, dmax);
        assertClose((1 - dmax) / (2 * Math.PI * Math.sqrt(cout * l)), m.getPoleFrequencies()[0]);
    }

    // SEPIC, Zeta and Cuk on 8..18 V in, |Vout| 12 V, 1 A, 500 kHz, 25 % ripple: coupled L1 = L2 = L/(1 + K)
    private static final double D_MIN = 12.5 / 30.5, D_MAX = 12.5 / 20.5, FSW = 500e3;
    /**
     * L = 18 · D_MIN / (FSW · 0.25 · 12.5 / 18), about 85 uH.
     */
    private static final double L = 18 * D_MIN / (FSW * 0.25 * 12.5 / 18);

    @Test
    public void sepic() throws CircuitException {
        PwmConverterModel m = design(Topology.SepicBasic, null, null);
        assertClose(L / 1.99, part(m, "L1"));
        assertClose(L / 1.99, part(m, "L2"));
        assertClose(2 * D_MAX / (FSW * 0.12), part(m, "Cout"));
        assertClose(12.5 / 8 * D_MAX / (0.08 * FSW), part(m, "Cin"));
        assertVoltageModeGain(m, 8, D_MAX);
    }

    @Test
    public void zeta() throws CircuitException {
        PwmConverterModel m = design(Topology.ZetaBasic, null, null);
        assertClose(L / 1.83, part(m, "L1"));
        assertClose(L / 1.83, part(m, "L2"));
        assertClose(12.5 / 8 / (0.08 * FSW), part(m, "Cin"));
        assertVoltageModeGain(m, 8, D_MAX);
    }

    @Test
    public void cuk() throws CircuitException {
        PwmConverterModel m = design(Topology.CukBasic, null, null);
        assertEquals(-12, m.getOutputVoltage(), 0);
        assertClose(L / 1.99, part(m, "L1"));
        assertClose(12.5 / 8 * D_MAX / (0.08 * FSW), part(m, "Cin"));
        assertVoltageModeGain(m, 8, D_MAX);
    }

    @Test
    public void uncoupledInductorsAreSizedApart() throws CircuitException {
        for (Topology t : new Topology[] {Topology.SepicBasic, Topology.ZetaBasic, Topology.CukBasic}) {
            PwmConverterModel coupled = design(t, null, null);
            // Option 1 of the L choice is the uncoupled form, read from the model's own state.
            Object uncoupled = ((PropertyItem) coupled.getState().get("L")).options[1];
            PwmConverterModel m = design(t, "L", uncoupled);
            assertClose(L, part(m, "L1"));
            // L2 drops the 12.5 / 18 factor used for L1, so it is sized differently from L1.
            assertClose(18 * D_MIN / (FSW * 0.25), part(m, "L2"));
            // The coupled and uncoupled responses must differ at 10 kHz.
            assertNotEquals(gain(coupled, 1e4), gain(m, 1e4), 1e-3);
        }
    }

    @Test
    public void uncoupledSepicCdcMeetsItsImpedanceBound() throws CircuitException {
        Object uncoupled = ((PropertyItem) Topology.SepicBasic.createModel().getState().get("L")).options[1];
        PwmConverterModel m = design(Topology.SepicBasic, "L", uncoupled);
        // K = 0: Cdc reactance at Fsw a tenth of 1 % Vout / Iout = 0.12 Ohm, well above the 2.66 uF minimum
        assertClose(10 / (2 * Math.PI * FSW * 0.12), part(m, "Cdc"));
    }

    @Test
    public void boostVoutNotAboveVinIsRejected() {
        try {
            design(Topology.BoostBasic, "Vout", "5");
            fail();
        } catch (CircuitException e) {
            // The refusal message carries 6.5 V as the bound Vout must exceed.
            assertEquals(TheApp.translateFormat("PwrExVoutMustBeGreater1", Units.formatVoltage(6.5)), e.getMessage());
        }
    }

    @Test
    public void wrongPartValuesAreRejected() throws CircuitException {
        for (Topology t : new Topology[] {Topology.BoostBasic, Topology.InvBuckBoostBasic, Topology.SepicBasic,
                Topology.ZetaBasic, Topology.CukBasic}) {
            PwmConverterModel m = design(t, null, null);
            String[] refs = {"Cout", "L1", "Ri", "Ro"};
            // In order: zero Cout, half of L1, half the input voltage for Ri, and half of |Vout|
            // for Ro.
            double[] values = {0, 0.5 * part(m, "L1"), 0.5 * m.inputVoltage, 0.5 * Math.abs(m.getOutputVoltage())};
            for (int i = 0; i < refs.length; i++) {
                try {
                    m.applyParameter(refs[i], values[i], null, null);
                    fail(t + " " + refs[i]);
                } catch (CircuitException expected) {
                }
            }
            // Only stages with a coupling factor K are checked, and K = 1.1 is refused.
            if (m.getParameter("K", false) != null) {
                try {
                    m.applyParameter("K", 1.1, null, null);
                    fail(t + " K");
                } catch (CircuitException expected) {
                }
            }
        }
    }

    @Test
    public void negativeOutputStagesTakeSlopeAsVsl() throws CircuitException {
        for (Topology t : new Topology[] {Topology.InvBuckBoostBasic, Topology.CukBasic}) {
            PwmConverterModel m = design(t, null, null);
            PwmSettings fr = m.derive(m.toParams());
            assertTrue(t.toString(), fr.slopeVoltage > 0);
            double vsl = fr.slopeVoltage;
            // A negative compensation is derived again from the slope voltage. It comes out as
            // 0.55 and leaves slopeVoltage unchanged.
            fr.slopeCompensation = -1;
            fr = m.derive(fr);
            assertClose(0.55, fr.slopeCompensation);
            assertClose(vsl, fr.slopeVoltage);
        }
    }
}
