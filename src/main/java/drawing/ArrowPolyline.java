/*
 * Draws a polyline given in model coordinates onto a Graphics2D, with an optional arrowhead at its
 * first point, its last point, or both. draw maps each point to px + x*scale and py - y*scale,
 * which flips y so model y grows upward on screen. After the segments, it finds the direction from
 * each chosen end toward its neighbour and passes it to drawArrowHead. The head type picks the
 * head's shape. copy duplicates the coordinate arrays and carries over the arrow types and extra.
 */
package drawing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public final class ArrowPolyline extends Polyline {

	/**
	 * Zero means no head at that end; extra is only carried over by copy.
	 */
	private int extra, startArrow, endArrow;

	public ArrowPolyline(final Color c, final float s, final float[] x,
			final float[] y) {
		super(c, s, x, y);
		extra = startArrow = endArrow = 0;
	}

	public ArrowPolyline(final Color c, final float[] x, final float[] y) {
		// Defaults the line width to 3 model units.
		this(c, 3, x, y);
	}

	@Override
	final SchematicShape copy() {
		// The new shape gets its own arrays, so editing the copy's points leaves this shape's
		// points unchanged.
		final float[] x = new float[xs.length], y = new float[ys.length];
		System.arraycopy(xs, 0, x, 0, x.length);
		System.arraycopy(ys, 0, y, 0, y.length);
		final ArrowPolyline noseShape = new ArrowPolyline(color, width, x, y);

		noseShape.setArrows(startArrow, endArrow);
		noseShape.extra = extra;
		return noseShape;
	}

	public final ArrowPolyline setArrows(final int startArrow, final int
			endArrow) {
		this.startArrow = startArrow;
		this.endArrow = endArrow;
		return this;
	}
	
	// Head sides are 20 degrees off the line direction.
	private void drawArrowHead(final Graphics2D g, final int type, final float px,
			final float py, final float scale, final double angle,
			final float x, final float y) {
		// Head side length is 20 units up to width 3, then four times the width; for example width
		// 5 and scale 2 give 40 pixels.
		float L = width > 3 ? 4 * width : 20;
		L *= scale;
		// The tip in screen pixels; y is subtracted, as in draw.
		final float x0 = px + scale * x, y0 = py - scale * y;

		switch (type) {
		case 1:
			// Type 1 is an open head: two strokes from the tip back along the line, one on each
			// side.
			g.drawLine(Math.round(x0 + L * (float) Math.cos(angle + 0.3490658503988659)), Math
					.round(y0 - L * (float) Math.sin(angle + 0.3490658503988659)), Math
					.round(x0), Math.round(y0));
			g.drawLine(Math.round(x0 + L * (float) Math.cos(angle - 0.3490658503988659)), Math
					.round(y0 - L * (float) Math.sin(angle - 0.3490658503988659)), Math
					.round(x0), Math.round(y0));
			break;
		case 2:
			final int[] xx = new int[3], yy = new int[3];
			// The tip goes this far beyond the end point, away from the line; width 3 and scale 1
			// give about 5.6 pixels.
			final float back = 2 * (float) Math.cos(0.3490658503988659) * scale * width;
			final float dr = back * (float) Math.sin(angle);

			xx[0] = Math.round(x0 - back * (float) Math.cos(angle));
			yy[0] = Math.round(y0 + dr);
			xx[1] = Math.round(x0 + L * (float) Math.cos(angle + 0.3490658503988659));
			yy[1] = Math.round(y0 - L * (float) Math.sin(angle + 0.3490658503988659));
			xx[2] = Math.round(x0 + L * (float) Math.cos(angle - 0.3490658503988659));
			yy[2] = Math.round(y0 - L * (float) Math.sin(angle - 0.3490658503988659));
			g.fillPolygon(xx, yy, 3);
			break;
		case 3:
			// Type 3 fills a four-point head whose blunt base is one scaled width across the end;
			// any other type draws nothing.
			final float r = 0.5f * scale * width;
			g.setStroke(new BasicStroke(Math.max(r, 1), BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_MITER));
			// The vector (sin, cos) is perpendicular to the screen direction (cos, -sin), so these
			// offsets lie across the line.
			final float dx = r * (float) Math.sin(angle), dy = r * (float) Math.cos(
					angle);
			final int[] x1 = new int[4], y1 = new int[4];

			x1[0] = Math.round(x0 + dx);
			y1[0] = Math.round(y0 + dy);
			x1[1] = Math.round(x0 - dx);
			y1[1] = Math.round(y0 - dy);
			x1[2] = Math.round(x0 + L * (float) Math.cos(angle + 0.3490658503988659));
			y1[2] = Math.round(y0 - L * (float) Math.sin(angle + 0.3490658503988659));
			x1[3] = Math.round(x0 + L * (float) Math.cos(angle - 0.3490658503988659));
			y1[3] = Math.round(y0 - L * (float) Math.sin(angle - 0.3490658503988659));
			g.fillPolygon(x1, y1, 4);
		}
	}

	@Override
	public final void draw(final Graphics2D g, final float px, final float py,
			final float scale) {
		g.setColor(color);
		// The stroke is at least one pixel wide, so lines stay visible when zoomed far out.
		g.setStroke(new BasicStroke(Math.max(width * scale, 1),
				BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));

		final float[] x = xs, y = ys;
		for (int i = 1, len = x.length; i < len; ++i)
			g.drawLine(Math.round(px + x[i - 1] * scale), Math.round(py - y[i - 1]
					* scale), Math.round(px + x[i] * scale), Math.round(py - y[i] *
							scale));

		// Heads need at least two points, since index 1 and the next-to-last index are read.
		if (startArrow != 0) {
			final float x1 = x[0], y1 = y[0];
			final double angle = Math.atan2(y[1] - y1, x[1] - x1);
			drawArrowHead(g, startArrow, px, py, scale, angle, x1, y1);
		}

		if (endArrow != 0) {
			int p = xs.length - 1;
			final float x1 = x[p], y1 = y[p];
			p--;
			// The angle points from the last point back toward the previous one, the same
			// convention as the start head.
			final double angle = Math.atan2(y[p] - y1, x[p] - x1);
			drawArrowHead(g, endArrow, px, py, scale, angle, x1, y1);
		}
	}

}
