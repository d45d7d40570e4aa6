package gui;

// grid lines
final class GridLine {
	final int
	// x and y coordinates of the end points for a line segment
	x1, y1, x2, y2;

	GridLine(int x1, int y1, int x2, int y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}
}
