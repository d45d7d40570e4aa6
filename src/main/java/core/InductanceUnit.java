/*
 * Defines the inductance units from nanohenries to henries. Each unit holds its size in henries,
 * for example 0.001 for mH. Each also holds a symbol built from that size and the translated henry
 * label, and toString returns that symbol.
 */
package core;

import gui.TheApp;

public enum InductanceUnit implements Scale {
    nH(1.0E-9),
    uH(1.0E-6),
    mH(0.001),
    H(1.0);

    private final String symbol; 
    private final double scale;

    @Override
    public final String toString() {
        return symbol;
    }

    public final double getScale() {
        return scale;
    }

    InductanceUnit(double scale) {
        this.symbol = Units.formatWithSymbol(scale, TheApp.translate("LblHenry"));
        this.scale = scale;
    }


}
