package gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import core.Component2;
import drawing.Bound;
import drawing.SchematicShape;

/**
 * Paints layers of shapes scaled so that one bound frame, plus a margin, fills the panel. A left
 * click reports the nearest shape hit to the listener.
 */
final class GraphPanel extends JComponent implements ComponentListener, MouseListener
{
//////////
// fields
//////////////////////////////////////////////////////////////////

	// either the shapes to paint,
	// or one of the bound frames
	private final ArrayList
		layers,
		frames;

	/**
	 * These are set only by showFrame. Paint maps graph x to the screen as (x - offsetX) * scale,
	 * and minY..maxY is the graph range visible from bottom to top.
	 */
	private float
		scale,
		offsetX,
		minY,
		maxY;

	private int
		index;        // index of the current frame to show

	private final PlotListener
		listener;

////////////
// constant
//////////////////////////////////////////////////////////////////

	private static final int
		MARGIN = 25;  // how much margin round the shapes to show

/////////////
// constructs
/////////////////////////////////////////////////////////////////

	GraphPanel(final PlotListener listener)
	{
		// assert values
		scale = 1F;
		index = 0;
		offsetX = 0F;
		minY = maxY = 0F;

		this.layers = new ArrayList(1);
		this.frames = new ArrayList(2);

		this.listener = listener;

		// Frame 0 is the global bound, and showFrame falls back to it for any index out of range.
		frames.add(new Bound());    // global bound

		final Dimension d = new Dimension(200, 100);
		setPreferredSize(d);
		setMinimumSize(d);

		addComponentListener(this);
		addMouseListener(this);
	}

/////////
// paint
///////////////////////////////////////////////////////////////

	protected final void paintComponent(final Graphics g)
	{
		// Layers are painted last to first, so layer 0 ends up on top. centerY works out to height
		// / 2 + scale * frame centre y; e.g. height 300, scale 2, minY 10 and maxY 160 give 150 +
		// 170 = 320.
		final int
			width  = getWidth (),
			height = getHeight();

		// use the theme's background as the panel background
		g.setColor(SchematicShape.BACKGROUND);
		g.fillRect(0, 0, width, height);

		// drawing rows are swapped, with the first row at the bottom
		final float
			centerY  = (height + scale * (maxY + minY)) * 0.5F,
			offset = -offsetX * scale;

		// there may be more than one series
		// to show on the graph panel,
		// so iterate all layers currently added
		for (int layer = layers.size(); --layer >= 0;)
		{
			// draw each layer currently added
			for (Object item : (ArrayList) layers.get(layer))
			 ((SchematicShape) item).draw((Graphics2D) g, offset, centerY, scale);
		}
	}

	public final void showFrame(int index)
	{
		// Any index outside 0..frames.size()-1, including the -1 passed by addLayer, selects the
		// global frame.
		if (index < 0) index = 0;
		if (index >= frames.size()) index = 0;

		this.index = index;

		// retrieve the current bound
		final Bound current = (Bound) frames.get(index);

		// make sure the bound frame actually exists;
		// if it doesn't, default to the global frame.
		// repaint() is called at the end of this method
		Bound frame = (current == null) ? (Bound) frames.get(0) : current;

		// MARGIN << 1 is 50, the margin on both sides; e.g. a 400 x 300 panel and a 100 x 50 frame
		// give min(400 / 150, 300 / 100) = 2.67. Before the panel has a size, scale is 0 and the
		// offsets are not finite until componentShown or componentResized calls this again.
		final float
			width  = getWidth(),
			height = getHeight(),
			fw = frame.maxX - frame.minX,
			fh = frame.maxY - frame.minY;

		// use the largest scale at which the frame,
		// plus its margin, still fits into the panel
		scale = Math.min(width / (fw + (float) (MARGIN << 1)), height / (fh + (float) (MARGIN << 1)));

		// This is the left edge in graph units that puts the frame centre at the panel centre;
		// e.g. frame x 0..100, width 400 and scale 2.67 give 50 - 75 = -25.
		offsetX = 0.5F * (frame.maxX + frame.minX) - 0.5F * width  / scale;
		final float centerY = 0.5F * (frame.maxY + frame.minY);
		// minY..maxY spans the panel height in graph units, centred on the frame.
		minY = centerY - 0.5F * height / scale;
		maxY = centerY + 0.5F * height / scale;

		repaint();
	}

	/**
	 * Replaces all layers with the given one and refits the global bound to its shapes.
	 * showFrame(-1) then shows frame 0 and resets index.
	 */
	public final void addLayer(final ArrayList layer)
	{
		index = -1;

		layers.clear();
		final Bound mainBound = (Bound) frames.get(0);

		frames.clear();
		frames.add(mainBound);
		mainBound.reset();

		layers.add(layer);

		final Bound newB = (Bound) frames.get(0);
		newB.reset();

		// Each shape grows the bound that was just reset, so the frame covers only this layer.
		for (Object o : layer) ((SchematicShape) o).includeIn(newB);

		frames.add(newB);
		showFrame(-1);
	}

	public final void appendToLayer(final ArrayList layer, final int l)
	{
		// l indexes the layers list, which is empty before addLayer, so any l then throws
		// IndexOutOfBoundsException.
		Component2.applyValues((ArrayList) layers.get(l), layer);
	}

	////////////
	// listener
	///////////////////////////////////////////////////////////////

	public final void componentResized (final ComponentEvent e)
	{
		// Refits the scale to the new size.
		showFrame(index);    // reshow the current frame
		repaint();
	}

	public final void componentMoved (final ComponentEvent e)
	{
	}

	public final void componentShown (final ComponentEvent e)
	{
		showFrame(index);
	}

	public final void componentHidden(final ComponentEvent e)
	{
	}

	public final void mouseClicked(final MouseEvent e)
	{
		// Only left clicks are reported, and only when a listener is set.
		if (listener == null || !SwingUtilities.isLeftMouseButton(e)) return;

		// This is the inverse of the paint mapping, with y flipped; e.g. height 300, scale 2, minY
		// 10 and a click at y 100 give 200 / 2 + 10 = 110.
		final float
			x = e.getX()             / scale + offsetX,
			y = (getHeight() - e.getY()) / scale + minY;

		SchematicShape
			shape,
			best = null;

		// Starting from Integer.MAX_VALUE, any hit wins, and on equal distance the strict < keeps
		// the first shape found.
		float
			bestDist = Integer.MAX_VALUE,
			distanceToShape;

		for (int layer = 0, k2 = layers.size(); layer < k2; layer++)
			for (Object item : (ArrayList) layers.get(layer))
				if ((shape = ((SchematicShape) item).shapeAt(x, y)) != null)
					if ((distanceToShape = shape.distanceTo(x, y)) < bestDist)
					{
							 bestDist = distanceToShape;
							 best     = shape;
					}

		// pass the nearest shape hit to the listener
		if (best != null) listener.shapeSelected(best);
	}

	public final void mousePressed (final MouseEvent e) {}
	public final void mouseReleased(final MouseEvent e) {}
	public final void mouseEntered (final MouseEvent e) {}
	public final void mouseExited  (final MouseEvent e) {}
}
