package gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;

import core.Units;

/**
 * Chart with a logarithmic frequency axis, gain fixed at -80..80 dB on the left scale and phase at
 * -180..180 degrees on the right.
 */
@SuppressWarnings("serial")
final class ChartPanel extends JComponent {
	private static final Color BACKGROUND_COLOR = Color.WHITE, FOREGROUND_COLOR = Color.BLACK, GRID_COLOR = Color.GRAY;

	// chart
	private double[] xValues = {}, gainValues[] = {}, phaseValues[] = {};
	private boolean[] gainVisible = {}, phaseVisible = {};
	private Color[] gainColors = {}, phaseColors = {};
	private final ArrayList
		// markers
		gainMarkers = new ArrayList(4), phaseMarkers = new ArrayList(4);
	// x axis parameters
	private double xMin = 1, xMax = 1, logXMin = Math.log(.01), logXMax = Math.log(.01);

	// plot window geometry
	private int plotX = 0, plotY = 0, plotWidth = 0, plotHeight = 0;
	// grid lines and text
	private final ArrayList gridLines = new ArrayList(), labels = new ArrayList();
	// corresponding pixel x values
	private int[] pixelXs = {};
	// plot window size at the last paint
	private int lastWidth = 0, lastHeight = 0;

	/**
	 * Widens the range to whole decades, e.g. 150..25000 becomes 100..100000. Non-positive bounds
	 * use 0.01 for the log values. A lastWidth of -1 forces paintComponent to rebuild the layout.
	 */
	private void setRange(double xMin, double xMax) {
		// round to powers of ten
		xMin = Math.pow(10, Math.floor(Math.log10(xMin)));
		xMax = Math.pow(10, Math.ceil(Math.log10(xMax)));

		this.xMin = xMin;
		logXMin = Math.log(xMin > 0 ? xMin : .01);
		this.xMax = xMax;
		logXMax = Math.log(xMax > 0 ? xMax : .01);

		lastWidth = -1;
		repaint();
	}

	/**
	 * The arrays are kept as given, not copied. The first and last x values set the axis range,
	 * and an empty x throws. All markers are dropped.
	 */
	final void setData(double[] x, double[][] gain, double[][] phase, Color[] gainColors, Color[] phaseColors, boolean[] gainVisible, boolean[] phaseVisible) {
		xValues = x;
		gainValues = gain;
		phaseValues = phase;
		this.gainColors = gainColors;
		this.phaseColors = phaseColors;
		this.gainVisible = gainVisible;
		this.phaseVisible = phaseVisible;
		// remove current markers
		gainMarkers.clear();
		phaseMarkers.clear();
		setRange(x[0], x[x.length - 1]);
	}

	final void setGainVisible(int index, boolean visible) {
		// Indexes past the current curve count are ignored.
		if (index >= gainVisible.length)
			return;
		gainVisible[index] = visible;
		// set visibility for markers of the corresponding curve
		Iterator iter = gainMarkers.iterator();
		while (iter.hasNext()) {
			final Marker marker = (Marker) iter.next();
			if (index == marker.index)
				marker.visible = visible;
		}
		repaint();
	}

	final void setPhaseVisible(int index, boolean visible) {
		if (index >= phaseVisible.length)
			return;
		phaseVisible[index] = visible;
		// set visibility for markers of the corresponding curve
		final Iterator iter = phaseMarkers.iterator();
		while (iter.hasNext()) {
			final Marker marker = (Marker) iter.next();
			if (index == marker.index)
				marker.visible = visible;
		}
		repaint();
	}

	/**
	 * Plain markers take the colour and visibility of curve 0. Nothing is repainted here, so they
	 * appear on the next paint.
	 */
	final void addGainMarker(double freq, double gain) {
		gainMarkers.add(new GainArrowMarker(freq, gain, gainColors[0], gainVisible[0]));
	}

	final void addPhaseMarker(double freq, double phase) {
		phaseMarkers.add(new PhaseArrowMarker(freq, phase, phaseColors[0], phaseVisible[0]));
	}

	final void addLabeledGainMarker(double freq, double gain, String label, int curve) {
		gainMarkers.add(new LabeledGainMarker(freq, gain, label, curve, gainColors[curve], gainVisible[curve]));
	}

	final void addPointMarker(double freq) {
		gainMarkers.add(new PointMarker(freq, gainColors[0], gainVisible[0]));
	}

