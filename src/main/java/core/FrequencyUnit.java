/*
 * Defines the frequency units from hertz to gigahertz. Each unit holds its multiplier relative to
 * one hertz, for example 1.0E6 for MHz. Each also holds a symbol built from that multiplier and
 * the translated hertz label, and toString returns that symbol.
 */
package core;

import gui.TheApp;

public enum FrequencyUnit implements Scale {    
    Hz  (1.0),
    kHz (1000.0),
    MHz (1.0E6),
    GHz (1.0E9);

    private final String symbol;
    private final double scale;

    @Override
    public final String toString() {
        return symbol;
    }

    public final double getScale() {
        return scale;
    }

    FrequencyUnit(double scale) {
        this.symbol = Units.formatWithSymbol(scale, TheApp.translate("LblHertz"));
        this.scale = scale;
    }


}
