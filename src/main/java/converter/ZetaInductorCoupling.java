/*
 * Lists the two inductor coupling choices; each constant translates its label key once at creation
 * and returns that text from toString.
 */
package converter;

import gui.TheApp;

enum ZetaInductorCoupling {
    Coupled    ("PwrConvInSepicCoupled"),
    Uncoupled  ("PwrConvInSepicUncoupled"),
    ;
    
    private final String label;
    
    ZetaInductorCoupling(String label) {
        this.label = TheApp.translate(label);
    }
    
    public final String toString() {
        return label;
    }
}
