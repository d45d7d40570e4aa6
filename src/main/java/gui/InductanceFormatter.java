/*
 * Formats inductance values through Units.formatInductanceSpaced; one constructor can also start a
 * separate thread that shows a timed message over a given component.
 */
package gui;

import javax.swing.JComponent;

import core.Units;
import core.ValueFormatter;

final class InductanceFormatter implements ValueFormatter
{
////////////
// construct
//////////////////////////////////////////////////////////////////

	InductanceFormatter()
	{
	}

	// shows a timed message over the component, when both are given
	public InductanceFormatter(final JComponent component, final String message)
	{
		// A null argument skips the thread; otherwise the message stays up for 3500 ms.
		if (component != null && message != null)
			new Thread(new TimedMessage(message, component)).start();
	}

//////////
// format
//////////////////////////////////////////////////////////////////

	public final String format(final double value)
	{
		return Units.formatInductanceSpaced(value);
	}
}
