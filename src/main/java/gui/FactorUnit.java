/*
 * Single-constant unit for plain factors, with scale one and a translated label as its text.
 */
package gui;

import core.Scale;

enum FactorUnit implements Scale
{
	CTR;

	private final String label = TheApp.translate("LblFactor");

	public final String toString()
	{
		return label;
	}

	public final double getScale()
	{
		return 1d;
	}
}
