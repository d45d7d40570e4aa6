/*
 * Abstract marker that keeps a frequency value and draws, in its own color, a vertical
 * double-headed arrow at a given x between two pixel rows, changing the arrow's layout when the
 * rows are close together.
 */
package gui;

import java.awt.Color;
import java.awt.Graphics2D;

abstract class ArrowMarker extends Marker {
	// frequency value
	final double value;

	ArrowMarker(double value, int index, Color color, boolean visible) {
		super(index, color, visible);
		this.value = value;
	}

	final void drawArrow(Graphics2D g, int x, int y1, int y2) {
		g.setColor(color);
		// Swap the rows so y1 is the upper (smaller) one, which both drawing branches below rely
		// on.
		if (y1 > y2) {
			final int aux = y2;
			y2 = y1;
			y1 = aux;
		}
		final int[]
		// triangle corner coordinates
		xPoints = new int[3], yPoints = new int[3];
		// Gaps over 14 pixels get heads inside the range pointing outward; smaller gaps get an
		// extended line with heads pointing inward, e.g. y1=100, y2=110 draws a line from 88 to
		// 122.
		if (y2 - y1 > 14) {
			g.drawLine(x, y1, x, y2);
			// arrow heads
			xPoints[0] = x - 4;
			yPoints[0] = y1 + 6;
			xPoints[1] = x;
			yPoints[1] = y1;
			xPoints[2] = x + 4;
			yPoints[2] = y1 + 6;
			g.fillPolygon(xPoints, yPoints, 3);
			xPoints[0] = x - 4;
			yPoints[0] = y2 - 6;
			xPoints[1] = x;
			yPoints[1] = y2;
			xPoints[2] = x + 4;
			yPoints[2] = y2 - 6;
			g.fillPolygon(xPoints, yPoints, 3);
		} else {
			// draw outside the given range
			g.drawLine(x, y1 - 12, x, y2 + 12);
			// arrow heads
			xPoints[0] = x - 4;
			yPoints[0] = y1 - 6;
			xPoints[1] = x;
			yPoints[1] = y1;
			xPoints[2] = x + 4;
			yPoints[2] = y1 - 6;
			g.fillPolygon(xPoints, yPoints, 3);
			xPoints[0] = x - 4;
			yPoints[0] = y2 + 6;
			xPoints[1] = x;
			yPoints[1] = y2;
			xPoints[2] = x + 4;
			yPoints[2] = y2 + 6;
			g.fillPolygon(xPoints, yPoints, 3);
		}
	}
}
