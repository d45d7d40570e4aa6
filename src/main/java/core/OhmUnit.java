/*
 * Resistance scale steps from milliohm to megohm, each pairing its multiplier with a label built
 * once from that multiplier and the translated ohm text, so later translation changes are not
 * picked up.
 */
package core;

import gui.TheApp;

public enum OhmUnit implements Scale {

    mOhm(1e-3), Ohm(1e0), kOhm(1e3), MOhm(1e6);

    private final String label;
    private final double factor;

    OhmUnit(double theFactor) {
        this.label = Units.formatWithSymbol(theFactor, TheApp.translate("LblOhm"));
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
