package gui;

import java.awt.Color;
import java.awt.Graphics2D;

final class PointMarker extends Marker {
	private final double x;

	PointMarker(double value, Color color, boolean visible) {
		super(0, color, visible);
		x = value;
	}

	@Override
	final void draw(Graphics2D g, int x1, int y1, int width, int height, double xMin, double xMax) {
		if (!visible)
			return;
		final int x = ChartPanel.toPixels(new double[] {this.x}, x1, width, xMin, xMax)[0];
		g.setColor(color);
		y1 += height;
		// a round marker point at the bottom of the plot and a corresponding vertical line
		g.fillOval(x - 4, y1 - 4, 8, 8);
		g.drawLine(x, y1 - height, x, y1);
	}
}
