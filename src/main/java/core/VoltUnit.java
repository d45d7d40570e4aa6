/*
 * Voltage scale steps from nanovolt to volt, each pairing its multiplier with a label built once
 * from that multiplier and the translated volt text.
 */
package core;

import gui.TheApp;

public enum VoltUnit implements Scale {

    nV(1e-9), uV(1e-6), mV(1e-3), V(1.0);
    private final String label;

    private final double factor;

    VoltUnit(double theFactor) {
        this.label = Units.formatWithSymbol(theFactor, TheApp.translate("LblVolt"));
        this.factor = theFactor;
    }

    @Override
    public final String toString() {
        return label;
    }

    @Override
    public final double getScale() {
        return factor;
    }
}
