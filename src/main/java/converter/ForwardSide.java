/*
 * Two forward sides, each displayed by a translated label.
 */
package converter;

import gui.TheApp;

enum ForwardSide {

    LowSide("PwrConvInForwardACLo"),
    HiSide("PwrConvInForwardACHi");
    private final String label;

    ForwardSide(final String key) {
        label = TheApp.translate(key);
    }

    @Override
    public final String toString() {
        // Returns the label cached at construction rather than translating again.
        return label;
    }
}
