/*
 * Single-constant unit for fractions, with scale one and a translated label as its text.
 */
package gui;

import core.Scale;

enum FractionUnit implements Scale
{
	F;

	private final String label = TheApp.translate("LblFraction");

	public final String toString()
	{
		return label;
	}

	public final double getScale()
	{
		return 1d;
	}
}
