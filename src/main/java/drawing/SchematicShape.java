/*
 * Holds a shared color palette, a library of schematic symbol geometries built from drawable
 * primitives, and the abstract contract each primitive implements: copying, in-place transforms,
 * bounds, hit-testing, distance and drawing. The static initializer sets starting palette colors
 * but leaves every symbol array field null; the arrays are first filled by applyTheme. applyTheme
 * overwrites the palette for a theme name, then builds each symbol from the new colors. Variants
 * are derived by building a base array, copying it with copyAll and running rotateAll, mirrorAll
 * or translateAll on the copy, so the base array keeps its own placement.
 */
package drawing;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Base type for every drawable primitive; subclasses must copy themselves and transform in place,
 * so that one symbol definition can yield several orientations.
 */
public abstract class SchematicShape {

    /**
     * Built with the four-argument constructor and an alpha of 0, so it paints nothing; applyTheme
     * never reassigns it, and the Light palette and the fallback palette use it as BODY_FILL to
     * leave symbol bodies unfilled.
     */
    public static Color TRANSPARENT = new Color(0, 0, 0, 0);
    /**
     * The single-int Color constructor ignores the top eight bits and always yields an opaque
     * color, so a negative argument still gives alpha 255; applyTheme replaces this value in every
     * branch.
     */
    public static Color BACKGROUND = new Color(-16775929);
    /**
     * FOREGROUND and the palette fields after it are mutable statics without initializers here;
     * the static block below gives them starting values, and applyTheme overwrites all of them
     * except TRANSPARENT.
     */
    public static Color FOREGROUND;
    public static Color LABEL_COLOR;
    public static Color WIRE_COLOR;
    /**
     * Body colors stay private: they reach drawing only through the shapes that applyTheme builds
     * with them, such as the op-amp triangle and the module outlines.
     */
    private static Color BODY_FILL;
    private static Color BODY_OUTLINE;
    private static Color DEVICE_COLOR;
    private static Color LED_COLOR;
    public static Color HIGHLIGHT;
    public static Color SUPPLY_COLOR;
    public static Color CONTRAST_COLOR;
    public static Color ACCENT;
    public static Color GRID_COLOR;
    private static Color RING_COLOR;
    /**
     * OP_AMP holds the untransformed op-amp geometry; each variant array below it is filled by
     * copying a base array and transforming the copy.
     */
    public static SchematicShape[] OP_AMP;
    private static SchematicShape[] OP_AMP_ALT;
    private static SchematicShape[] OP_AMP_ALT_FLIPPED;
    private static SchematicShape[] OP_AMP_ALT_SHIFTED;
    public static SchematicShape[] TRANSCONDUCTANCE_AMP;
    public static SchematicShape[] RESISTOR;
    public static SchematicShape[] RESISTOR_ALT;
    public static SchematicShape[] CAPACITOR;
    public static SchematicShape[] CAPACITOR_ALT;
    public static SchematicShape[] INDUCTOR;
    public static SchematicShape[] INDUCTOR_FLIPPED;
    public static SchematicShape[] INDUCTOR_ALT;
    private static SchematicShape[] TRANSFORMER;
    public static SchematicShape[] TRANSFORMER_ALT;
    public static SchematicShape[] TRANSFORMER_FLIPPED;
    public static SchematicShape[] TRANSFORMER_VERTICAL;
    public static SchematicShape[] TRANSFORMER_TAPPED;
    private static SchematicShape[] NPN;
    private static SchematicShape[] NPN_ALT;
    private static SchematicShape[] PNP;
    private static SchematicShape[] PNP_ALT;
    public static SchematicShape[] MOSFET;
    public static SchematicShape[] MOSFET_ALT;
    public static SchematicShape[] MOSFET_P;
    public static SchematicShape[] ZENER;
    public static SchematicShape[] ZENER_ALT;
    public static SchematicShape[] ZENER_SHIFTED;
    public static SchematicShape[] ZENER_FLIPPED;
    private static SchematicShape[] DIODE_VERTICAL;
    public static SchematicShape[] DIODE_MODULE;
    public static SchematicShape[] OPTOCOUPLER;
    private static SchematicShape[] SPST_SWITCH;
    public static SchematicShape[] GROUND;
    private static SchematicShape[] GROUND_ALT;
    private static SchematicShape[] GROUND_FLIPPED;
    public static SchematicShape[] EARTH;
    public static SchematicShape[] SUPPLY;
    private static SchematicShape[] SUPPLY_ALT;

    static {
        // Chained assignment evaluates right to left, so LABEL_COLOR and FOREGROUND end up holding
        // the same Color object.
        LABEL_COLOR = FOREGROUND = Color.WHITE;
        WIRE_COLOR = Color.WHITE;
        // Negative arguments are packed RGB values whose top byte is discarded by this
        // constructor, so each of these colors is opaque.
        BODY_FILL = new Color(-16777137);
        // DEVICE_COLOR and BODY_OUTLINE start as one shared object; some themes in applyTheme give
        // them separate values.
        DEVICE_COLOR = BODY_OUTLINE = new Color(-8388609);
        LED_COLOR = new Color(-16256);
        HIGHLIGHT = new Color(-129);
        SUPPLY_COLOR = new Color(-8388609);
        CONTRAST_COLOR = Color.WHITE;
        ACCENT = new Color(-8421505);
        GRID_COLOR = Color.GRAY;
        RING_COLOR = Color.WHITE;
    }

