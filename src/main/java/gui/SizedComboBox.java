package gui;

import java.awt.Dimension;

import javax.swing.JComboBox;

@SuppressWarnings("serial")
// constant size combo boxes
final class SizedComboBox extends JComboBox {
	final Object value;

	SizedComboBox(Object[] items, Object value) {
		super(items);
		this.value = value;
		final Dimension size = getPreferredSize();
		// minimum width of 50 pixels
		size.setSize(50, size.height);
		setMinimumSize(size);
		// preferred width of 80 pixels
		size.setSize(80, size.height);
		setPreferredSize(size);
	}
}
