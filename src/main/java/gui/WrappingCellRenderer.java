/*
 * Renders table cells as word-wrapped multi-line text and resizes each row to fit its text.
 */
package gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

@SuppressWarnings("serial")
// just draw a multiline text for table cell display
final class WrappingCellRenderer extends JTextArea implements TableCellRenderer {
	WrappingCellRenderer(JTable table) {
		setFont(table.getFont());
		// set text wrapping parameters
		setWrapStyleWord(true);
		setLineWrap(true);
	}

	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		setText(value.toString());
		if (isSelected) {
			// Colors come from the look-and-feel table keys, so the cell matches the selection
			// state of the other cells.
			setBackground(UIManager.getColor("Table.selectionBackground"));
			setForeground(UIManager.getColor("Table.selectionForeground"));
		} else {
			setBackground(UIManager.getColor("Table.background"));
			setForeground(UIManager.getColor("Table.foreground"));
		}
		// fit line height to row height, if necessary
		setSize(table.getColumnModel().getColumn(column).getWidth(), Short.MAX_VALUE);
		// Line count is the preferred height divided by the text row height, then multiplied by
		// the table row height. For example, three wrapped lines with a table row height of 16
		// give 48.
		final int height = table.getRowHeight() * (getPreferredSize().height / getRowHeight());
		// The row height is set only when it differs, so an unchanged row is not reset on every
		// render.
		if (table.getRowHeight(row) != height)
			table.setRowHeight(row, height);
		return this;
	}
}
