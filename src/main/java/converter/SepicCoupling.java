package converter;

import gui.TheApp;

enum SepicCoupling {

    Coupled("PwrConvInSepicCoupled"),
    Uncoupled("PwrConvInSepicUncoupled");
    private final String label;

    SepicCoupling(final String key) {
        label = TheApp.translate(key);
    }

    @Override
    public final String toString() {
        return label;
    }
}
