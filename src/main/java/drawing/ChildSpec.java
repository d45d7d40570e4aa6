/*
 * Immutable record placing a keyed child at an x, y position with an alignment code and text; both
 * public constructors set the text to an empty string.
 */
package drawing;

public final class ChildSpec {
    final String key;
    final String text;
    final float x;
    final float y;
    final int align;
    
    private ChildSpec(String key, float x, float y, String text, int align) {
        this.key = key;
        this.text = text;
        this.x = x;
        this.y = y;
        this.align = align;
    }

    public ChildSpec(String key, float x, float y, int align) {
        this(key, x, y, "", align);
    }

    /**
     * Omitting the alignment passes 0.
     */
    public ChildSpec(String key, float x, float y) {
        this(key, x, y, "", 0);
    }
}
