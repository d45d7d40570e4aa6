/*
 * Keeps one text label at an anchor point with alignment bit flags, and a box measured from a
 * fixed 20-point Dialog font each time the text changes. The box, held in parent coordinates,
 * serves bounds, hit testing and distance. draw reapplies the same flags against the font scaled
 * by zoom.
 */
package drawing;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/** Text label, plus coords and bounding box in parent coordinates.
 */
public final class TextElement extends SchematicShape {
    private static final Font labelFont = new Font("Dialog", Font.PLAIN, 20);
    public final String key;
    private String text;
    private Color color;
    private float anchorX;
    private float anchorY;
    private float left;
    private float top;
    private float right;
    private float bottom;
    private final int align;
    
    /**
     * setText must come last because it reads the anchor and align. text starts out null, so even
     * an empty string differs and the box is always measured.
     */
    public TextElement(String key, Color color, float x, float y, String text, int align) {
        this.key = key;
        this.anchorX = x;
        this.anchorY = y;
        this.color = color;
        this.align = align;
        setText(text);
    }
    
    public TextElement(String key, float x, float y) {
        this(key, FOREGROUND, x, y, "", 2);
    }
    
    /**
     * The byte only selects this overload, giving alignment 0 instead of 2.
     */
    public TextElement(String key, float x, float y, byte unused) {
        this(key, FOREGROUND, x, y, "", 0);
    }
    
    public TextElement(float x, float y, String text, int align) {
        this("", FOREGROUND, x, y, text, align);
    }
    
    public TextElement(float x, float y, String text) {
        this("", FOREGROUND, x, y, text, 0);
    }
    
    public TextElement(Color color, float x, float y, String text) {
        this("", color, x, y, text, 0);
    }

    public final String toString() {
        return "Text, text = " + text;
    }
    
    final SchematicShape copy() {
        return null;
    }
    
    public final String getText() {
        return text;
    }
    
    /**
     * Null becomes the empty string, and unchanged text skips remeasuring. A fresh Canvas supplies
     * font metrics without needing a Graphics.
     */
    public final void setText(String text) {
        if (text == null) {
            text = "";
        }
        if (!text.equals(this.text)) {
            this.text = text;
            float l = anchorX;
            float r = l;
            float t = anchorY;
            float b = t;
            Canvas fake = new Canvas();
            FontMetrics fm = fake.getFontMetrics(labelFont);
            r += fm.stringWidth(text);
            t -= fm.getDescent();
            b += fm.getAscent();
            // Text ends at the anchor
            if ((align & 1) != 0) {
                // Text 50 wide at anchor 100 spans 50 to 100 instead of 100 to 150.
                l = anchorX - (r - l);
                r = anchorX;
            }
            // Horizontally centered
            if ((align & 2) != 0) {
                // Centers the current width on the anchor, so the result is centered even with bit
                // 1 also set: 50 to 100 becomes 75 to 125.
                float dx = 0.5F * (r - l);
                l = anchorX - dx;
                r = anchorX + dx;
            }
            // Sets the box height to the 20-point font size, with its bottom at the anchor.
            if ((align & 4) != 0) {
                b = anchorY;
                t = b - 20;
            }
            // Vertically centered
            if ((align & 8) != 0) {
                float dy = 0.5F * (b - t);
                t = anchorY - dy;
                b = anchorY + dy;
            }
            // Rotated
            if ((align & 0x10) != 0) {
                // Turns the box a quarter turn about the anchor, so width becomes height. For
                // example, anchor (0, 0) with a box of 0..50 by -5..15 becomes -15..5 by 0..50.
                float cx = anchorX;
                float cy = anchorY;
                float flip = l;
                l = cx - (b - cy);
                b = cy + (r - cx);
                r = cx - (t - cy);
                t = cy + (flip - cx);
            }
            this.left = l;
            this.top = t;
            this.right = r;
            this.bottom = b;
        }
    }
    
    public final void translate(float x, float y) {
        anchorX += x;
        anchorY += y;
        left += x;
        right += x;
        top += y;
        bottom += y;
    }
    
    final void rotate(float origin) {}
    
    final void mirror(float origin) {}
    
    public final void includeIn(Bound bounds) {
        bounds.include(left, top, right, bottom);
    }
    
    public final SchematicShape shapeAt(float x, float y) {
        if (x >= left && x <= right
          && y >= top && y <= bottom) {
            return this;
        }
        return null;
    }
    
    /**
     * Squared distance to the box center.
     */
    public final float distanceTo(float x, float y) {
        x -= 0.5F * (left + right);
        y -= 0.5F * (top + bottom);
        return x * x + y * y;
    }

    /**
     * Anchor coordinates scale with zoom, and y is flipped against baseY. Offsets for flags 1 and
     * 2 use the zoomed string width, and rotation turns about the anchor's screen point.
     */
    public final void draw(Graphics2D gfx, float baseX, float baseY, float zoom) {
        gfx.setColor(color);
        gfx.setFont(labelFont.deriveFont(zoom * labelFont.getSize()));
        float x = zoom * anchorX;
        float y = zoom * anchorY;
        if (align != 0) {
            if ((align & 0x10) != 0) {
                gfx.rotate(-0.5 * Math.PI, baseX + x, baseY - y);
            }
            if ((align & 1) != 0) {
                x -= gfx.getFontMetrics().stringWidth(text);
            }
            if ((align & 2) != 0) {
                x -= 0.5F * gfx.getFontMetrics().stringWidth(text);
            }
            if ((align & 4) != 0) {
                y -= gfx.getFontMetrics().getAscent();
            }
            if ((align & 8) != 0) {
                FontMetrics fm = gfx.getFontMetrics();
                y += 0.5F * (fm.getDescent() - fm.getAscent());
            }
        }
        gfx.drawString(text, baseX + x, baseY - y);
    }
}
