package converter;

import core.CircuitException;
import core.Component2;
import drawing.Polyline;
import drawing.SchematicShape;
import gui.TheApp;

import java.util.ArrayList;

public abstract class PwmConverterModel extends Component2 {
    boolean enabled = false;
    
    double inputVoltage = 0;
    double outputVoltage = 0;
    double loadResistance = 0;
    double secondaryInductance = 0;
    double capacitance = 0;
    double seriesResistance = 0;
    double frequency = 0;
    double esr = 0;
    double dampingFactor = 1;
    
    double primaryInductance = 15.1;
    private double seriesLoss = 0.01;
    private double gain = 1 / (primaryInductance * seriesLoss);
    double dutyCycle = 0.55;
    private double dutyLoss = 0;
    
    static void addWaveA(ArrayList<SchematicShape> addTo, float baseX, float baseY) {
        addTo.add(new Polyline(SchematicShape.ACCENT, 3,
          new float[] {
            baseX,
            baseX,
            baseX + 25,
            baseX + 25,
            baseX + 50,
            baseX + 50,
            baseX + 75,
            baseX + 75,
            baseX + 100,
          },
          new float[] {
            baseY,
            baseY + 12.5F,
            baseY + 25,
            baseY,
            baseY,
            baseY + 12.5F,
            baseY + 25,
            baseY,
            baseY,
          }));
    }

    static void addWaveB(ArrayList<SchematicShape> addTo, float baseX, float baseY) {
        addTo.add(new Polyline(SchematicShape.ACCENT, 3,
          new float[] {
            baseX,
            baseX + 25,
            baseX + 25,
            baseX + 50,
            baseX + 50,
            baseX + 75,
            baseX + 75,
            baseX + 100,
            baseX + 100,
          },
          new float[] {
            baseY,
            baseY,
            baseY + 25,
            baseY + 12.5F,
            baseY,
            baseY,
            baseY + 25,
            baseY + 12.5F,
            baseY,
          }));
    }
    
    static void addWaveC(ArrayList<SchematicShape> addTo, float baseX, float baseY) {
        addTo.add(new Polyline(SchematicShape.ACCENT, 3,
          new float[] {
            baseX,
            baseX + 25,
            baseX + 50,
            baseX + 75,
            baseX + 100,
          },
          new float[] {
            baseY,
            baseY + 25,
            baseY,
            baseY + 25,
            baseY,
          }));
    }
    
    static void addWaveD(ArrayList<SchematicShape> addTo, float baseX, float baseY) {
        addTo.add(new Polyline(SchematicShape.ACCENT, 3,
          new float[] {
            baseX,
            baseX,
            baseX + 15,
            baseX + 15,
            baseX + 50,
            baseX + 50,
            baseX + 65,
            baseX + 65,
            baseX + 100,
          },
          new float[] {
            baseY,
            baseY + 12.5F,
            baseY + 25,
            baseY,
            baseY,
            baseY + 12.5F,
            baseY + 25,
            baseY,
            baseY,
          }));
    }
    
    static void addWaveE(ArrayList<SchematicShape> addTo, float baseX, float baseY) {
        addTo.add(new Polyline(SchematicShape.ACCENT, 3,
          new float[] {
            baseX,
            baseX + 25,
            baseX + 25,
            baseX + 40,
            baseX + 40,
            baseX + 75,
            baseX + 75,
            baseX + 90,
            baseX + 90,
            baseX + 100,
          },
          new float[] {
            baseY,
            baseY,
            baseY + 12.5F,
            baseY + 25,
            baseY,
            baseY,
            baseY + 12.5F,
            baseY + 25,
            baseY,
            baseY,
          }));
    }
    
    static void addWaveF(ArrayList<SchematicShape> addTo, float baseX, float baseY) {
        addTo.add(new Polyline(SchematicShape.ACCENT, 3,
          new float[] {
            baseX,
            baseX + 15,
            baseX + 15,
            baseX + 50,
            baseX + 50,
            baseX + 65,
            baseX + 65,
            baseX + 100,
            baseX + 100,
          },
          new float[] {
            baseY,
            baseY,
            baseY + 25,
            baseY + 12.5F,
            baseY,
            baseY,
            baseY + 25,
            baseY + 12.5F,
            baseY,
          }));
    }

    static void addWaveG(ArrayList<SchematicShape> addTo, float baseX, float baseY) {
        addTo.add(new Polyline(SchematicShape.ACCENT, 3,
          new float[] {
            baseX,
            baseX + 15,
            baseX + 15,
            baseX + 25,
            baseX + 25,
            baseX + 40,
            baseX + 40,
            baseX + 50,
            baseX + 50,
            baseX + 65,
            baseX + 65,
            baseX + 75,
            baseX + 75,
            baseX + 90,
            baseX + 90,
            baseX + 100,
          },
          new float[] {
            baseY,
            baseY,
            baseY + 12,
            baseY + 8,
            baseY + 12.5F,
            baseY + 25,
            baseY + 12,
            baseY + 8,
            baseY,
            baseY,
            baseY + 12,
            baseY + 8,
            baseY + 12.5F,
            baseY + 25,
            baseY + 12,
            baseY + 8,
          }));
    }
    
