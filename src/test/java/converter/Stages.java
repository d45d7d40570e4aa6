package converter;

import static org.junit.Assert.assertEquals;

import core.CircuitException;
import core.PropertyItem;

/** Design steps and checks shared by the power-stage tests. */
final class Stages {

    private Stages() {
    }

    /** Design on the defaults, with one input changed when key is given. */
    static PwmConverterModel design(Topology t, String key, Object value) throws CircuitException {
        PwmConverterModel m = t.createModel();
        if (key != null) {
            ((PropertyItem) m.getState().get(key)).value = value;
        }
        // Parts are computed only after calculate has run on the edited state.
        m.calculate(m.getState());
        m.computeParts(null, null);
        return m;
    }

    static double part(PwmConverterModel m, String ref) {
        return m.getParameter(ref, false).primaryValue;
    }

    static void assertClose(double expected, double actual) {
        // The tolerance is relative, 1e-9 of expected, so an expected 0 needs an exact match.
        assertEquals(expected, actual, Math.abs(expected) * 1e-9);
    }
}
