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
			case CompensationOpAmpTypeI: return new OpAmpTypeICompensation();
			case CompensationOpAmpTypeII: return new TypeIICompensator();
			case CompensationOpAmpTypeIIa: return new TypeIICompensation();
			case CompensationOpAmpTypeIII: return new OpAmpCompensator();
			case CompensationOTATypeI: return new CompensationOta();
			case CompensationOTATypeII: return new OtaCompensatorModel();
			case CompensationOTATypeIII: return new TypeIIICompensator();
			case CompensationOpAmpOptoTypeII: return new OptoFeedbackCompensation();
			case CompensationOpAmpOptoPullDownTypeII: return new OptoTypeIICompensator();
			case CompensationOpAmpOptoPullDownNoFastLaneTypeII: return new OptoPullDownCompensation();
			case CompensationShuntTypeII: return new Type2ShuntCompensation();
			case CompensationShuntNoFastLaneTypeII: return new TypeIICompensator2();
			case CompensationShuntTypeIII: return new ShuntTypeIIICompensation();
			case CompensationShuntNoFastLaneTypeIII: return new ShuntRegCompensation();
			default: return new OpAmpTypeICompensation();
		}
	}
}
