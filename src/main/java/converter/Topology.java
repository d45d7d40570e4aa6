package converter;

import gui.TheApp;

public enum Topology {

    BuckBasic;
    private final String label;

    Topology() {
        label = TheApp.translate(name());
    }

    @Override
    public final String toString() {
        return label;
    }

    public final PwmConverterModel createModel() {
        switch (this) {
            default: return new BuckConverter();
        }
    }
}
