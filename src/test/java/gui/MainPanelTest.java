package gui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import core.ESeries;
import org.junit.Test;

public class MainPanelTest {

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
		assertFalse(p.pwrComputed);
		type(p.pwrFields, "Vout", "5");
		button(p, "BtnDesign").doClick();
		assertTrue(p.pwrComputed);
		assertEquals(5, p.converter.getLoadResistance(), 0);
		type(p.errFields, "Vr", "1.2");
		button(p, "BtnCompensate").doClick();
		assertTrue(p.errComputed);
		double rfb1 = p.schematic.getParameter("Rfb1", false).primaryValue;
		assertNotEquals(ESeries.roundToSeries(rfb1, ESeries.getSeriesValues(2)), rfb1, 0);
		p.rBox.setSelectedIndex(2);
		rfb1 = p.schematic.getParameter("Rfb1", false).primaryValue;
		assertEquals(ESeries.roundToSeries(rfb1, ESeries.getSeriesValues(2)), rfb1, 0);
	}
}
