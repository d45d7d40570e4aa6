package gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

abstract class LabeledMarker extends Marker {
	// frequency value
	final double frequency;
	// text to be drawn
	private final String label;

	LabeledMarker(double value, String label, int curve, Color color, boolean visible) {
		super(curve, color, visible);
		frequency = value;
		this.label = label;
	}

	final void drawLabel(Graphics2D g, int x, int y) {
		// draw a colored dot marker
		g.setColor(color);
		g.fillOval(x - 4, y - 4, 8, 8);
		// draw text above the dot
		g.setFont(g.getFont().deriveFont(Font.BOLD));
		g.drawString(label, x, y - 4 - 2);
	}
}