	/**
	 * Natural-log mapping between min and max. With offset 50, range 600, min 100 and max 10000,
	 * the value 1000 lands at 50 + 300 = 350. Non-positive bounds are replaced by 0.01.
	 */
	final static int[] toPixels(double[] coords, int offset, int range, double min, double max) {
		final int[] pixels = new int[coords.length];
		final double minLog = Math.log(min > 0 ? min : .01), scale = range / (Math.log(max > 0 ? max : .01) - minLog);
		int i = 0;
		final int l = pixels.length;
		while (i < l) {
			pixels[i] = offset + (int) Math.round((Math.log(coords[i]) - minLog) * scale);
			i++;
		}
		return pixels;
	}

	/**
	 * Maps max to plotY and min to plotY + plotHeight. Samples that fall on the same pixel column
	 * collapse into one vertical stroke over their extremes. values must be no longer than
	 * pixelXs.
	 */
	private void drawCurve(Graphics2D g, double[] values, double min, double max) {
		final double scale = plotHeight / (max - min);
		if (values.length == 0)
			return;
		int i = 1, k = 0, x = pixelXs[0], y = 0, y0 = y = plotY - (int) (scale * (values[k++] - max) + .5), y1 = y;
		while (i < values.length) {
			final int nextX = pixelXs[i], nextY = plotY - (int) (scale * (values[k++] - max) + .5);
			// check if horizontal lines should be connected
			if (nextX != x) {
				// draw vertical line up and down
				if (y0 != y1)
					g.drawLine(x, y0, x, y1);
				g.drawLine(x, y, nextX, nextY);
				x = nextX;
				y = nextY;
				y0 = nextY;
				y1 = nextY;
			} else {
				// save minimum and maximum values
				if (y1 < nextY)
					y1 = nextY;
				if (y0 > nextY)
					y0 = nextY;
			}
			i++;
		}
	}

