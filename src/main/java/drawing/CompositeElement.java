/*
 * Draws a group of child shapes, a title and keyed text labels as one unit placed at an offset.
 * Its bounding box and center, in parent coordinates, are cached at construction and after a
 * property change alters some text, and translate shifts them together with the offset. shapeAt
 * and distanceTo work from that cache alone, so the whole group is picked as one. Children draw
 * relative to the offset, with the offset's y axis pointing up on screen.
 */
package drawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

/** Multiple 2D primitives grouped together by an offset
 */
public final class CompositeElement extends SchematicShape {
    private final TextElement title;
    private final TextElement[] texts;
    private SchematicShape[] children;
    private float offsetX, offsetY;
    
    private float boundsLeft;
    private float boundsTop;
    private float boundsRight;
    private float boundsBottom;
    
    private float centerX;
    private float centerY;
    
    /**
     * texts[0] is always the value label keyed "$V", and each extra spec adds one more keyed label
     * after it. The title lives outside texts, so applyProperties cannot change it. updateBounds
     * runs last because it reads every child and text.
     */
    private CompositeElement(float offsetX, float offsetY, SchematicShape[] children,
      Color textColor, String title, float titleX, float titleY, String vlabel, float vx, float vy,
      int anchor, ChildSpec[] extra) {
        this.children = children;
        this.offsetX = offsetX; 
        this.offsetY = offsetY;
        // A null extra array counts as zero extra labels.
        int more = extra == null ? 0 : extra.length;
        texts = new TextElement[1 + more];
        this.title = new TextElement(textColor, titleX, titleY, title);
        texts[0] = new TextElement("$V", textColor, vx, vy, vlabel, anchor);
        for (int i = 0; i < more; ++i) {
            ChildSpec ex = extra[i];
            texts[1 + i] = new TextElement(ex.key, textColor, ex.x, ex.y, ex.text, ex.align);
        }
        updateBounds();
    }
    
    /**
     * Fixed vertical offset 225, title at (40, -10) and value label at (40, -100).
     */
    public CompositeElement(float x, SchematicShape[] children, String title, String vlabel, ChildSpec[] extra) {
        this(x, 225.0F, children, FOREGROUND, title, 40, -10, vlabel,
          40, -100, 0, extra); 
    }

    public CompositeElement(float offsetX, float offsetY, SchematicShape[] children,
      String title, float titleX, float titleY, float vx, float vy, int anchor, ChildSpec[] extra) {
        this(offsetX, offsetY, children, FOREGROUND, title, titleX, titleY, "", vx, vy, anchor, extra);
    }

    public CompositeElement(float offsetX, float offsetY, SchematicShape[] children,
      String title, float titleX, float titleY, float vx, float vy, ChildSpec[] extra) {
        this(offsetX, offsetY, children, FOREGROUND, title, titleX, titleY, "", vx, vy, 0, extra);
    }

    public CompositeElement(float offsetX, float offsetY, SchematicShape[] children,
      String title, float titleX, float titleY, String vlabel, float vx, float vy) {
        this(offsetX, offsetY, children, FOREGROUND, title, titleX, titleY, vlabel, vx, vy, 0, null);
    }

    public CompositeElement(float offsetX, float offsetY, SchematicShape[] children, Color textColor, String title) {
        this(offsetX, offsetY, children, textColor, title, -20, 50, "", 0, 30, 2, null);
    }

    public CompositeElement(float offsetX, float offsetY, SchematicShape[] children, Color textColor, String title, float vx, float vy) {
        this(offsetX, offsetY, children, textColor, title, -20, 30, "", vx, vy, 0, null);
    }
    
    public CompositeElement(float offsetX, float offsetY, SchematicShape[] children, String title, float titleX, float titleY, float vx, float vy, int anchor) {
        this(offsetX, offsetY, children, FOREGROUND, title, titleX, titleY, "", vx, vy, anchor, null);
    }
    
    public CompositeElement(float offsetX, float offsetY, SchematicShape[] children, String title, float titleX, float titleY, float vx, float vy) {
        this(offsetX, offsetY, children, FOREGROUND, title, titleX, titleY, "", vx, vy, 0, null);
    }    
    
    public CompositeElement(float offsetX, float offsetY, SchematicShape[] children) {
        this(offsetX, offsetY, children, FOREGROUND, "", 0, 0, "", 0, 0, 0, null);
    }
    
    /**
     * Without children the title is neither drawn nor counted in the bounds; only the texts are.
     */
    public CompositeElement(float offsetX, float offsetY, String title, String vlabel, int anchor) {
        this(offsetX, offsetY, null, FOREGROUND, title, 0, 0, vlabel, 0, 0, anchor, null);
    }

    public CompositeElement(float offsetX, float offsetY, String title, int anchor) {
        this(offsetX, offsetY, null, FOREGROUND, title, 0, 0, "", 0, 0, anchor, null);
    }

