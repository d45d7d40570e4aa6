package gui;

// labels' text to be drawn
final class TextLabel {
	final String text;
	// label's position
	final int x, y;
	// whether 'text' is rotated by 90 degrees counterclockwise
	final boolean rotated;

	// create a horizontally displayed label
	private TextLabel(String text, int x, int y) {
		this.text = text;
		this.x = x;
		this.y = y;
		rotated = false;
	}

	// create a rotated label
	private TextLabel(String text, int x, int y, byte unusedValue) {
		this.text = text;
		this.x = x;
		this.y = y;
		rotated = true;
	}

	// horizontally displayed label
	TextLabel(String text, int x, int y, char unusedValue) {
		this(text, x, y);
	}

	// rotated label
	TextLabel(String text, int x, int y, short unusedValue) {
		this(text, x, y, (byte) 0);
	}
}
