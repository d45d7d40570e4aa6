/*
 * Holds a closed polygon as parallel x and y coordinate arrays and paints it filled and outlined
 * onto a Graphics2D. translate, rotate and mirror edit the arrays passed to the constructor in
 * place, whereas copy duplicates them so the copy moves on its own. Screen points are rebuilt from
 * the arrays on every draw.
 */
package drawing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public final class Polygon extends SchematicShape {

	private final Color strokeColor, fillColor;
	private final float strokeWidth;
	private final float[] xs, ys;

	public Polygon(final Color fill, final Color stroke, final float width,
			final float[] x, final float[] y) {
		fillColor = fill;
		strokeColor = stroke;
		strokeWidth = width;
		// The caller's arrays are stored without copying. ys must be at least as long as xs,
		// because every loop indexes both arrays up to xs.length.
		xs = x;
		ys = y;
	}
	
	public Polygon(final Color fill, final Color stroke, final float[] x,
			final float[] y) {
		this(fill, stroke, 3, x, y);
	}

	@Override
	final SchematicShape copy() {
		final float[] x = new float[xs.length], y = new float[ys.length];
		System.arraycopy(xs, 0, x, 0, x.length);
		System.arraycopy(ys, 0, y, 0, y.length);
		return new Polygon(fillColor, strokeColor, strokeWidth, x, y);
	}
	
	@Override
	public final void translate(final float x, final float y) {
		for (int i = 0, len = xs.length; i < len; i++) {
			xs[i] += x;
			ys[i] += y;
		}
	}

	@Override
	final void rotate(final float origin) {
		final float[] xs = this.xs, ys = this.ys;
		for (int i = 0, len = xs.length; i < len; ++i) {
			final float x = xs[i];
			xs[i] = origin + ys[i];
			// Each vertex turns a quarter clockwise about (origin, 0). With origin 0, (1, 0)
			// becomes (0, -1).
			ys[i] = 0 - (x - origin);
		}
	}

	@Override
	final void mirror(final float origin) {
		final float doubleO = origin + origin;
		final float[] xs = this.xs;
		for (int i = 0, len = xs.length; i < len; i++)
			xs[i] = doubleO - xs[i];
	}

	@Override
	public final void includeIn(final Bound b) {
		for (int i = 0, len = xs.length; i < len; i++) {
			b.includeX(xs[i]);
			b.includeY(ys[i]);
		}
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
		final float[] xs = this.xs, ys = this.ys;
		final int[] xx = new int[xs.length], yy = new int[ys.length];
		for (int i = 0, len = xs.length; i < len; i++) {
			xx[i] = Math.round(x0 + xs[i] * scale);
			yy[i] = Math.round(y0 - ys[i] * scale);
		}
		g.setColor(fillColor);
		// Filling first lets the outline, drawn with a stroke scaled to the zoom, cover the edge
		// of the fill. The previous stroke is restored afterwards.
		g.fillPolygon(xx, yy, xx.length);
		g.setColor(strokeColor);
		final Stroke stroke = g.getStroke();
		g.setStroke(new BasicStroke(strokeWidth * scale, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_MITER));
		g.drawPolygon(xx, yy, xx.length);
		g.setStroke(stroke);
	}

}
