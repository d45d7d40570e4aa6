package gui;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

final class ComboPopupResizer implements PopupMenuListener
{
//////////
// fields
//////////////////////////////////////////////////////////////////

	boolean
		allowHorizontalScroll = true,
		widenToContent;

	int
		maxWidth = -1;

	JScrollPane
		scrollPane;

/////////////
// constructs
/////////////////////////////////////////////////////////////////

	public ComboPopupResizer()
	{
		this(false);
	}

	public ComboPopupResizer(final byte ignored)
	{
		this(true);
	}

	private ComboPopupResizer(final boolean widenToContent)
	{
		allowHorizontalScroll = true;
		this.widenToContent = widenToContent;
		maxWidth = -1;
	}

/////////////
// listener
/////////////////////////////////////////////////////////////////

	public final void popupMenuWillBecomeVisible(final PopupMenuEvent e)
	{
		final JComboBox combo = (JComboBox) e.getSource();

		if (combo.getItemCount() == 0) return;

		Object child = combo.getAccessibleContext().getAccessibleChild(0);

		// only a basic combo popup can be adjusted
		if (!(child instanceof BasicComboPopup)) return;

		SwingUtilities.invokeLater(new PopupAdjustTask(this, child));
	}

	public final void popupMenuWillBecomeInvisible(final PopupMenuEvent e)
	{
		if (scrollPane != null) scrollPane.setHorizontalScrollBar(null);
	}

	public final void popupMenuCanceled(final PopupMenuEvent e)
	{
	}

/////////
// helper
//////////////////////////////////////////////////////////

	/**
	 *  Get the width of the vertical scrollbar if it will be present
	 *
	 * @param  popup the combo box popup
	 * @param  scrollPane the popup's scroll pane
	 *
	 * @return the width of the vertical scrollbar
	 */
	static int scrollBarWidth(final BasicComboPopup popup, final JScrollPane scrollPane)
	{
		final JComboBox combo = (JComboBox) popup.getInvoker();
		return combo.getItemCount() > combo.getMaximumRowCount() ? scrollPane.getVerticalScrollBar().getPreferredSize().width : 0;
	}
}
