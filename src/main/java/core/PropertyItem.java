/*
 * Describes one editable property with a translated label and a current value. The constructor
 * used decides its kind.
 */
package core;

import gui.TheApp;

import java.io.Serializable;

public final class PropertyItem implements Serializable {

    public final int kind;
    public final String label;
    public Object value;
    final double min;
    final double max;
    public Object[] options;

    public PropertyItem(String labelKey, String value, double min, double max) {
        // Kind 3 is a string value kept with a min and max range, and options stays null.
        kind = 3;
        this.label = TheApp.translate(labelKey);
        this.value = value;
        this.min = min;
        this.max = max;
        this.options = null;
    }

    public PropertyItem(String labelKey, Object value, Object[] options) {
        // Kind 5 is a value chosen from the given options array, and min and max are fixed at
        // zero.
        kind = 5;
        this.label = TheApp.translate(labelKey);
        this.value = value;
        this.min = 0.0;
        this.max = 0.0;
        this.options = options;
    }

}
