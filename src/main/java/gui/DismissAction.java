/*
 * Swing action tied to one dialog window; each time it fires, it hides that window and then
 * disposes of it.
 */
package gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class DismissAction extends AbstractAction
{
//////////
// fields
//////////////////////////////////////////////////////////////////

	private DialogWindow window;

////////////
// construct
//////////////////////////////////////////////////////////////////

	DismissAction(final DialogWindow window)
	{
		super();

		// Held for the action's lifetime, so repeated firings target the same window.
		this.window = window;
	}

/////////
// action
/////////////////////////////////////////////////////////////////

	public final void actionPerformed(final ActionEvent e)
	{
		window.setVisible(false);
		window.dispose();
	}

}
