package gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Popup;
import javax.swing.PopupFactory;

final class TimedMessage implements Runnable
{
//////////
// fields
//////////////////////////////////////////////////////////////////

	// the message to display and the
	// component used as an invoker
	private final String
		message;

	private final JComponent
		owner;

	// how long the message is shown
	private final long
		durationMs;

////////////
// construct
//////////////////////////////////////////////////////////////////

	TimedMessage(final String message, final JComponent invoker)
	{
		this.message    = message;
		this.owner      = invoker;
		durationMs = 3500L;
	}

//////////
// thread
/////////////////////////////////////////////////////////////////

	public final void run()
	{
		// initialize a popup
		Popup popup = null;

		// create and color a label
		try
		{
			final JLabel l = new JLabel(message);
			l.setForeground(Color.BLACK);
			l.setOpaque(true);
			l.setBackground(Color.YELLOW);

			// set the text in a proportionately larger font
			Font f = l.getFont();
			f = f.deriveFont((float) (f.getSize() << 1));
			l.setFont(f);

			// calculate stringwidth in pixels
			final int stringWidth = owner.getFontMetrics(f).stringWidth(message);

			// center the label horizontally over the component, at half its height
			final Point p = owner.getLocationOnScreen();
			final int x = (owner.getWidth() - stringWidth) >> 1;
			popup = PopupFactory.getSharedInstance().getPopup(owner, l, p.x + x, p.y + (owner.getHeight() >> 1));

			popup.show();

			// keep the message up for the set duration
			Thread.sleep(durationMs);
		}
		// ignore any interruptions
		catch(final InterruptedException ex)
		{
		}
		finally
		{
			if (popup != null) popup.hide();
		}
	}

}
