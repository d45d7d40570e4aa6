/*
 * Draws a filled round dot of fixed radius at a movable centre and supports copying, translation,
 * quarter-turn rotation and bounds reporting. Only the centre changes after construction.
 */
package drawing;

import java.awt.Color;
import java.awt.Graphics2D;

public final class Dot extends SchematicShape {

	private final float radius;
	private final Color color;
	
	private float x, y;
	
	private Dot(final float x, final float y, final float radius, final Color color) {
		this.x = x;
		this.y = y;
		this.radius = radius;
		this.color = color;
	}
	
	public Dot(final float x, final float y) {
		this.x = x;
		this.y = y;
		radius = 6;
		color = WIRE_COLOR;
	}
	
	@Override
	public final String toString() {
		return new StringBuilder("Junction: x = ")
				.append(x)
				.append(", y = ")
				.append(y)
				.toString();
	}
	
	@Override
	final SchematicShape copy() {
		return new Dot(x, y, radius, color);
	}
	
	@Override
	public final void translate(final float x, final float y) {
		this.x += x;
		this.y += y;
	}

	@Override
	final void rotate(final float origin) {
		// The old x is kept because the new y is computed from it after x is overwritten. The
		// point (origin, 0) stays where it is.
		final float x = this.x;
		this.x = origin + y;
		this.y = 0 - (x - origin);
	}

	@Override
	final void mirror(final float origin) {}

	@Override
	public final void includeIn(final Bound b) {
		b.include(x - radius,
					y - radius,
					x + radius,
					y + radius);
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
		g.setColor(color);
		// The radius is scaled, truncated to whole pixels and doubled for the oval size. Radius 6
		// at scale 2 gives r = 12 and a 24-pixel oval centred on the point, with y subtracted so
		// larger model y is higher on screen.
		final int r = (int) (radius * scale), d = r << 1;
		g.fillOval(Math.round(x0 + x * scale) - r, Math.round(y0 - y * scale) - r,
				d, d);
	}
}