    public CompositeElement(float offsetX, float offsetY, String title) {
        this(offsetX, offsetY, null, FOREGROUND, title, 0, 0, "", 0, 0, 0, null);
    }
    
    public final String toString() {
        return "Comp, name = " + title.getText() + ", val = " + texts[0].getText();
    }
    
    final SchematicShape copy() {
        return null;
    }
    
    public final String getTitle() {
        return title.getText();
    }
    
    /**
     * Sets each text whose key matches a pair's first entry to the pair's second entry. The outer
     * loop runs over props when it is shorter than texts, and in both orders a later pair with the
     * same key wins. A pair not of length 2 throws IllegalArgumentException. Bounds are recomputed
     * only if some text really changed.
     */
    public final void applyProperties(ArrayList<String[]> props) {
        boolean updated = false;
        if (props.size() < texts.length) {
        for (String[] pair: props) {
            if (pair.length != 2) throw new IllegalArgumentException("Property size != 2");
            for (TextElement text: texts) {
            if (text.key.equals(pair[0])) {
                String value = pair[1];
                if (!text.getText().equals(value)) {
                    text.setText(value);
                    updated = true;    
                }
            }}
        }}
        else {
        for (TextElement text: texts) {
        	final String key = text.key;
        for (String[] pair: props) {
            if (pair.length != 2) throw new IllegalArgumentException("Property size != 2");
            if (key.equals(pair[0])) {
                String value = pair[1];
                if (!text.getText().equals(value)) {
                    text.setText(value);
                    updated = true;    
                }
            }}
        }}
        
        if (updated) {
            updateBounds();
        }
    }
    
    /**
     * Measures through includeIn, so the cached box already includes the offset; the center is its
     * midpoint.
     */
    private void updateBounds() {
    	Bound bounds = new Bound((byte) 0);
    	includeIn(bounds);
    	boundsLeft = bounds.minX;
    	boundsTop = bounds.minY;
    	boundsRight = bounds.maxX;
    	boundsBottom = bounds.maxY;

    	centerX = 0.5F * (boundsLeft + boundsRight);
    	centerY = 0.5F * (boundsTop + boundsBottom);
    }
    
    /**
     * Moves the offset, box and center by the same amount instead of remeasuring. Children keep
     * their own coordinates because they are drawn relative to the offset.
     */
    public final void translate(float x, float y) {
        offsetX += x;
        offsetY += y;
        boundsLeft += x;
        boundsRight += x;
        boundsTop += y;
        boundsBottom += y;
        centerX += x;
        centerY += y;
    }
    
    final void rotate(float origin) {}
    
    final void mirror(float origin) {}
    
    /**
     * Measures children and texts into a fresh local bound and shifts it by the offset. It then
     * widens the caller's bound with min and max, so earlier contents are kept.
     */
    public final void includeIn(Bound bounds) {
    	Bound local = new Bound((byte) 0);
    	if (children != null) {
    	    for (SchematicShape child: children) {
    	        if (child != null) {
    	            child.includeIn(local);
    	        }
    	    }
    	    title.includeIn(local);
            for (TextElement text: texts) {
                text.includeIn(local);
            }
    	}
    	else {
            for (TextElement text: texts) {
                text.includeIn(local);
            }
    	}
        
    	local.minX += offsetX;
        local.maxX += offsetX;
    	local.minY += offsetY;
        local.maxY += offsetY;
        
        bounds.minX = Math.min(local.minX, bounds.minX);
        bounds.maxX = Math.max(local.maxX, bounds.maxX);
        bounds.minY = Math.min(local.minY, bounds.minY);
        bounds.maxY = Math.max(local.maxY, bounds.maxY);
    }
    
    /**
     * Edges count as inside, and the group itself is returned, never a child.
     */
    public final SchematicShape shapeAt(float x, float y) {
    	return x >= boundsLeft 
    	  && x <= boundsRight
    	  && y >= boundsTop
    	  && y <= boundsBottom ? this : null;
    }

    /**
     * Squared distance to the cached center, enough for comparing candidates; center (10, 20) and
     * point (13, 24) give 25.
     */
    public final float distanceTo(float x, float y) {
        x -= centerX;
        y -= centerY;
        return x * x + y * y;
    }

    /**
     * The offset's y is subtracted because screen y grows downward. Children paint first, so the
     * title and labels end up on top.
     */
    public final void draw(Graphics2D gfx, float baseX, float baseY, float zoom) {
        float childX = baseX + zoom * offsetX;
        float childY = baseY - zoom * offsetY;
    	if (children != null) {
    	    for (SchematicShape child: children) {
    	        if (child != null) {
    	            child.draw(gfx, childX, childY, zoom);
    	        }
    	    }
            title.draw(gfx, childX, childY, zoom);
    	}
        for (TextElement text: texts) {
            text.draw(gfx, childX, childY, zoom);
        }
    }
}
