package converter;

import gui.TheApp;

enum SepicVariant {
    Coupled    ("PwrConvInSepicCoupled"),
    Uncoupled  ("PwrConvInSepicUncoupled"),
    ;
    
    private final String label;
    
    SepicVariant(String label) {
        this.label = TheApp.translate(label);
    }
    
    public final String toString() {
        return label;
    }
}
