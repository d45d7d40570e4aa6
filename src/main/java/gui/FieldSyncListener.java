/*
 * Mirrors the error-view sync for the power-view fields, asking the converter model instead of the
 * schematic. An edited field's key and text yield a map, and every text field whose key is in that
 * map takes the mapped value.
 */
package gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

// power components fields synchronization listener
final class FieldSyncListener implements DocumentListener {
	private boolean listening;
	private MainPanel model;

	FieldSyncListener(MainPanel component) {
		model = component;
		listening = true;
	}

	private void syncFields(DocumentEvent ev) {
		if (!listening)
			return;
		final
		ArrayList list = model.pwrFields;
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			final ComponentBinding bind = (ComponentBinding) iter.next();
			if (!(bind.component instanceof JTextField))
				continue;
			final JTextField field = (JTextField) bind.component;
			if (field.getDocument() != ev.getDocument())
				continue;
			// Cleared while writing the other fields; otherwise each setText would fire this
			// listener again.
			listening = false;
			final Map extra = model.converter.getExtraData(bind.key, field.getText());
			if (extra != null) {
				iter = list.iterator();
				while (iter.hasNext()) {
					final ComponentBinding find = (ComponentBinding) iter.next();
					if (!(find.component instanceof JTextField))
						continue;
					final Object value = extra.get(find.key);
					if (value != null)
						((JTextField) find.component).setText(value.toString());
				}
			}
			listening = true;
			// Stops after the first binding that owns the changed document.
			return;
		}
	}

	@Override
	public final void removeUpdate(DocumentEvent ev) {
		syncFields(ev);
	}

	@Override
	public final void insertUpdate(DocumentEvent ev) {
		syncFields(ev);
	}

	@Override
	public final void changedUpdate(DocumentEvent ev) {}
}
