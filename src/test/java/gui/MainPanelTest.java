/*
 * Drives the main panel as a user would: it types into the bound text fields, clicks buttons found
 * by their translated labels, and reads panel state and private chart fields. The first test
 * covers a refused design, a good design, compensation, and rounding after a series change. The
 * second checks where the chart marks the lowest phase.
 */
package gui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import compensation.CompensationType;
import core.ESeries;
import org.junit.Test;

public class MainPanelTest {

	/**
	 * Depth-first search for the first button whose text equals the translation of key. Returns
	 * null when none matches.
	 */
	private static AbstractButton button(Container c, String key) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && TheApp.translate(key).equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, key);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	private static Component find(Container c, Class<?> kind, Object item) {
		for (Component child : c.getComponents()) {
			// When item is given, only combo boxes whose first entry has item's class match.
			if (kind.isInstance(child) && (item == null || ((JComboBox) child).getItemAt(0).getClass() == item.getClass()))
				return child;
			if (child instanceof Container) {
				Component f = find((Container) child, kind, item);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	private static Object get(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Sets the text of every binding whose key equals key. The field list is matched by key, not
	 * by position.
	 */
	private static void type(ArrayList fields, Object key, String text) {
		for (Object o : fields)
			if (((ComponentBinding) o).key.equals(key))
				((JTextField) ((ComponentBinding) o).component).setText(text);
	}

	@Test
	public void designCompensateAndSeriesChange() {
		MainPanel p = new MainPanel();
		type(p.pwrFields, "Vout", "600");
		button(p, "BtnDesign").doClick();
		// A 600 V output is refused, so nothing is marked computed.
		assertFalse(p.pwrComputed);
		type(p.pwrFields, "Vout", "5");
		button(p, "BtnDesign").doClick();
		assertTrue(p.pwrComputed);
		assertEquals(5, p.converter.getOutputVoltage(), 0);
		type(p.errFields, "Vr", "1.2");
		button(p, "BtnCompensate").doClick();
		assertTrue(p.errComputed);
		double rfb1 = p.schematic.getParameter("Rfb1", false).primaryValue;
		// Before the series change, Rfb1 is not yet a value of series index 2.
		assertNotEquals(ESeries.roundToSeries(rfb1, ESeries.getSeriesValues(2)), rfb1, 0);
		// Selecting index 2 must re-round Rfb1 to that series at once, with no further click.
		p.rBox.setSelectedIndex(2);
		rfb1 = p.schematic.getParameter("Rfb1", false).primaryValue;
		assertEquals(ESeries.roundToSeries(rfb1, ESeries.getSeriesValues(2)), rfb1, 0);
	}

	@Test
	public void lowestMarginMarkedAtItsSample() throws Exception {
		MainPanel p = new MainPanel();
		button(p, "BtnDesign").doClick();
		((JComboBox) find(p, JComboBox.class, CompensationType.CompensationOpAmpTypeIIa))
			.setSelectedItem(CompensationType.CompensationOpAmpTypeIIa);
		button(p, "BtnCompensate").doClick();
		assertTrue(p.errComputed);
		ChartPanel c = (ChartPanel) find(p, ChartPanel.class, null);
		double[] freqs = (double[]) get(c, ChartPanel.class, "xValues");
		double[] phase = ((double[][]) get(c, ChartPanel.class, "phaseValues"))[0];
		// the phase rises from its first sample up to the crossover
		Object marker = ((ArrayList) get(c, ChartPanel.class, "phaseMarkers")).get(0);
		// The phase rises up to crossover, so its lowest value is at the first sample, and the
		// first marker must sit exactly there.
		assertEquals(freqs[0], ((ArrowMarker) marker).value, 0);
		assertEquals(phase[0], (double) get(marker, PhaseArrowMarker.class, "y"), 0);
	}
}
