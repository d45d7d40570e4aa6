/*
 * Conductance units whose multiplier to siemens feeds getScale and whose label feeds toString.
 */
package gui;

import core.Scale;
import core.Units;

enum ConductanceUnit implements Scale
{
	uS (1.0e-6),
	mS (1.0e-3),
	S (1.0e+0);

	private final String
		label ;

	private final double
		value ;

	ConductanceUnit(final double value)
	{
		// The label is built once, when the enum initializes.
		this.label = Units.formatWithSymbol(value, TheApp.translate("LblSiemens"));
		this.value = value;
	}

	public final String toString()
	{
		return label;
	}

	public final double getScale()
	{
		return value;
	}

}
