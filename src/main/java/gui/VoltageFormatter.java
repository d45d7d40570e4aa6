/*
 * Turns a voltage value into display text through Units.formatVoltage, serving as a
 * ValueFormatter.
 */
package gui;

import core.Units;
import core.ValueFormatter;

final class VoltageFormatter implements ValueFormatter
{
//////////
// format
//////////////////////////////////////////////////////////////////

	public final String format(final double value)
	{
		return Units.formatVoltage(value);
	}
}