	@Override
	protected final void paintComponent(Graphics g0) {
		final Graphics2D g = (Graphics2D) g0;
		final int width = getWidth(), height = getHeight();
		// The grid, labels and pixelXs are rebuilt only when the size changes or setRange has
		// reset lastWidth. Otherwise the cached layout is reused.
		if (lastWidth != width || lastHeight != height) {
			final
			ArrayList grid = gridLines, texts = labels;
			// grid lines to be redrawn
			grid.clear();
			// labels to be redrawn
			texts.clear();

			// set initial layout for the window and the text
			final FontMetrics metrix = g.getFontMetrics();
			// Margins fit the widest tick text, sized from -80 dB on the left and -180 degrees on
			// the right.
			final int fontHeight = metrix.getHeight(),
			// left and right margins
			x1 = fontHeight + 5 + 5 + metrix.stringWidth(Units.formatDecibels(-80)),
			x2 = width - (fontHeight + 5 + 5 + metrix.stringWidth(Units.formatAngle(-180))),
			// upper and lower margins
			y1 = fontHeight + 5, y2 = height - (fontHeight + fontHeight + 5 + 5);

			// plot window bounds
			plotX = x1;
			plotY = y1;
			plotWidth = x2 - x1;
			plotHeight = y2 - y1;
			// frequency axis label
			String label = TheApp.translate("ChartLblFr");
			// >> binds weaker than + and -, so x is (x2 + x1 - textWidth) / 2, which centres the
			// label.
			texts.add(new TextLabel(label, x2 + x1 - metrix.stringWidth(label) >> 1, height - 5, (char) 0));
			// left label
			label = TheApp.translate("ChartLblGain");
			// A short argument selects a rotated label. Its baseline y is the vertical centre plus
			// half the text length because the text runs upward.
			texts.add(new TextLabel(label, fontHeight, y2 + y1 + metrix.stringWidth(label) >> 1, (short) 0));
			// right label
			label = TheApp.translate("ChartLblPhase");
			texts.add(new TextLabel(label, width - 5, y2 + y1 + metrix.stringWidth(label) >> 1, (short) 0));

			// Nine lines make eight bands: 80 to -80 dB in 20 dB steps and 180 to -180 degrees in
			// 45 degree steps. These match the ranges passed to drawCurve.
			double ll = 80, lr = 180;
			final float step = (y2 - y1) / 8f;
			float aux = y1;
			for (int i = 0; i < 9; i++) {
				final int y = Math.round(aux);
				// horizontal lines
				grid.add(new GridLine(x1, y, x2, y));
				// left labels
				label = Units.formatDecibels(ll);
				final int textY = y + (fontHeight >> 1);
				texts.add(new TextLabel(label, x1 - (metrix.stringWidth(label) + 5), textY, (char) 0));
				// right labels
				label = Units.formatAngle(lr);
				texts.add(new TextLabel(label, x2 + 5, textY, (char) 0));
				ll -= 20;
				lr -= 45;
				aux += step;
			}
			// pixels per logarithmic unit
			final double step2 = (x2 - x1) / (logXMax - logXMin);
			// current decade step
			double v = Math.pow(10, Math.floor(Math.log10(xMin)));
			// Walks each decade in steps of its lowest power, e.g. 100, 200 ... 900, then 1000,
			// 2000. divs counts the lines left before the step grows tenfold, and a labelled major
			// line is drawn whenever it resets to 9.
			int divs = 9;
			double coord = xMin;
			// For a start inside a decade, e.g. 350 with v = 100, the walk begins at 400 with divs
			// 7. After setRange, xMin is a power of ten, so the equal branch applies and divs 10
			// makes the first line major.
			if (coord > v) {
				// left end of the given range is not itself a boundary
				final int i = (int) (coord / v);
				coord = v * (i + 1);
				divs -= i;
				divs++;
			} else if (coord == v)
				// left end of the given range is a boundary
				divs++;
			do {
				final int x = x1 + (int) ((Math.log(coord) - logXMin) * step2);
				if (--divs == 0) {
					v *= 10;
					divs = 9;
				}
				if (divs == 9) {
					// draw a proper grid line
					grid.add(new GridLine(x, y1, x, y2 + 5));
					label = Units.formatFrequency(coord);
					texts.add(new TextLabel(label, x - (metrix.stringWidth(label) >> 1), y2 + 5 + fontHeight, (char) 0));
				} else
					// draw only a minor vertical grid line
					grid.add(new GridLine(x, y1, x, y2));
				coord += v;
			} while (coord <= xMax);
			// refresh corresponding pixel values for X coordinates
			pixelXs = toPixels(xValues, x1, x2 - x1, xMin, xMax);

			// Recording the size marks the layout current. This must follow the pixelXs refresh,
			// which depends on both size and range.
			lastWidth = width;
			lastHeight = height;
		}
		// clear the background to white and draw the grid
		g.setColor(BACKGROUND_COLOR);
		g.fillRect(0, 0, width, height);
		g.setColor(GRID_COLOR);
		Iterator iter = gridLines.iterator();
		while (iter.hasNext()) {
			final GridLine line = (GridLine) iter.next();
			g.drawLine(line.x1, line.y1, line.x2, line.y2);
		}

		// zero line
		g.setColor(FOREGROUND_COLOR);
		// 0 dB and 0 degrees both lie at mid-height because both scales are symmetric.
		final int y = plotY + (plotHeight >> 1);
		g.drawLine(plotX, y, plotX + plotWidth, y);

		// draw the text
		final Font font0 = getFont();
		iter = labels.iterator();
		while (iter.hasNext()) {
			final TextLabel label = (TextLabel) iter.next();
			if (label.rotated) {
				// rotate the text
				final AffineTransform at = new AffineTransform();
				at.rotate(-Math.PI / 2);
				// Rotating the font a quarter turn counterclockwise draws the vertical axis
				// titles.
				g.setFont(font0.deriveFont(at));
			} else
				g.setFont(font0);
			g.drawString(label.text, label.x, label.y);
		}

		// draw the curves
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// The clip applies to the curves and the markers after them, so values beyond the fixed
		// scales are cut at the frame.
		g.setClip(plotX, plotY, plotWidth, plotHeight);
		for (int i = 0; i < gainVisible.length; i++)
			if (gainVisible[i]) {
				g.setColor(gainColors[i]);
				drawCurve(g, gainValues[i], -80, 80);
			}
		for (int i = 0; i < phaseVisible.length; i++)
			if (phaseVisible[i]) {
				g0.setColor(phaseColors[i]);
				drawCurve(g, phaseValues[i], -180, 180);
			}

		// draw markers
		iter = gainMarkers.iterator();
		while (iter.hasNext())
			((Marker) iter.next()).draw(g, plotX, plotY, plotWidth, plotHeight, xMin, xMax);
		iter = phaseMarkers.iterator();
		while (iter.hasNext())
			((Marker) iter.next()).draw(g, plotX, plotY, plotWidth, plotHeight, xMin, xMax);
	}

	ChartPanel() {
		// set size bounds for the chart
		setMinimumSize(new Dimension(600, 200));
		setPreferredSize(new Dimension(800, 400));
		// default frequency range
		setRange(100, 1000000);
	}
}
