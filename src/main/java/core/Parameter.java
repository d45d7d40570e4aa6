/*
 * Named, editable value owned by a Component2, with a numeric code that chooses how formatValue
 * and formatRawValue render it. It carries a primary and a secondary value, an optional label with
 * getLabel falling back to the name, and an extras object that addExtra grows into a list of
 * key/value String pairs. Component2.applyValues reads the name, formatValue and those extras to
 * update schematic shapes.
 */
package core;

import gui.TheApp;

import java.util.ArrayList;

public final class Parameter {    

    public final Component2 element;
    public final int code;
    public final String name;
    private final String label;
    /**
     * Only the paired-value codes 2, 6 and 11 of formatValue print secondaryValue; toString shows
     * it too.
     */
    public double secondaryValue;
    public double primaryValue;
    /**
     * Null or, once addExtra has run, an ArrayList of String[]{key, value}; being public, it can
     * also hold another type, which makes addExtra throw.
     */
    public Object extras;

    private Parameter(final Component2 element, final String name, final String label, final int code, final double secondaryValue, final double primaryValue, final Object extras) {
        this.element = element;
        this.name = name;
        this.label = label;
        this.code = code;
        this.secondaryValue = secondaryValue;
        this.primaryValue = primaryValue;
        this.extras = extras;
    }

    /**
     * Copies field by field, so the extras list is shared: addExtra on the copy or the original
     * appends to the same list once it exists.
     */
    public Parameter(Parameter other) {
        this(other.element, other.name, other.label, other.code, other.secondaryValue, other.primaryValue, other.extras);
    }

    public Parameter(Component2 thisElement, String paramName, String paramLabel, double secondaryValue, double primaryValue) {
        // Defaults the code to -12, which both format methods render as a voltage.
        this(thisElement, paramName, paramLabel, -12, secondaryValue, primaryValue, null);
    }

    public Parameter(Component2 thisElement, String paramName, int paramCode, double secondaryValue, double primaryValue) {
        this(thisElement, paramName, null, paramCode, secondaryValue, primaryValue, null);
    }

    public Parameter(Component2 thisElement, String paramName, int paramCode, String paramLabel) {
        this(thisElement, paramName, paramLabel, paramCode, 0.0, 0.0, null);
    }

     
    public final String toString() {
        return  name  + ", " + "val = " + secondaryValue; 
    }        

    /**
     * Creates the list on first use and returns this for chaining; any non-list extras value
     * raises IllegalArgumentException.
     */
    public final Parameter addExtra(String key, String value) {
        if (extras == null || extras instanceof ArrayList) {
            ArrayList list = (ArrayList) extras;
            if (list == null) {
                list = new ArrayList(2);
                extras = list;
            }
            list.add(new String[]{key, value});
            return this;
        }
        throw new IllegalArgumentException();
    }
    
    public final String getLabel() {
        if (label != null) {
            return label;
        }
        return name;
    }

    public final boolean isPositiveCode() {
        if (code > 0) {
            return true;
        }
        return false;
    }
 

    /**
     * Compact form: codes 1, 4-5 and 8-10 print primaryValue as resistance, capacitance or
     * inductance, codes 2, 6 and 11 fill the SchVal2 template with primary then secondary, the
     * listed text codes return the label, and any other code gives an empty string.
     */
    final String formatValue() {
        switch (code) {
            case 1: 
                return Units.formatResistanceCompact(primaryValue);
            case 2: 
                return TheApp.translateFormat("SchVal2", Units.formatResistanceCompact(primaryValue), Units.formatResistanceCompact(secondaryValue));
            case 4:
            case 5: 
                return Units.formatCapacitance(primaryValue);
            case 6:
                return TheApp.translateFormat("SchVal2", Units.formatCapacitance(primaryValue), Units.formatCapacitance(secondaryValue));
            case 8: 
            case 9: 
            case 10: {
                return Units.formatInductance(primaryValue);
            }
            case 11: 
                return TheApp.translateFormat("SchVal2", Units.formatInductance(primaryValue), Units.formatInductance(secondaryValue));
            case -14:
                return Units.formatCurrent(primaryValue);
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case -50:
            case -3:
            case -21:
            case -24:
            case -51:
            case -26:
            case -28:
            case -18:
            case -13: 
            case -7:
                // Returns the label field itself, not getLabel(), so this is null for a Parameter
                // built without a label.
                return label;
            case -12: 
                return Units.formatVoltage(primaryValue);
            case -27:
                return Units.formatPercent(primaryValue);
        }

        return "";
    }

    /**
     * Unlike formatValue, uses only primaryValue with the spaced capacitance and inductance forms
     * and the full resistance form, so codes 2, 6 and 11 show a single value.
     */
    public final String formatRawValue() {
        switch (code) {
            case 1:
            case 2:
                return Units.formatResistance(primaryValue);
            case 4:
            case 5:
            case 6:
                return Units.formatCapacitanceSpaced(primaryValue);
            case 8:
            case 9:
            case 10:
            case 11:
                return Units.formatInductanceSpaced(primaryValue);
            case -14:
                return Units.formatCurrent(primaryValue);
            case -12: 
                return Units.formatVoltage(primaryValue);
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case -50:
            case -3:
            case -21:
            case -24:
            case -51:
            case -26:
            case -28:
            case -18:
            case -13:
            case -7:
                return label;
            case -27:
                return Units.formatPercent(primaryValue);
        }

        return "";
    }
    
}
