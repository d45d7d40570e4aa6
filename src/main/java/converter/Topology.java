package converter;

import gui.TheApp;

public enum Topology {

    BuckBasic, BoostBasic, InvBuckBoostBasic, FlybackBasic, ForwardBasic, ForwardTwoSwBasic, ForwardActiveClampBasic,
    PushPullBasic, HalfBridgeBasic, FullBridgeBasic, SepicBasic, ZetaBasic, CukBasic;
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
            case BuckBasic: return new BuckConverter();
            case FlybackBasic: return new FlybackBasicModel();
            case ForwardBasic: return new ForwardBasicModel();
            case ForwardTwoSwBasic: return new ForwardConverter();
            case ForwardActiveClampBasic: return new ForwardActiveClampSchematic();
            case PushPullBasic: return new PushPullBasicModel();
            case HalfBridgeBasic: return new HalfBridgeBasic();
            case FullBridgeBasic: return new FullBridgeBasicTopology();
            case BoostBasic: return new BoostCalculator();
            case InvBuckBoostBasic: return new InvBuckBoostDesign();
            case SepicBasic: return new SepicConverter2();
            case ZetaBasic: return new SepicConverter();
            case CukBasic: return new SepicModel();
            default: return new BuckConverter();
        }
    }
}
