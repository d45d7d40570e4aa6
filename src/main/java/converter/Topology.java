/*
 * Lists the converter topologies and builds a fresh PwmConverterModel for each through
 * createModel, with the translated name as the display text.
 */
package converter;

import gui.TheApp;

public enum Topology {

    BuckBasic, BoostBasic, InvBuckBoostBasic, FlybackBasic, ForwardBasic, ForwardTwoSwBasic, ForwardActiveClampBasic,
    PushPullBasic, HalfBridgeBasic, FullBridgeBasic, SepicBasic, ZetaBasic, CukBasic;
    private final String label;

    Topology() {
        // Translated once during enum initialization; toString returns this label and not name().
        label = TheApp.translate(name());
    }

    @Override
    public final String toString() {
        return label;
    }

    public final PwmConverterModel createModel() {
        // The switch has no default branch, so every constant needs its own case or the switch
        // expression fails to compile.
        return switch (this) {
            case BuckBasic -> new BuckConverter();
            case BoostBasic -> new BoostCalculator();
            case InvBuckBoostBasic -> new InvBuckBoostDesign();
            case FlybackBasic -> new FlybackBasicModel();
            case ForwardBasic -> new ForwardBasicModel();
            case ForwardTwoSwBasic -> new ForwardConverter();
            case ForwardActiveClampBasic -> new ForwardActiveClampSchematic();
            case PushPullBasic -> new PushPullBasicModel();
            case HalfBridgeBasic -> new HalfBridgeBasic();
            case FullBridgeBasic -> new FullBridgeBasicTopology();
            case SepicBasic -> new SepicBasicModel();
            case ZetaBasic -> new ZetaBasicModel();
            case CukBasic -> new CukBasicModel();
        };
    }
}
