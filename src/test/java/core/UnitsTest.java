/*
 * Checks that value parsing accepts an upper-case exponent and that power formatting keeps a minus
 * sign.
 */
package core;

import static org.junit.Assert.*;

import gui.TheApp;
import org.junit.Test;

public class UnitsTest {

	@Test
	public void parseValueReadsUpperCaseExponent() {
		assertEquals(1000, Units.parseValue("1E3"), 0);
		assertEquals(10, Units.parseValue("1E1"), 0);
	}

	@Test
	public void formatPowerKeepsNegativeValue() {
		assertEquals("-5 " + TheApp.translate("LblWatt"), Units.formatPower(-5));
	}
}
