package compensation;

import core.CircuitException;
import core.PropertyItem;

/** Compensate steps shared by the compensator tests. */
final class Networks {

	private Networks() {
	}

	/** Compensate on the current inputs with the given R and C series. */
	static Schematic compensate(CompensationType type, double[] r, double[] c) throws CircuitException {
		// calculate must run on the state before computeParts, which designs from its results. r
		// and c may be null.
		Schematic s = type.createSchematic();
		s.calculate(s.getState());
		s.computeParts(r, c);
		return s;
	}

	static double v(Schematic s, String part) {
		// primaryValue is the part's shown value, the one the tests compare with series values.
		return s.getParameter(part, false).primaryValue;
	}

	static void put(Schematic s, String key, String value) {
		// Keys the type lacks are skipped, so one input set can be applied to every type.
		if (s.getState().containsKey(key))
			((PropertyItem) s.getState().get(key)).value = value;
	}
}
