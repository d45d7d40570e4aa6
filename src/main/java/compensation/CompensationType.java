/*
 * Lists the compensator kinds in the order the combo box shows them, and maps each kind to a fresh
 * Schematic through createSchematic. The switch has no default branch, so adding a constant
 * without a case stops the switch expression from compiling.
 */
package compensation;

import gui.TheApp;

/**
 * Kinds of voltage feedback compensator, in combo box order.
 */
public enum CompensationType {
	CompensationOpAmpTypeI, CompensationOpAmpTypeII, CompensationOpAmpTypeIIa, CompensationOpAmpTypeIII,
	CompensationOTATypeI, CompensationOTATypeII, CompensationOTATypeIII,
	CompensationOpAmpOptoTypeII, CompensationOpAmpOptoPullDownTypeII, CompensationOpAmpOptoPullDownNoFastLaneTypeII,
	CompensationShuntTypeII, CompensationShuntNoFastLaneTypeII, CompensationShuntTypeIII, CompensationShuntNoFastLaneTypeIII;

	/**
	 * Set once per constant from the translated constant name, so the translator must be usable
	 * when the enum class is first initialized.
	 */
	private final String label;

	CompensationType() {
		label = TheApp.translate(name());
	}

	/**
	 * Returns the translated label rather than name(), so a combo box of these constants shows
	 * readable text.
	 */
	@Override
	public final String toString() {
		return label;
	}

	/** Creates a new compensator of this kind. */
	public final Schematic createSchematic() {
		// Returns a new object on each call, so callers never share compensator state.
		return switch (this) {
			case CompensationOpAmpTypeI -> new OpAmpTypeICompensation();
			case CompensationOpAmpTypeII -> new TypeIICompensator();
			case CompensationOpAmpTypeIIa -> new OpAmpTypeIIaCompensation();
			case CompensationOpAmpTypeIII -> new OpAmpCompensator();
			case CompensationOTATypeI -> new CompensationOta();
			case CompensationOTATypeII -> new OtaCompensatorModel();
			case CompensationOTATypeIII -> new TypeIIICompensator();
			case CompensationOpAmpOptoTypeII -> new OptoFeedbackCompensation();
			case CompensationOpAmpOptoPullDownTypeII -> new OptoPullDownTypeIICompensation();
			case CompensationOpAmpOptoPullDownNoFastLaneTypeII -> new OptoPullDownNoFastLaneTypeIICompensation();
			case CompensationShuntTypeII -> new Type2ShuntCompensation();
			case CompensationShuntNoFastLaneTypeII -> new ShuntNoFastLaneTypeIICompensation();
			case CompensationShuntTypeIII -> new ShuntTypeIIICompensation();
			case CompensationShuntNoFastLaneTypeIII -> new ShuntRegCompensation();
		};
	}
}
