/*
 * Single-constant unit for turn ratios, with scale one, so values pass through unscaled.
 */
package gui;

import core.Scale;

enum TurnRatioUnit implements Scale
{
	TurnRatio;

	private final String label = TheApp.translate("LblTurnRatio");

	public final String toString()
	{
		return label;
	}

	public final double getScale()
	{
		return 1d;
	}

}
