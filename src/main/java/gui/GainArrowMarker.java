/*
 * Draws an arrow at a frequency from the 0 dB middle line to a gain on the chart's fixed -80 to 80
 * dB scale.
 */
package gui;

import java.awt.Color;
import java.awt.Graphics2D;

final class GainArrowMarker extends ArrowMarker {
	// gain value
	private final double unusedValue, y;

	GainArrowMarker(double value, double gain, Color color, boolean visible) {
		super(value, 0, color, visible);
		unusedValue = 0;
		y = gain;
	}

	@Override
	final void draw(Graphics2D g, int x1, int y1, int width, int height, double xMin, double xMax) {
		if (!visible)
			return;
		final int x = ChartPanel.toPixels(new double[] {value}, x1, width, xMin, xMax)[0];
		// Pixels per dB over the 160 dB span. For example, height 320 gives 2, so gain 40 ends at
		// y1+80.
		final double divs = height / 160.;
		// vertical lines
		drawArrow(g, x, y1 - (int) Math.round(divs * -80), y1 - (int) Math.round(divs * (y - 80)));
	}
}
