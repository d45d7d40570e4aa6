package compensation;

import gui.TheApp;

/**
 * Kinds of voltage feedback compensator, in combo box order.
 */
public enum CompensationType {
	CompensationOpAmpTypeI;

	private final String label;

	CompensationType() {
		label = TheApp.translate(name());
	}

	@Override
	public final String toString() {
		return label;
	}

	/** Creates a new compensator of this kind. */
	public final Schematic createSchematic() {
		switch (this) {
			default: return new OpAmpTypeICompensation();
		}
	}
}
