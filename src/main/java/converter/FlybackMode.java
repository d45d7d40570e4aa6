/*
 * Four flyback modes, each displayed by a translated label.
 */
package converter;

import gui.TheApp;

enum FlybackMode {

    DCM("PwrConvInFlybackDCM"), BM("PwrConvInFlybackBM"), CCM("PwrConvInFlybackCCM"), TM("PwrConvInFlybackTM");
    private final String label;

    FlybackMode(final String key) {
        // Translation happens once, when the enum class initialises, not on each toString call.
        label = TheApp.translate(key);
    }

    @Override
    public final String toString() {
        return label;
    }
}
