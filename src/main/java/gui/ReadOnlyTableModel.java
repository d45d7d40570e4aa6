/*
 * A table model that starts with no rows under the given column names and refuses edits to every
 * cell.
 */
package gui;

import javax.swing.table.DefaultTableModel;

// a TableModel with immutable cells

final class
ReadOnlyTableModel
extends DefaultTableModel
{
	ReadOnlyTableModel(final Object[] columnNames){	super(columnNames, 0);	}
	
	@Override
	public final boolean
	isCellEditable
	(
		final int row,
		final int column
	){
		return false;
	}
}
