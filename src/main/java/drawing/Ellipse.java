/*
 * Stores an elliptical arc by centre, two radii, a start angle and an extent in degrees, and draws
 * it onto a Graphics2D with an optional fill and a scaled stroke. Translation, rotation and
 * mirroring move the centre and adjust the start angle, while radii, colours and extent stay
 * fixed. copy builds a separate instance through the private full constructor.
 */
package drawing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public final class Ellipse extends SchematicShape {

	private final Color strokeColor, fillColor;
	private final float strokeWidth, radiusX, radiusY;
	private int startAngle;
	private final int arcExtent;
	
	private float centerX, centerY;

	private Ellipse(final float x, final float y, final float xr, final float yr,
			final int a0, final int a, final Color f, final Color b, final float s) {
		strokeColor = b;
		strokeWidth = s;
		centerX = x;
		centerY = y;
		radiusX = xr;
		radiusY = yr;
		startAngle = a0;
		arcExtent = a;
		fillColor = f;
	}
	
	/**
	 * Makes an arc centred at (x, 0) with radii 6 and 12, starting at 180 degrees, unfilled and
	 * with stroke width 3.
	 */
	public Ellipse(final float x, final int extent, final Color line) {
		this(x, 0, 6, 12, 180, extent, TRANSPARENT, line, 3);
	}
	
	public Ellipse(final float x, final float y, final float r,
			final int begin, final int extent, final Color line) {
		this(x, y, r, r, begin, extent, TRANSPARENT, line, 3);
	}
	
	@Override
	public final String toString() {
		return new StringBuilder("Ellipse, x = ")
				.append(centerX)
				.append(", y = ")
				.append(centerY)
				.append(", xr = ")
				.append(radiusX)
				.append(", yr = ")
				.append(radiusY)
				.toString();
	}
	
	@Override
	public final void translate(final float x, final float y) {
		centerX += x;
		centerY += y;
	}

	// Quarter turn about (origin, 0).
	@Override
	final void rotate(final float origin) {
		final float x = centerX;
		centerX = origin + centerY;
		centerY = 0 - (x - origin);
		// Java arc angles run counter-clockwise, so subtracting 90 turns the arc clockwise along
		// with its centre.
		startAngle -= 90;
	}

	@Override
	final void mirror(final float origin) {
		centerX = origin + origin - centerX;
		// Reflects the arc across the vertical line: an arc starting at 0 with extent 90 becomes
		// start 180 - 0 - 90 = 90, covering 90 to 180 degrees.
		startAngle = 180 - startAngle - arcExtent;
	}

	@Override
	public final void includeIn(final Bound b) {
		b.include(centerX - radiusX,
					centerY - radiusY,
					centerX + radiusX,
					centerY + radiusY);
	}

	@Override
	public final SchematicShape shapeAt(final float x, final float y) {
		return null;
	}

	@Override
	public final float distanceTo(final float x, final float y) {
		return Float.MAX_VALUE;
	}

	@Override
	public final void draw(final Graphics2D g, final float x0, final float y0,
			final float scale) {
		final Stroke stroke = g.getStroke();
		g.setStroke(new BasicStroke(strokeWidth * scale, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_MITER));
		g.setColor(fillColor);
		final int xr = (int) (radiusX * scale), yr = (int) (radiusY * scale),
				x = Math.round(x0 + centerX * scale), y = Math.round(y0 - centerY
						* scale);
		// The fill is skipped when fully transparent. The outline is drawn after it so it lies on
		// top, and the saved stroke is restored at the end.
		if (fillColor.getAlpha() != 0) g.fillArc(x - xr, y - yr, xr << 1, yr << 1,
				startAngle, arcExtent);
		g.setColor(strokeColor);
		g.drawArc(x - xr, y - yr, xr << 1, yr << 1, startAngle, arcExtent);
		g.setStroke(stroke);
	}

	@Override
	final SchematicShape copy() {
		return new Ellipse(centerX, centerY, radiusX, radiusY, startAngle, arcExtent,
				fillColor, strokeColor, strokeWidth);
	}
}
