/*
 * Represents an axis-aligned box by its four edges and draws it filled, either with rounded
 * corners or with square corners and a scaled outline. Translation, quarter-turn rotation and
 * mirroring rewrite the edges so that left <= right and bottom <= top still hold if they held
 * before. The public constructor anchors the box at the origin, and copy also carries the corner
 * radius.
 */
package drawing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public final class Rectangle extends SchematicShape {

	private final Color strokeColor, fillColor;
	private final float lineWidth, cornerRadius;

	private float left, bottom, right, top;

	private Rectangle(final Color fill, final Color stroke, final float width,
			final float left, final float bottom, final float right,
			final float top, final float cornerRadius) {
		fillColor = fill;
		strokeColor = stroke;
		lineWidth = width;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.top = top;
		this.cornerRadius = cornerRadius;
	}

	public Rectangle(final Color fill, final Color stroke, final float right,
			final float top) {
		this(fill, stroke, 3, 0, 0, right, top, 0);
	}

	@Override
	final SchematicShape copy() {
		return new Rectangle(fillColor, strokeColor, lineWidth, left, bottom,
				right, top, cornerRadius);
	}

	@Override
	public final void translate(final float x, final float y) {
		left += x;
		right += x;
		bottom += y;
		top += y;
	}

	@Override
	final void rotate(final float origin) {
		final float x = left;
		left = origin + bottom;
		bottom = 0 - (right - origin);
		right = origin + top;
		// Rotates clockwise about (origin, 0). With origin 0, the box spanning x 0..4 and y 0..2
		// becomes x 0..2 and y -4..0. left is saved first because top needs its old value.
		top = 0 - (x - origin);
	}

	@Override
	final void mirror(final float origin) {
		final float doubleO = origin + origin, x = left;
		left = doubleO - right;
		right = doubleO - x;
	}

	@Override
	public final void includeIn(final Bound b) {
		b.include(left, bottom, right, top);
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
		g.setColor(fillColor);
		// Because screen y is flipped, the local named bottom holds the screen row of the model
		// top, and vice versa. This makes top - bottom a positive height.
		final int left = Math.round(x0 + this.left * scale), bottom = Math
				.round(y0 - top * scale), right = Math.round(x0 + this.right
						* scale), top = Math.round(y0 - this.bottom * scale);
		// Only the square-corner branch draws an outline. A positive corner radius paints the fill
		// alone.
		if (cornerRadius > 0) {
			final int r = Math.round(cornerRadius * scale);
			g.fillRoundRect(left, bottom, right - left, top - bottom, r, r);
		} else {
			g.fillRect(left, bottom, right - left, top - bottom);
			g.setColor(strokeColor);
			final Stroke stroke = g.getStroke();
			g.setStroke(new BasicStroke(lineWidth * scale, BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_MITER));
			g.drawRect(left, bottom, right - left, top - bottom);
			g.setStroke(stroke);
		}
	}
}
