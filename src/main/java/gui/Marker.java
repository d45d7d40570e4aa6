package gui;

import java.awt.Color;
import java.awt.Graphics2D;

abstract class Marker {
	// index of a curve the corresponding marker 'relies on', if any
	int index;
	final Color color;
	// curve visibility state
	boolean visible;

	Marker(int index, Color color, boolean visible) {
		this.index = index;
		this.color = color;
		this.visible = visible;
	}

	abstract void draw(Graphics2D g, int x, int y, int width, int height, double xMin, double xMax);
}
