/*
 * Holds an axis-aligned box that grows through include, includeX and includeY. Each of these only
 * widens the min and max bounds.
 */
package drawing;

public final class Bound {

	public float minX, minY, maxX, maxY;
	
	public Bound() {
		// Starting at zeros means the box always contains the origin after later includes.
		minX = minY = maxX = maxY = 0F;
	}
	
	/**
	 * The argument is never read; it only selects this constructor, which starts the box empty.
	 */
	public Bound(final byte reset) {
		reset();
	}
	
	@Override
	public final String toString() {
		return new StringBuilder("Bound: minX = ")
				.append(minX)
				.append(", minY = ")
				.append(minY)
				.append(", maxX = ")
				.append(maxX)
				.append(", maxY = ")
				.append(maxY)
				.toString();
	}
	
	public final void reset() {
		// With infinite bounds, the first included value becomes both the min and the max on that
		// axis.
		minX = minY = Float.POSITIVE_INFINITY;
		maxX = maxY = Float.NEGATIVE_INFINITY;
	}

	final void include(final float minX, final float minY, final float maxX,
			final float maxY) {
		this.minX = Math.min(minX, this.minX);
		this.maxX = Math.max(maxX, this.maxX);
		this.minY = Math.min(minY, this.minY);
		this.maxY = Math.max(maxY, this.maxY);
	}

	final void includeX(final float x) {
		minX = Math.min(x, minX);
		maxX = Math.max(x, maxX);
	}

	final void includeY(final float y) {
		minY = Math.min(y, minY);
		maxY = Math.max(y, maxY);
	}
}