    static void addWaveH(ArrayList<SchematicShape> addTo, float baseX, float baseY) {
        addTo.add(new Polyline(SchematicShape.ACCENT, 3,
          new float[] {
            baseX,
            baseX,
            baseX + 15,
            baseX + 15,
            baseX + 25,
            baseX + 25,
            baseX + 40,
            baseX + 40,
            baseX + 50,
            baseX + 50,
            baseX + 65,
            baseX + 65,
            baseX + 75,
            baseX + 75,
            baseX + 90,
            baseX + 90,
            baseX + 100,
          },
          new float[] {
            baseY + 8,
            baseY + 12.5F,
            baseY + 25,
            baseY + 12,
            baseY + 8,
            baseY,
            baseY,
            baseY + 12,
            baseY + 8,
            baseY + 12.5F,
            baseY + 25,
            baseY + 12,
            baseY + 8,
            baseY,
            baseY,
            baseY + 12,
            baseY + 8,
          }));
    }

    static final double computeSpread(double lower, double upper) {
        double diff = upper - lower;
        return (upper * lower) + (diff * diff / 3);
    }
    
    PwmConverterModel(Topology topo) {
        super(topo);
    }

    public final double getLoadResistance() {
        return loadResistance;
    }

    public final double getInductance() {
        return secondaryInductance;
    }

    public final double getCapacitance() {
        return capacitance;
    }

    public final double impedanceAt(double hz) {
        double jfoe = 2 * Math.PI * hz * frequency;
        double zoe = 1 / jfoe;
        return Math.sqrt((esr * esr) + (zoe * zoe));
    }
    
    public final double getDampingFactor() {
        return dampingFactor;
    }
    
    public final void setEnabled(boolean set) {
        enabled = set;
    }
    
    public final double lossAt(double hz) {
        double jfo = 2 * Math.PI * hz * frequency;
        double ratio = secondaryInductance / jfo;
        double re = secondaryInductance * esr;
        return Math.sqrt((ratio * ratio) + (re * re));
    }
    
    public final void setDampingFactor(double set) throws CircuitException {
        if (set <= 0) {
            throw new CircuitException(TheApp.translate("PwrPwmExRs"));
        }
        dampingFactor = set;
    }
    
    public final FreqResponse toParams() {
        return new FreqResponse(seriesLoss, gain, primaryInductance, dutyCycle, dutyLoss);
    }
    
    final FreqResponse applyParams(FreqResponse set, double frequency, double inputVoltage, double loadCurrent)
    throws CircuitException {
        if (set.seriesLoss <= 0) {
            throw new CircuitException(TheApp.translate("PwrPwmExRs"));
        }
        if (set.gain <= 0 && set.primaryInductance <= 0) {
            throw new CircuitException(TheApp.translate("PwrPwmExAsGm"));
        }
        if (set.dutyLoss <= 0 && set.dutyCycle <= 0) {
            throw new CircuitException(TheApp.translate("PwrPwmExVsSl"));
        }
        if (set.dutyCycle >= 1) {
            throw new CircuitException(TheApp.translate("PwrPwmExSlope"));
        }
        if (set.primaryInductance > 0) {
            primaryInductance = set.primaryInductance;
            seriesLoss = set.seriesLoss;
            gain = 1 / (primaryInductance * seriesLoss);
        }
        if (set.gain > 0) {
            gain = set.gain;
            seriesLoss = set.seriesLoss;
            primaryInductance = 1 / (gain * seriesLoss);
        }
        if (set.dutyCycle > 0) {
            dutyCycle = set.dutyCycle;
            dutyLoss = dutyCycle * inputVoltage / (primaryInductance * loadCurrent) / frequency;
        }
        if (set.dutyLoss > 0) {
            final double dutyMax = set.dutyLoss * frequency * primaryInductance * loadCurrent / inputVoltage;
            if (dutyMax <= 0 || dutyMax >= 1) {
                throw new CircuitException(TheApp.translate("PwrPwmExSlope"));
            }
            dutyCycle = dutyMax;
            dutyLoss = set.dutyLoss;
        }
        // The resulting values are written back into the given parameters
        set.seriesLoss = seriesLoss;
        set.gain = gain;
        set.primaryInductance = primaryInductance;
        set.dutyCycle = dutyCycle;
        set.dutyLoss = dutyLoss;
        return set;
    }
    
    public abstract FreqResponse derive(FreqResponse set)
    throws CircuitException;
}
