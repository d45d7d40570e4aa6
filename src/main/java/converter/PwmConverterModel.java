/*
 * Holds the values and current-mode control settings shared by PWM converter models, plus static
 * helpers that append waveform polylines to a shape list. The settings form one linked set: gain
 * and transconductance are reciprocals through the sense resistance, and slope voltage and slope
 * compensation convert into each other through switching frequency, output voltage and inductance.
 * toParams copies the set out. applyParams validates a PwmSettings object, updates this model from
 * it and writes the reconciled values back into it.
 */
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
    double inputCapacitance = 0;
    double frequency = 0;
    double esr = 0;
    double rampVoltage = 1;
    
    /**
     * Field initializers run in textual order, so gain must stay declared below transconductance
     * and senseResistance; by default it is 1 / (15.1 · 0.01), about 6.62.
     */
    double transconductance = 15.1;
    private double senseResistance = 0.01;
    private double gain = 1 / (transconductance * senseResistance);
    double slopeCompensation = 0.55;
    private double slopeVoltage = 0;
    
    /**
     * Each helper adds one ACCENT polyline 100 units wide and 25 units tall from the base point,
     * in two 50-unit periods. Here each period jumps to half height, ramps to full height over 25
     * units, drops to the base line and stays flat.
     */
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

    /**
     * Mirror of addWaveA in time: flat first, then a jump to full height that ramps down to half
     * height before dropping.
     */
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
    
    /**
     * Plain triangle wave peaking at x offsets 25 and 75.
     */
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
    
    /**
     * Like addWaveA but with 15-unit ramps, so each pulse fills 30 percent of its period.
     */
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
    
    /**
     * The pulses of addWaveD, delayed by 25 units.
     */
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
    
    /**
     * Mirror of addWaveD: flat for 15 units, then full height ramping down to half.
     */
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

    /**
     * Per period: flat for 15 units, a fall from 12 to 8, a ramp from 12.5 to 25, and another fall
     * from 12 to 8. The trace ends at height 8.
     */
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
    
    /**
     * Per period: a ramp from 12.5 to 25, a fall from 12 to 8, a flat stretch from 25 to 40, and a
     * fall from 12 to 8. The trace starts and ends at height 8.
     */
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

    /**
     * Equals (lower² + lower·upper + upper²) / 3, the mean of x² for x running linearly from lower
     * to upper, and is symmetric in its arguments. For example, lower 1 and upper 3 give 3 + 4/3 =
     * 13/3.
     */
    static final double computeSpread(double lower, double upper) {
        double diff = upper - lower;
        return (upper * lower) + (diff * diff / 3);
    }
    
    PwmConverterModel(Topology topo) {
        super(topo);
    }

    public final double getOutputVoltage() {
        return loadResistance;
    }

    public final double getOutputCurrent() {
        return secondaryInductance;
    }

    public final double getSwitchingFrequency() {
        return capacitance;
    }

    /**
     * Root-sum-square of esr and 1 / (2π · hz · frequency). For example, hz 1000, frequency 1e-4
     * and esr 0.01 give about 1.59, while a zero hz or frequency gives infinity.
     */
    public final double impedanceAt(double hz) {
        double jfoe = 2 * Math.PI * hz * frequency;
        double zoe = 1 / jfoe;
        return Math.sqrt((esr * esr) + (zoe * zoe));
    }
    
    public final double getRampVoltage() {
        return rampVoltage;
    }
    
    public final void setEnabled(boolean set) {
        enabled = set;
    }
    
    /**
     * For a non-negative secondaryInductance this equals secondaryInductance times
     * impedanceAt(hz), since both terms carry that factor.
     */
    public final double lossAt(double hz) {
        double jfo = 2 * Math.PI * hz * frequency;
        double ratio = secondaryInductance / jfo;
        double re = secondaryInductance * esr;
        return Math.sqrt((ratio * ratio) + (re * re));
    }
    
    public final void setRampVoltage(double set) throws CircuitException {
        if (set <= 0) {
            throw new CircuitException(TheApp.translate("PwrPwmExRs"));
        }
        rampVoltage = set;
    }
    
    /**
     * Only primitive values are passed, so editing the returned object leaves this model unchanged
     * until it goes through applyParams.
     */
    public final PwmSettings toParams() {
        return new PwmSettings(senseResistance, gain, transconductance, slopeCompensation, slopeVoltage);
    }
    
    /**
     * Non-positive fields count as absent. Validation needs a positive sense resistance, one of
     * gain or transconductance, one of slope voltage or compensation, and a compensation below 1.
     * The outputVoltage parameter shadows the field.
     */
    final PwmSettings applyParams(PwmSettings set, double switchingFrequency, double outputVoltage, double inductance)
    throws CircuitException {
        if (set.senseResistance <= 0) {
            throw new CircuitException(TheApp.translate("PwrPwmExRs"));
        }
        if (set.gain <= 0 && set.transconductance <= 0) {
            throw new CircuitException(TheApp.translate("PwrPwmExAsGm"));
        }
        if (set.slopeVoltage <= 0 && set.slopeCompensation <= 0) {
            throw new CircuitException(TheApp.translate("PwrPwmExVsSl"));
        }
        if (set.slopeCompensation >= 1) {
            throw new CircuitException(TheApp.translate("PwrPwmExSlope"));
        }
        // If gain and transconductance are both positive, the next block overrides this one, so
        // gain wins. For example, senseResistance 0.05, transconductance 10 and gain 4 end with
        // transconductance 5.
        if (set.transconductance > 0) {
            transconductance = set.transconductance;
            senseResistance = set.senseResistance;
            gain = 1 / (transconductance * senseResistance);
        }
        if (set.gain > 0) {
            gain = set.gain;
            senseResistance = set.senseResistance;
            transconductance = 1 / (gain * senseResistance);
        }
        // Must follow the gain block because it uses the new transconductance. For example,
        // compensation 0.5, output 5, transconductance 10, inductance 1e-5 and frequency 1e5 give
        // 0.25.
        if (set.slopeCompensation > 0) {
            slopeCompensation = set.slopeCompensation;
            slopeVoltage = slopeCompensation * outputVoltage / (transconductance * inductance) / switchingFrequency;
        }
        // Inverse of the formula above, so a given slope voltage overrides the compensation; 0.25
        // maps back to 0.5. On rejection, gain and transconductance have already been updated.
        if (set.slopeVoltage > 0) {
            final double slopeRatio = set.slopeVoltage * switchingFrequency * transconductance * inductance / outputVoltage;
            if (slopeRatio <= 0 || slopeRatio >= 1) {
                throw new CircuitException(TheApp.translate("PwrPwmExSlope"));
            }
            slopeCompensation = slopeRatio;
            slopeVoltage = set.slopeVoltage;
        }
        // The resulting values are written back into the given parameters
        set.senseResistance = senseResistance;
        set.gain = gain;
        set.transconductance = transconductance;
        set.slopeCompensation = slopeCompensation;
        set.slopeVoltage = slopeVoltage;
        return set;
    }
    
    public abstract PwmSettings derive(PwmSettings set)
    throws CircuitException;
}
