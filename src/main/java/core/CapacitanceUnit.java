/*
 * Defines the capacitance units from femtofarads to microfarads. Each unit holds its size in
 * farads as its scale, for example 1.0E-9 for nF. Each also holds a display symbol built from that
 * scale and the translated farad label, and toString returns that symbol.
 */
package core;

import gui.TheApp;

public enum CapacitanceUnit implements Scale {    
    fF(1.0E-15),
    pF(1.0E-12),
    nF(1.0E-9),
    uF(1.0E-6);

    private final String symbol;
    private final double scale;

    @Override
    public final String toString() {
        return symbol;
    }

    public final double getScale() {
        return scale;
    }

    CapacitanceUnit(double scale) {
        // The symbol is built once for each constant when the enum initializes, and it is stored
        // in a final field.
        symbol = Units.formatWithSymbol(scale, TheApp.translate("LblFarade"));
        this.scale = scale;
    }


}