    /**
     * Returns a new array of the same length, in the same order, whose slot i holds whatever
     * shapes[i].copy() returns; the source array is not modified. An empty input gives an empty
     * array, and a null array or a null element throws NullPointerException.
     */
    public static SchematicShape[] copyAll(SchematicShape[] shapes) {
        SchematicShape[] copy = new SchematicShape[shapes.length];
        for (int index = 0, shapesLength = shapes.length; index < shapesLength; index++) {
            SchematicShape shape = shapes[index];
            // Each element's copy() does the per-shape work, so copyAll relies on every subclass
            // implementing it.
            copy[index] = shape.copy();
        }
        return copy;
    }

    /**
     * Transforms the given array in place and returns nothing, so callers that must keep the
     * source orientation pass it through copyAll first. This is the only public bulk transform
     * here; translateAll and mirrorAll are private.
     */
    public static void rotateAll(SchematicShape[] shapes, float origin) {
        for (SchematicShape shape : shapes) {
            shape.rotate(origin);
        }
    }

    /**
     * Shifts every element by the same offset, in array order.
     */
    private static void translateAll(SchematicShape[] shapes, float deltaX, float deltaY) {
        for (SchematicShape schematicShape : shapes) {
            schematicShape.translate(deltaX, deltaY);
        }
    }

    /**
     * Applies mirror with the same origin to every element in place; the per-shape rotate and
     * mirror methods are package-private, so outside the package a symbol can be mirrored only by
     * shapes within it.
     */
    private static void mirrorAll(SchematicShape[] shapes, float origin) {
        for (SchematicShape shape : shapes) {
            shape.mirror(origin);
        }
    }

    /**
     * Contract for copyAll: a subclass returns a shape that the symbol builder then transforms
     * separately from the source.
     */
    abstract SchematicShape copy();

    /**
     * Public, unlike rotate and mirror, so code outside the package can reposition a single shape.
     */
    public abstract void translate(float deltaX, float deltaY);

    /**
     * Package-private; outside callers reach it through rotateAll.
     */
    abstract void rotate(float origin);

    abstract void mirror(float origin);

    public abstract void includeIn(Bound bound);

    public abstract SchematicShape shapeAt(float x, float y);

    public abstract float distanceTo(float x, float y);

    public abstract void draw(Graphics2D g, float x0, float y0, float scale);

