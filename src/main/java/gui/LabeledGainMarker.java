/*
 * Labeled marker placed at a frequency and a gain, drawn as a label at the matching pixel
 * position.
 */
package gui;

import java.awt.Color;
import java.awt.Graphics2D;

final class LabeledGainMarker extends LabeledMarker {
	// gain value
	private final double y;

	LabeledGainMarker(double value, double gain, String label, int curve, Color color, boolean visible) {
		super(value, label, curve, color, visible);
		y = gain;
	}

	@Override
	final void draw(Graphics2D g, int x1, int y1, int width, int height, double xMin, double xMax) {
		if (!visible)
			return;
		// Gain 80 maps to y1, and each gain unit is height/160 pixels; with height 320, gain 0
		// lands at y1+160.
		final int x = ChartPanel.toPixels(new double[] {frequency}, x1, width, xMin, xMax)[0], y0 = y1 - (int) Math.round((y - 80) * (height / 160.));
		drawLabel(g, x, y0);
	}
}
