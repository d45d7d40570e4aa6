/*
 * Two choices for whether the converter's inductors are coupled, each shown by a translated label.
 */
package converter;

import gui.TheApp;

enum CukInductorCoupling {

    Coupled("PwrConvInSepicCoupled"),
    Uncoupled("PwrConvInSepicUncoupled");
    private final String label;

    CukInductorCoupling(final String key) {
        // The label is translated once, when the constant is created, and toString returns it.
        label = TheApp.translate(key);
    }

    @Override
    public final String toString() {
        return label;
    }
}
