package gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Resizes and places a combo box popup. It writes resizer.scrollPane, which the later steps read.
 */
final class PopupAdjustTask implements Runnable
{
//////////
// fields
//////////////////////////////////////////////////////////////////

	private ComboPopupResizer resizer;
	private final Object
		popup;

////////////
// construct
//////////////////////////////////////////////////////////////////

	PopupAdjustTask(final ComboPopupResizer resizer, final Object popup)
	{
		this.resizer = resizer;
		this.popup = popup;
	}

//////////
// thread
/////////////////////////////////////////////////////////////////

	public final void run()
	{
		// popup must be a BasicComboPopup, or this cast throws ClassCastException.
		final BasicComboPopup popup = (BasicComboPopup) this.popup;
		final ComboPopupResizer resizer = this.resizer;

		// get the list
		final JList list = popup.getList();

		// get the scroll pane
		resizer.scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, list);

		// widen the popup to the list's preferred width,
		// plus the vertical scroll bar and a small margin
		if (resizer.widenToContent)
		{
			// E.g. a list 180 wide and a scroll bar 15 wide give 200. A maxWidth of 150 caps that,
			// but a current width of 170 still wins below.
			int width = popup.getList ().getPreferredSize().width + 5 +
					ComboPopupResizer.scrollBarWidth(popup, resizer.scrollPane);
			// cap at the maximum width, if one is set
			if (resizer.maxWidth != -1) width = Math.min(width, resizer.maxWidth);

			// never narrower than the current preferred width
			final Dimension d = resizer.scrollPane.getPreferredSize();
			d.width = Math.max(width, d.width);
			resizer.scrollPane.setPreferredSize(d);
			// Maximum equals preferred, so layout cannot stretch the pane beyond it.
			resizer.scrollPane.setMaximumSize(d);
		}

		// reset scrollbar position
		final JViewport viewport = resizer.scrollPane.getViewport();
		final Point p = viewport.getViewPosition();
		// Only the horizontal position is reset; the vertical one is kept.
		p.x = 0;
		viewport.setViewPosition(p);

		// remove horizontal scrolling if it is not allowed
		if (!resizer.allowHorizontalScroll)
		{
			resizer.scrollPane.setHorizontalScrollBar(null);
		}
		else // re-enable if horizontal scroll bar has been removed
		{
			JScrollBar scrollBar = resizer.scrollPane.getHorizontalScrollBar();
			// A previous run may have removed the bar by setting it to null.
			if (scrollBar == null)
			{
				scrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
				resizer.scrollPane.setHorizontalScrollBar(scrollBar);
				resizer.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			}

			// adjust the height of the popup to accommodate
			// the horizontal scrollbar
			final JScrollPane scrollPane = resizer.scrollPane;

			// When the content is wider, the horizontal bar shows, so the height grows by the
			// bar's height rather than the bar taking list rows.
			if ((list.getPreferredSize().width + ComboPopupResizer.scrollBarWidth(popup, scrollPane)) > scrollPane.getPreferredSize().width)
			{
				final Dimension preferred = resizer.scrollPane.getPreferredSize();
				preferred.height += scrollBar.getPreferredSize().height;
				resizer.scrollPane.setPreferredSize(preferred);
				resizer.scrollPane.setMaximumSize(preferred);
				resizer.scrollPane.revalidate();
			}
		}

		// reposition the popup below the invoker
		final Component invoker = popup.getInvoker();

		// getLocationOnScreen throws IllegalComponentStateException if the invoker is not showing.
		final Point location = invoker.getLocationOnScreen();
		final int height = invoker.getPreferredSize().height;

		// The first call sits one pixel higher, so the second is always a change of position.
		popup.setLocation(location.x, location.y + height - 1);
		popup.setLocation(location.x, location.y + height);
	}

}
