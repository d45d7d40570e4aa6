/*
 * Turns a conductance value into display text through Units.formatConductance, serving as a
 * ValueFormatter.
 */
package gui;

import core.Units;
import core.ValueFormatter;

final class ConductanceFormatter implements ValueFormatter
{
//////////
// format
//////////////////////////////////////////////////////////////////

	public final String format(final double value)
	{
		return Units.formatConductance(value);
	}
}