    /**
     * Sets the palette for the given theme name and rebuilds the symbol shapes with it.
     */
    public static final void applyTheme(String theme) {
        // Per-theme colors for component bodies live only in these locals, so they affect just the
        // shapes built later in this call and are never stored in fields. Every switch branch
        // assigns all four; Java's definite-assignment check rejects reading them below otherwise.
        Color resistorColor;
        Color capacitorColor;
        Color inductorColor;
        Color diodeColor;
        // A String switch compares with equals, so names are case-sensitive, and a null theme
        // throws NullPointerException before any palette field changes.
        switch (theme) {
            case "MaterialDark": {
                BACKGROUND = new Color(-13619152);
                // As in the static block, this chained assignment makes both fields share one
                // Color object.
                LABEL_COLOR = FOREGROUND = Color.WHITE;
                WIRE_COLOR = Color.WHITE;
                resistorColor = new Color(-9387936);
                capacitorColor = new Color(-8339201);
                inductorColor = new Color(-3377102);
                diodeColor = new Color(-128);
                RING_COLOR = new Color(-10444576);
                BODY_FILL = new Color(-13623276);
                DEVICE_COLOR = BODY_OUTLINE = new Color(-28640);
                LED_COLOR = new Color(-8863145);
                HIGHLIGHT = new Color(-16256);
                SUPPLY_COLOR = new Color(-4621737);
                CONTRAST_COLOR = Color.WHITE;
                ACCENT = new Color(-8351600);
                GRID_COLOR = new Color(-7829368);
                break;
            }
            // Two case labels fall through to a single block, so both theme names get exactly the
            // same palette.
            case "HoloLight":
            case "MaterialLight": {
                BACKGROUND = new Color(-1288);
                LABEL_COLOR = FOREGROUND = Color.BLACK;
                WIRE_COLOR = new Color(-16777216);
                resistorColor = new Color(-12558240);
                capacitorColor = new Color(-16752480);
                inductorColor = new Color(-5218240);
                diodeColor = new Color(-16748496);
                RING_COLOR = Color.BLUE;
                BODY_FILL = new Color(-80);
                // BODY_OUTLINE and DEVICE_COLOR get different objects here, unlike the chained
                // assignment used in the other branches.
                BODY_OUTLINE = new Color(-8388608);
                DEVICE_COLOR = new Color(-7327744);
                LED_COLOR = Color.BLUE;
                HIGHLIGHT = new Color(-16764864);
                SUPPLY_COLOR = new Color(-9424880);
                CONTRAST_COLOR = Color.BLACK;
                ACCENT = new Color(-16760736);
                GRID_COLOR = new Color(-7829368);
                break;
            }
            case "HoloDark": {
                BACKGROUND = new Color(-16250872);
                LABEL_COLOR = FOREGROUND = Color.WHITE;
                WIRE_COLOR = Color.WHITE;
                resistorColor = new Color(-12525504);
                capacitorColor = new Color(-10440449);
                inductorColor = new Color(-22400);
                diodeColor = new Color(-2052032);
                RING_COLOR = new Color(-10444545);
                BODY_FILL = new Color(-13625328);
                DEVICE_COLOR = BODY_OUTLINE = new Color(-24544);
                LED_COLOR = new Color(-12541888);
                HIGHLIGHT = new Color(-16256);
                SUPPLY_COLOR = new Color(-4621737);
                CONTRAST_COLOR = Color.WHITE;
                // A positive argument is handled like the negative ones: the constructor drops the
                // top byte, so this accent is opaque too.
                ACCENT = new Color(267913481);
                GRID_COLOR = new Color(-7829368);
                break;
            }
            case "Light": {
                BACKGROUND = new Color(-1288);
                LABEL_COLOR = FOREGROUND = Color.BLACK;
                WIRE_COLOR = Color.BLACK;
                resistorColor = Color.BLUE;
                capacitorColor = Color.BLUE;
                inductorColor = Color.BLUE;
                diodeColor = Color.BLUE;
                RING_COLOR = Color.BLUE;
                // The transparent fill leaves symbol bodies as outline-only shapes under this
                // palette.
                BODY_FILL = TRANSPARENT;
                DEVICE_COLOR = BODY_OUTLINE = Color.BLUE;
                LED_COLOR = Color.BLUE;
                HIGHLIGHT = new Color(-16777088);
                SUPPLY_COLOR = new Color(-8388608);
                CONTRAST_COLOR = Color.BLACK;
                ACCENT = new Color(-16777088);
                GRID_COLOR = new Color(-7829368);
                break;
            }
            default: {
                // "Dark" and any unknown theme name use the dark palette
                BACKGROUND = new Color(-16250872);
                LABEL_COLOR = FOREGROUND = Color.WHITE;
                WIRE_COLOR = Color.WHITE;
                resistorColor = new Color(-16256);
                capacitorColor = new Color(-16256);
                inductorColor = new Color(-16256);
                diodeColor = new Color(-16256);
                RING_COLOR = new Color(-16256);
                BODY_FILL = TRANSPARENT;
                DEVICE_COLOR = BODY_OUTLINE = new Color(-16256);
                LED_COLOR = new Color(-16256);
                HIGHLIGHT = new Color(-5984);
                SUPPLY_COLOR = new Color(-9396176);
                CONTRAST_COLOR = Color.WHITE;
                ACCENT = new Color(-8351600);
                GRID_COLOR = new Color(-7829368);
                break;
            }
        }
        SchematicShape[] batteryShapes = {
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{5, 25}),
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{-5, -25}),
                new Polyline(WIRE_COLOR, 3f, new float[]{-20, 20}, new float[]{5, 5}),
                new Polyline(WIRE_COLOR, 7f, new float[]{-10, 10}, new float[]{-5, -5}),
                new Polyline(WIRE_COLOR, 3f, new float[]{-20, -10}, new float[]{15, 15}),
                new Polyline(WIRE_COLOR, 3f, new float[]{-15, -15}, new float[]{10, 20})};
        SchematicShape[] squareSourceShapes = {
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{20, 50}),
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{-20, -50}),
                new Ellipse(0f, 0f, 20f, 0, 360, RING_COLOR),
                new Polyline(FOREGROUND, new float[]{-12, -6, -6, 6, 6, 12},
                        new float[]{-8, -8, 8, 8, -8, -8})};
        SchematicShape[] sineSourceShapes = {
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{20, 50}),
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{-20, -50}),
                new Ellipse(0f, 0f, 20f, 0, 360, RING_COLOR),
                new Ellipse(-6f, -180, FOREGROUND),
                new Ellipse(6f, 180, FOREGROUND)};
        SchematicShape[] ammeterShapes = {
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{20, 50}),
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{-20, -50}),
                new Ellipse(0f, 0f, 20f, 0, 360, RING_COLOR),
                new TextElement(0f, 0f, "A", 10)};
        SchematicShape[] ammeterHorizontalShapes = {
                new Polyline(WIRE_COLOR, new float[]{20, 50}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{-20, -50}, new float[]{0, 0}),
                new Ellipse(0f, 0f, 20f, 0, 360, RING_COLOR),
                new TextElement(0f, 0f, "A", 10)};
        SchematicShape[] voltmeterShapes = {
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{20, 50}),
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{-20, -50}),
                new Ellipse(0f, 0f, 20f, 0, 360, RING_COLOR),
                new TextElement(0f, 0f, "V", 10)};
        // Java evaluates the innermost assignment first: OP_AMP receives the new array, copyAll
        // copies it, OP_AMP_ALT receives the copy, and only the copy is mirrored about 0, so
        // OP_AMP keeps its base orientation. The triangle's points are (0,0), (0,-100), (100,-50)
        // and back to (0,0). Inputs come in at y -25 and -75 from x -50, and the output runs from
        // x 100 to 150 at y -50. The short vertical stroke at x 17 spans y -67 to -83, so it
        // crosses only the -75 input mark and turns it into a plus, while the -25 mark stays a
        // minus.
        mirrorAll(OP_AMP_ALT = copyAll(OP_AMP = new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{-50, 0}, new float[]{-25, -25}),
                new Polyline(WIRE_COLOR, new float[]{-50, 0}, new float[]{-75, -75}),
                new Polyline(WIRE_COLOR, new float[]{100, 150}, new float[]{-50, -50}),
                new Polygon(BODY_FILL, BODY_OUTLINE, new float[]{0, 0, 100, 0}, new float[]{0, -100, -50, 0}),
                new Polyline(WIRE_COLOR, new float[]{10, 25}, new float[]{-25, -25}),
                new Polyline(WIRE_COLOR, new float[]{10, 25}, new float[]{-75, -75}),
                new Polyline(WIRE_COLOR, new float[]{17, 17}, new float[]{-67, -83})}), 0);
        rotateAll(OP_AMP_ALT, 50);
        rotateAll(OP_AMP_ALT, -50);
        mirrorAll(copyAll(OP_AMP), 0);
        mirrorAll(OP_AMP_ALT_FLIPPED = copyAll(OP_AMP_ALT), 0);
        rotateAll(OP_AMP_ALT_SHIFTED = copyAll(OP_AMP_ALT_FLIPPED), 0);
        translateAll(OP_AMP_ALT_SHIFTED, 100, 0);
        SchematicShape[] opAmpWithDotShapes = {
                new Polyline(WIRE_COLOR, new float[]{-50, 0}, new float[]{-25, -25}),
                new Polyline(WIRE_COLOR, new float[]{-50, 0}, new float[]{-75, -75}),
                new Polyline(WIRE_COLOR, new float[]{50, 100}, new float[]{-25, -25}),
                new Polyline(WIRE_COLOR, new float[]{50, 100}, new float[]{-75, -75}),
                new Polygon(BODY_FILL, BODY_OUTLINE, new float[]{0, 0, 100, 0}, new float[]{0, -100, -50, 0}),
                new Polyline(WIRE_COLOR, new float[]{10, 25}, new float[]{-25, -25}),
                new Polyline(WIRE_COLOR, new float[]{10, 25}, new float[]{-75, -75}),
                new Polyline(WIRE_COLOR, new float[]{17, 17}, new float[]{-67, -83}),
                new Ellipse(50f, -75f, 7f, 0, 360, WIRE_COLOR)};
        // Built directly, without a transform, from the op-amp outline, leads and input marks. It
        // adds two rings of radius 10 whose centers sit 10 apart at x 65 and 75 on the output line
        // y -50, so the rings overlap, plus a text label at (10,-50).
        TRANSCONDUCTANCE_AMP = new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{-50, 0}, new float[]{-25, -25}),
                new Polyline(WIRE_COLOR, new float[]{-50, 0}, new float[]{-75, -75}),
                new Polyline(WIRE_COLOR, new float[]{100, 150}, new float[]{-50, -50}),
                new Polygon(BODY_FILL, BODY_OUTLINE, new float[]{0, 0, 100, 0}, new float[]{0, -100, -50, 0}),
                new Polyline(WIRE_COLOR, new float[]{10, 25}, new float[]{-25, -25}),
                new Polyline(WIRE_COLOR, new float[]{10, 25}, new float[]{-75, -75}),
                new Polyline(WIRE_COLOR, new float[]{17, 17}, new float[]{-67, -83}),
                new Ellipse(65f, -50f, 10f, 0, 360, WIRE_COLOR),
                new Ellipse(75f, -50f, 10f, 0, 360, WIRE_COLOR),
                new TextElement(10f, -50f, "gm", 8)};
        // Leads run from x -25 to 0 and from 50 to 75 at y 0. The body is a closed five-point
        // outline from (0,-12) through (0,12), (50,12) and (50,-12) back to the start, so it is 50
        // wide and 24 tall in resistorColor. RESISTOR_ALT is a copy with one rotate(0) applied,
        // and RESISTOR keeps the horizontal layout.
        rotateAll(RESISTOR_ALT = copyAll(RESISTOR = new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{50, 75}, new float[]{0, 0}),
                new Polyline(resistorColor, new float[]{0, 0, 50, 50, 0},
                        new float[]{-12, 12, 12, -12, -12})}), 0);
        SchematicShape[] potentiometerShapes = {
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{50, 75}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{25, 25}, new float[]{-25, -50}),
                new Polyline(resistorColor, new float[]{0, 0, 50, 50, 0},
                        new float[]{-12, 12, 12, -12, -12}),
                new ArrowPolyline(WIRE_COLOR, new float[]{25, 25}, new float[]{-12, -25}).setArrows(3, 0),
                new Ellipse(50f, -25f, 2f, 0, 360, WIRE_COLOR)};
        // Leads run from x -25 to 0 and from 25 to 50. Short stubs in capacitorColor reach from 0
        // to 7 and from 18 to 25, and two plates at x 7 and x 18 each span y -20 to 20, leaving an
        // 11-unit gap. CAPACITOR_ALT is the copy rotated once.
        rotateAll(CAPACITOR_ALT = copyAll(CAPACITOR = new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{25, 50}, new float[]{0, 0}),
                new Polyline(capacitorColor, new float[]{0, 7}, new float[]{0, 0}),
                new Polyline(capacitorColor, new float[]{18, 25}, new float[]{0, 0}),
                new Polyline(capacitorColor, new float[]{7, 7}, new float[]{20, -20}),
                new Polyline(capacitorColor, new float[]{18, 18}, new float[]{20, -20})}), 0);
        rotateAll(copyAll(new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{100, 125}, new float[]{0, 0}),
                new Ellipse(12.5f, 0f, 12.5f, 180, -180, inductorColor),
                new Ellipse(37.5f, 0f, 12.5f, 180, -180, inductorColor),
                new Ellipse(62.5f, 0f, 12.5f, 180, -180, inductorColor),
                new Ellipse(87.5f, 0f, 12.5f, 180, -180, inductorColor)}), 0);
        // Four arcs centered at x 12.5, 37.5, 62.5 and 87.5 with radius 12.5 fill the span from 0
        // to 100 in 25-unit steps, with leads out to -25 and 125, and a small ring of radius 2 at
        // (12.5,0) marks one end. INDUCTOR_FLIPPED is a copy mirrored about 50, which is the
        // midpoint of both the coil span 0 to 100 and the lead ends -25 to 125.
        mirrorAll(INDUCTOR_FLIPPED = copyAll(INDUCTOR = new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{100, 125}, new float[]{0, 0}),
                new Ellipse(12.5f, 0f, 12.5f, 180, -180, inductorColor),
                new Ellipse(37.5f, 0f, 12.5f, 180, -180, inductorColor),
                new Ellipse(62.5f, 0f, 12.5f, 180, -180, inductorColor),
                new Ellipse(87.5f, 0f, 12.5f, 180, -180, inductorColor),
                new Ellipse(12.5f, 0f, 2f, 0, 360, inductorColor)}), 50);
        // Copies INDUCTOR, not the mirrored variant, so INDUCTOR_ALT is the base coil with one
        // rotate(0).
        rotateAll(INDUCTOR_ALT = copyAll(INDUCTOR), 0);
        mirrorAll(copyAll(INDUCTOR_ALT), 0);
        // TRANSFORMER stays private, so code outside the class uses only its derived copies.
        // Primary arcs sit at y 0 and secondary arcs at y 50, both spanning x 0 to 100. Their end
        // leads run from y -25 to 0 and from 50 to 75 at x 0 and x 100. The two lines at y 20 and
        // 30 run between the coils. Two radius-2 rings at (12.5,0) and (12.5,50) mark the same end
        // of both windings. TRANSFORMER_ALT is the copy rotated once.
        rotateAll(TRANSFORMER_ALT = copyAll(TRANSFORMER = new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{-25, 0}),
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{50, 75}),
                new Polyline(WIRE_COLOR, new float[]{100, 100}, new float[]{-25, 0}),
                new Polyline(WIRE_COLOR, new float[]{100, 100}, new float[]{50, 75}),
                new Ellipse(12.5f, 0f, 12.5f, 180, -180, inductorColor),
                new Ellipse(37.5f, 0f, 12.5f, 180, -180, inductorColor),
                new Ellipse(62.5f, 0f, 12.5f, 180, -180, inductorColor),
                new Ellipse(87.5f, 0f, 12.5f, 180, -180, inductorColor),
                new Ellipse(12.5f, 50f, 12.5f, 0, -180, inductorColor),
                new Ellipse(37.5f, 50f, 12.5f, 0, -180, inductorColor),
                new Ellipse(62.5f, 50f, 12.5f, 0, -180, inductorColor),
                new Ellipse(87.5f, 50f, 12.5f, 0, -180, inductorColor),
                new Ellipse(12.5f, 50f, 2f, 0, 360, inductorColor),
                new Ellipse(12.5f, 0f, 2f, 0, 360, inductorColor),
                new Polyline(WIRE_COLOR, new float[]{0, 100}, new float[]{20, 20}),
                new Polyline(WIRE_COLOR, new float[]{0, 100}, new float[]{30, 30})}), 0);
        // The mirror about 50, the midpoint of the 0 to 100 coil span, is applied before the
        // rotation, so TRANSFORMER_FLIPPED differs from TRANSFORMER_ALT only by that mirror.
        mirrorAll(TRANSFORMER_FLIPPED = copyAll(TRANSFORMER), 50);
        rotateAll(TRANSFORMER_FLIPPED, 0);
        // Built directly in vertical form rather than by rotating TRANSFORMER. The windings run
        // down x 0 and x 50 from y 0 to -100, the leads go out horizontally at y 0 and -100, and
        // the lines at x 20 and 30 run between the windings. The radius-2 rings sit at (50,-12.5)
        // and (0,-87.5), at opposite ends of the two windings.
        TRANSFORMER_VERTICAL = new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{50, 75}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{-100, -100}),
                new Polyline(WIRE_COLOR, new float[]{50, 75}, new float[]{-100, -100}),
                new Ellipse(0f, -12.5f, 12.5f, 270, 180, inductorColor),
                new Ellipse(0f, -37.5f, 12.5f, 270, 180, inductorColor),
                new Ellipse(0f, -62.5f, 12.5f, 270, 180, inductorColor),
                new Ellipse(0f, -87.5f, 12.5f, 270, 180, inductorColor),
                new Ellipse(50f, -12.5f, 12.5f, 90, 180, inductorColor),
                new Ellipse(50f, -37.5f, 12.5f, 90, 180, inductorColor),
                new Ellipse(50f, -62.5f, 12.5f, 90, 180, inductorColor),
                new Ellipse(50f, -87.5f, 12.5f, 90, 180, inductorColor),
                new Ellipse(50f, -12.5f, 2f, 0, 360, inductorColor),
                new Ellipse(0f, -87.5f, 2f, 0, 360, inductorColor),
                new Polyline(WIRE_COLOR, new float[]{20, 20}, new float[]{0, -100}),
                new Polyline(WIRE_COLOR, new float[]{30, 30}, new float[]{0, -100})};
        // Same windings as TRANSFORMER_VERTICAL, plus a fifth lead at y -50 from x 50 to 75. That
        // y is halfway along the 0 to -100 winding, giving a center tap. Both radius-2 rings sit
        // at y -12.5, at (50,-12.5) and (0,-12.5), so here they mark the same end.
        TRANSFORMER_TAPPED = new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{50, 75}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{-100, -100}),
                new Polyline(WIRE_COLOR, new float[]{50, 75}, new float[]{-50, -50}),
                new Polyline(WIRE_COLOR, new float[]{50, 75}, new float[]{-100, -100}),
                new Ellipse(0f, -12.5f, 12.5f, 270, 180, inductorColor),
                new Ellipse(0f, -37.5f, 12.5f, 270, 180, inductorColor),
                new Ellipse(0f, -62.5f, 12.5f, 270, 180, inductorColor),
                new Ellipse(0f, -87.5f, 12.5f, 270, 180, inductorColor),
                new Ellipse(50f, -12.5f, 12.5f, 90, 180, inductorColor),
                new Ellipse(50f, -37.5f, 12.5f, 90, 180, inductorColor),
                new Ellipse(50f, -62.5f, 12.5f, 90, 180, inductorColor),
                new Ellipse(50f, -87.5f, 12.5f, 90, 180, inductorColor),
                new Ellipse(50f, -12.5f, 2f, 0, 360, inductorColor),
                new Ellipse(0f, -12.5f, 2f, 0, 360, inductorColor),
                new Polyline(WIRE_COLOR, new float[]{20, 20}, new float[]{0, -100}),
                new Polyline(WIRE_COLOR, new float[]{30, 30}, new float[]{0, -100})};
        SchematicShape[] crystalShapes = {
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{25, 50}, new float[]{0, 0}),
                new Polyline(capacitorColor, new float[]{0, 0}, new float[]{-10, 10}),
                new Polyline(capacitorColor, new float[]{25, 25}, new float[]{-10, 10}),
                new Polyline(capacitorColor, new float[]{5, 5, 20, 20, 5},
                        new float[]{-20, 20, 20, -20, -20})};
        rotateAll(NPN_ALT = copyAll(NPN = new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{25, 25}, new float[]{-50, -25}),
                new Polyline(WIRE_COLOR, new float[]{25, 25}, new float[]{25, 50}),
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{0, 0}),
                new Polyline(DEVICE_COLOR, new float[]{0, 0}, new float[]{-25, 25}),
                new Polyline(DEVICE_COLOR, new float[]{0, 25}, new float[]{-7, -25}),
                new ArrowPolyline(DEVICE_COLOR, new float[]{0, 25}, new float[]{7, 25}).setArrows(3, 0)}), 0);
        rotateAll(NPN_ALT, 0);
        rotateAll(NPN_ALT, 0);
        rotateAll(copyAll(NPN), 0);
        mirrorAll(copyAll(NPN), 0);
        rotateAll(PNP_ALT = copyAll(PNP = new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{25, 25}, new float[]{-50, -25}),
                new Polyline(WIRE_COLOR, new float[]{25, 25}, new float[]{25, 50}),
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{0, 0}),
                new Polyline(DEVICE_COLOR, new float[]{0, 0}, new float[]{-25, 25}),
                new ArrowPolyline(DEVICE_COLOR, new float[]{25, 0, 0, 25}, new float[]{-25, -7, 7, 25}).setArrows(3, 0)}),
                0);
        rotateAll(PNP_ALT, 0);
        rotateAll(PNP_ALT, 0);
        mirrorAll(copyAll(PNP), 0);
        // Gate lead from x -25 to -5 at y 0 meets a gate plate at x -5 spanning y 0 to 50. The
        // channel at x 5 is three separate segments, y -10 to 10, 15 to 35 and 40 to 60, with gaps
        // between them. The triangle (5,25), (15,20), (15,30) has its tip on the channel line.
        // MOSFET_ALT starts as a copy rotated once.
        rotateAll(MOSFET_ALT = copyAll(MOSFET = new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{25, 25}, new float[]{-25, 0}),
                new Polyline(WIRE_COLOR, new float[]{25, 25}, new float[]{50, 75}),
                new Polyline(WIRE_COLOR, new float[]{-25, -5}, new float[]{0, 0}),
                new Polyline(DEVICE_COLOR, new float[]{-5, -5}, new float[]{0, 50}),
                new Polyline(DEVICE_COLOR, new float[]{5, 5}, new float[]{-10, 10}),
                new Polyline(DEVICE_COLOR, new float[]{5, 5}, new float[]{15, 35}),
                new Polyline(DEVICE_COLOR, new float[]{5, 5}, new float[]{40, 60}),
                new Polyline(DEVICE_COLOR, new float[]{5, 25, 25, 5}, new float[]{25, 25, 0, 0}),
                new Polygon(DEVICE_COLOR, DEVICE_COLOR, 0.1f, new float[]{5, 15, 15}, new float[]{25, 20, 30}),
                new Polyline(DEVICE_COLOR, new float[]{5, 25}, new float[]{50, 50})}), 0);
        // Two more rotate(0) calls on MOSFET_ALT, three in all from MOSFET's orientation, while
        // MOSFET itself is never transformed.
        rotateAll(MOSFET_ALT, 0);
        rotateAll(MOSFET_ALT, 0);
        // Same gate and channel as MOSFET. The middle connection is split into a polyline and a
        // separate bar, and the triangle is (25,25), (15,20), (15,30), so its tip sits at x 25,
        // away from the channel at x 5, whereas MOSFET's tip touches x 5.
        MOSFET_P = new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{25, 25}, new float[]{-25, 0}),
                new Polyline(WIRE_COLOR, new float[]{25, 25}, new float[]{50, 75}),
                new Polyline(WIRE_COLOR, new float[]{-25, -5}, new float[]{0, 0}),
                new Polyline(DEVICE_COLOR, new float[]{-5, -5}, new float[]{0, 50}),
                new Polyline(DEVICE_COLOR, new float[]{5, 5}, new float[]{-10, 10}),
                new Polyline(DEVICE_COLOR, new float[]{5, 5}, new float[]{15, 35}),
                new Polyline(DEVICE_COLOR, new float[]{5, 5}, new float[]{40, 60}),
                new Polyline(DEVICE_COLOR, new float[]{5, 25, 25}, new float[]{0, 0, 25}),
                new Polyline(DEVICE_COLOR, new float[]{5, 25}, new float[]{25, 25}),
                new Polygon(DEVICE_COLOR, DEVICE_COLOR, 0.1f, new float[]{25, 15, 15}, new float[]{25, 20, 30}),
                new Polyline(DEVICE_COLOR, new float[]{5, 25}, new float[]{50, 50})};
        mirrorAll(copyAll(new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{-25, -25}),
                new Polyline(WIRE_COLOR, new float[]{50, 75}, new float[]{-25, -25}),
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{25, 5}),
                new Polyline(DEVICE_COLOR, new float[]{0, 50}, new float[]{5, 5}),
                new Polyline(DEVICE_COLOR, new float[]{-10, 60}, new float[]{-5, -5}),
                new Polyline(DEVICE_COLOR, new float[]{25, 25, 0, 0}, new float[]{-5, -25, -25, -5}),
                new Polygon(DEVICE_COLOR, DEVICE_COLOR, 0.1f, new float[]{25, 20, 30}, new float[]{-5, -15, -15}),
                new Polyline(DEVICE_COLOR, new float[]{50, 50}, new float[]{-5, -25})}), 0);
        rotateAll(copyAll(new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{25, 50}, new float[]{0, 0}),
                new Polyline(diodeColor, new float[]{25, 0, 0, 25, 0}, new float[]{0, -15, 15, 0, 0}),
                new Polyline(diodeColor, new float[]{25, 25}, new float[]{-15, 15})}), 0);
        // Leads run from x -25 to 0 and from 25 to 50. The closed triangle has its tip at (25,0)
        // and base corners at (0,-15) and (0,15). The bar is one six-point polyline: a vertical
        // stroke at x 25 from -15 to 15 with short bent ends reaching to x 20 at y -12 and x 30 at
        // y 12. ZENER_ALT is the copy rotated once.
        rotateAll(ZENER_ALT = copyAll(ZENER = new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{25, 50}, new float[]{0, 0}),
                new Polyline(diodeColor, new float[]{25, 0, 0, 25, 0}, new float[]{0, -15, 15, 0, 0}),
                new Polyline(diodeColor, new float[]{20, 20, 25, 25, 30, 30},
                        new float[]{-12, -15, -15, 15, 15, 12})}), 0);
        // Copies ZENER_ALT, so this variant has two rotate(0) calls, then shifts by 25 in x.
        rotateAll(ZENER_SHIFTED = copyAll(ZENER_ALT), 0);
        translateAll(ZENER_SHIFTED, 25, 0);
        // Copies the already shifted variant and rotates once more, so it carries the 25-unit
        // shift and three rotate(0) calls from ZENER.
        rotateAll(ZENER_FLIPPED = copyAll(ZENER_SHIFTED), 0);
        SchematicShape[] ledShapes = {
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{25, 50}, new float[]{0, 0}),
                new Polygon(LED_COLOR, LED_COLOR, new float[]{25, 0, 0, 25}, new float[]{0, -15, 15, 0}),
                new Polyline(LED_COLOR, new float[]{25, 25}, new float[]{-15, 15}),
                new Polyline(LED_COLOR, new float[]{0, 15}, new float[]{25, 40}),
                new Polygon(LED_COLOR, LED_COLOR, new float[]{10, 15, 15}, new float[]{40, 35, 40}),
                new Polyline(LED_COLOR, new float[]{25, 40}, new float[]{25, 40}),
                new Polygon(LED_COLOR, LED_COLOR, new float[]{35, 40, 40}, new float[]{40, 35, 40})};
        rotateAll(DIODE_VERTICAL = copyAll(new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{25, 0}),
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{-25, -50}),
                new Polyline(diodeColor, new float[]{0, -15, 15, 0, 0},
                        new float[]{0, -25, -25, 0, -25}),
                new Polyline(diodeColor, new float[]{-15, 15, 15}, new float[]{0, 0, -5})}), 0);
        rotateAll(DIODE_VERTICAL, 0);
        translateAll(DIODE_VERTICAL, 0, -25);
        // Built directly: a 50-by-50 square outline from -25 to 25 in BODY_OUTLINE encloses a
        // triangle from (-15,-15) to (15,-15) with its tip at (0,15). A bar at y 15 carries a
        // short bent end down to y 10. Wire leads run out from y 25 to 50 and -25 to -50 on x 0,
        // and a side lead runs from x -50 to -25 at y 0.
        DIODE_MODULE = new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{25, 50}),
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{-25, -50}),
                new Polyline(WIRE_COLOR, new float[]{-50, -25}, new float[]{0, 0}),
                new Polyline(diodeColor, new float[]{-15, 0, 15, -15}, new float[]{-15, 15, -15, -15}),
                new Polyline(diodeColor, new float[]{-15, 15, 15}, new float[]{15, 15, 10}),
                new Polyline(diodeColor, new float[]{0, 0}, new float[]{-25, 25}),
                new Polyline(diodeColor, new float[]{-25, -8}, new float[]{0, 0}),
                new Polyline(BODY_OUTLINE, new float[]{-25, -25, 25, 25, -25},
                        new float[]{-25, 25, 25, -25, -25})};
        // The left half is an emitter in LED_COLOR: a filled triangle with its tip at (0,-25) and
        // base at y 0, a bar at y -25, and two short diagonal strokes from x 25 to 40, each ending
        // in a small filled triangle. The right half is a device-colored bar at x 75 from y -50 to
        // 0 with an arrowed three-segment line to x 100. The outline from x -25 to 120 and y -75
        // to 25 encloses both halves in one package.
        OPTOCOUPLER = new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{0, 50}),
                new Polyline(WIRE_COLOR, new float[]{0, 0}, new float[]{-25, -100}),
                new Polygon(LED_COLOR, LED_COLOR, new float[]{0, -15, 15, 0}, new float[]{-25, 0, 0, -25}),
                new Polyline(LED_COLOR, new float[]{-15, 15}, new float[]{-25, -25}),
                new Polyline(LED_COLOR, new float[]{25, 40}, new float[]{0, -15}),
                new Polygon(LED_COLOR, LED_COLOR, new float[]{38, 30, 40}, new float[]{-5, -13, -15}),
                new Polyline(LED_COLOR, new float[]{25, 40}, new float[]{-25, -40}),
                new Polygon(LED_COLOR, LED_COLOR, new float[]{38, 30, 40}, new float[]{-30, -38, -40}),
                new Polyline(WIRE_COLOR, new float[]{100, 100}, new float[]{-100, -50}),
                new Polyline(WIRE_COLOR, new float[]{100, 100}, new float[]{0, 50}),
                new Polyline(WIRE_COLOR, new float[]{50, 75}, new float[]{-25, -25}),
                new Polyline(DEVICE_COLOR, new float[]{75, 75}, new float[]{-50, 0}),
                new ArrowPolyline(DEVICE_COLOR, new float[]{100, 75, 75, 100}, new float[]{-50, -32, -18, 0})
                        .setArrows(3, 0),
                new Polyline(BODY_OUTLINE, new float[]{-25, -25, 120, 120, -25},
                        new float[]{-75, 25, 25, -75, -75})};
        rotateAll(SPST_SWITCH = copyAll(new SchematicShape[]{
                new Polyline(WIRE_COLOR, new float[]{-25, 0}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{25, 50}, new float[]{0, 0}),
                new Polyline(WIRE_COLOR, new float[]{0, 25}, new float[]{0, 15})}), 0);
        rotateAll(SPST_SWITCH, 0);
        rotateAll(SPST_SWITCH, 0);
        translateAll(SPST_SWITCH, 0, -25);
        // Stem from y 0 down to -20 on x 0, then a closed triangle through (-20,-20), (20,-20) and
        // (0,-40), drawn in SUPPLY_COLOR rather than the wire color. GROUND keeps this downward
        // orientation; the rotated copies go to private fields.
        rotateAll(GROUND_ALT = copyAll(GROUND = new SchematicShape[]{
                new Polyline(SUPPLY_COLOR, new float[]{0, 0}, new float[]{0, -20}),
                new Polyline(SUPPLY_COLOR, new float[]{-20, 20, 0, -20}, new float[]{-20, -20, -40, -20})}), 0);
        rotateAll(GROUND_FLIPPED = copyAll(GROUND_ALT), 0);
        rotateAll(GROUND_FLIPPED, 0);
        // Built directly: the same stem, then three bars centered on x 0 that narrow as they
        // descend: 40 wide at y -20, 24 wide at y -28 and 10 wide at y -36.
        EARTH = new SchematicShape[]{
                new Polyline(SUPPLY_COLOR, new float[]{0, 0}, new float[]{0, -20}),
                new Polyline(SUPPLY_COLOR, new float[]{-20, 20}, new float[]{-20, -20}),
                new Polyline(SUPPLY_COLOR, new float[]{-12, 12}, new float[]{-28, -28}),
                new Polyline(SUPPLY_COLOR, new float[]{-5, 5}, new float[]{-36, -36})};
        // Stem from y 0 up to 25 on x 0, capped by a 40-wide bar from x -20 to 20 at y 25, in
        // SUPPLY_COLOR; SUPPLY keeps this upward orientation and is never transformed itself.
        rotateAll(SUPPLY_ALT = copyAll(SUPPLY = new SchematicShape[]{
                new Polyline(SUPPLY_COLOR, new float[]{0, 0}, new float[]{0, 25}),
                new Polyline(SUPPLY_COLOR, new float[]{-20, 20}, new float[]{25, 25})}), 0);
        rotateAll(SUPPLY_ALT, 0);
        SchematicShape[] regulatorShapes = {
                new Polyline(WIRE_COLOR, 3f, new float[]{-50, 0}, new float[]{150, 150}),
                new Polyline(WIRE_COLOR, 3f, new float[]{100, 150}, new float[]{150, 150}),
                new Polyline(WIRE_COLOR, 3f, new float[]{100, 150}, new float[]{50, 50}),
                new Polyline(WIRE_COLOR, 3f, new float[]{50, 50}, new float[]{0, -50}),
                new Rectangle(BODY_FILL, BODY_OUTLINE, 100f, 175f),
                new TextElement(10f, 150f, "Vin", 8),
                new TextElement(90f, 150f, "Vout", 9),
                new TextElement(90f, 50f, "Vfb", 9),
                new TextElement(50f, 10f, "GND", 2)};
        SchematicShape[] switcherShapes = {
                new Polyline(WIRE_COLOR, 3f, new float[]{-50, 0}, new float[]{50, 50}),
                new Polyline(WIRE_COLOR, 3f, new float[]{25, 25}, new float[]{150, 200}),
                new Polyline(WIRE_COLOR, 3f, new float[]{175, 175}, new float[]{150, 200}),
                new Polyline(WIRE_COLOR, 3f, new float[]{100, 100}, new float[]{0, -50}),
                new Polyline(WIRE_COLOR, 3f, new float[]{200, 250}, new float[]{50, 50}),
                new Polyline(WIRE_COLOR, 3f, new float[]{200, 250}, new float[]{100, 100}),
                new Rectangle(BODY_FILL, BODY_OUTLINE, 200f, 150f),
                new TextElement(10f, 50f, "EN", 8),
                new TextElement(25f, 125f, "VIN", 2),
                new TextElement(175f, 125f, "SW", 2),
                new TextElement(100f, 10f, "GND", 2),
                new TextElement(190f, 100f, "FBX", 9),
                new TextElement(190f, 50f, "RT", 9)};
    }
}
