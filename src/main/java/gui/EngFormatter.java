package gui;

import javax.swing.JComponent;

import core.Units;
import core.ValueFormatter;

final class EngFormatter implements ValueFormatter
{
////////////
// construct
//////////////////////////////////////////////////////////////////

	EngFormatter()
	{
	}

	// shows a timed message over the component, when both are given
	public EngFormatter(final JComponent component, final String message)
	{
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
