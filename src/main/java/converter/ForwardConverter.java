/*
 * Sizes the parts of a forward converter with two switches (Q1, Q2) and models its small-signal
 * response. calculate copies the entries into fields, with the lower input voltage in inputVoltage
 * and the higher in outputVoltage. computeParts then picks the largest turn ratio and the smallest
 * primary and output inductances, and calls recalc. recalc runs computeStage once at each input
 * voltage and keeps the worst currents, ripples and losses. applyParameter edits one part and
 * reruns only the steps that depend on it, while getParameters and getSchematicShapes turn the
 * stored results into labeled values and a drawing. getPoleFrequencies, getZeroFrequencies and
 * solve give the frequency response from the same fields.
 */
package converter;

import core.CircuitException;
import core.Complex;
import core.Parameter;
import core.PropertyItem;
import core.Units;
import core.ValueMap;
import gui.TheApp;
import drawing.ChildSpec;
import drawing.CompositeElement;
import drawing.Dot;
import drawing.Polyline;
import drawing.SchematicShape;
import drawing.TextElement;

import java.util.ArrayList;

/**
 * Inherited fields carry these values: loadResistance holds the Vout entry, secondaryInductance
 * the Iout entry, capacitance 1000 times the Fsw entry (shown as the switching frequency, with its
 * inverse as the period), frequency the output capacitor value reported as Cout, and outputVoltage
 * the higher input voltage.
 */
final class ForwardConverter extends PwmConverterModel {
   /**
    * The dImag entry divided by 100: the fraction of load current allowed as magnetizing current,
    * used to size the minimum primary inductance.
    */
   private double rippleRatioI;
   /**
    * The dImax entry over 100: the output inductor ripple allowed at the highest input, as a
    * fraction of load current, used to size minOutputInductance.
    */
   private double maxRippleRatio;
   /**
    * The DC entry over 100: the duty limit that sets maxTurnsRatio at the lowest input voltage.
    */
   private double maxDutyRatio;
   /**
    * Forward drop shared by the four diodes D1 to D4; it starts at 0.5, and applyParameter accepts
    * values above 0 and below 3.
    */
   private double diodeForwardVoltage;
   /**
    * Input ripple voltage target; it starts at 1% of the lower input voltage and either sets or
    * follows inputCapacitance.
    */
   private double rippleVoltage1;
   /**
    * Output ripple voltage target; it starts at 1% of the Vout entry and either sets or follows
    * the output capacitor value held in frequency.
    */
   private double rippleVoltage2;
   /**
    * Upper limit of turnRatio, found from maxDutyRatio at the lowest input; TR edits must lie
    * between half of it and all of it.
    */
   private double maxTurnsRatio;
   /**
    * Turn ratio in use; an input vin appears as vin / turnRatio on the secondary side.
    */
   private double turnRatio;
   /**
    * Smallest primary inductance that keeps magnetizing current at rippleRatioI;
    * primaryInductance4 is the value in use and is never let below it.
    */
   private double primaryInductance1;
   private double primaryInductance4;
   /**
    * Smallest output inductance that keeps ripple at maxRippleRatio at the highest input;
    * outputInductance is the value in use and is never let below it.
    */
   private double minOutputInductance;
   private double outputInductance;
   /**
    * recalc resets these accumulators and computeStage fills them. maxDutyCycle holds the largest
    * magnetizing peak current, and maxPeakCurrent holds that peak as a percent of reflected load
    * current; both are shown under Im.
    */
   private double maxDutyCycle;
   private double maxPeakCurrent;
   private double maxRmsPrimary;
   private double maxRmsOutputInductor;
   /**
    * Inductor ripple in amps and in percent from the most recent computeStage call; ripplePeak and
    * rippleAvg keep the same pair from the first call, the one at the higher input.
    */
   private double lastRippleLow;
   private double lastRippleHigh;
   private double ripplePeak;
   private double rippleAvg;
   /**
    * Largest switch RMS current, and the largest primary peak together with its peak-to-valley
    * span at that peak.
    */
   private double maxRmsInput;
   private double peakCurrent;
   private double rippleAtMaxRms;
   /**
    * Diode results go into these fields as follows. maxAvgD1, maxRmsD2, maxPeakD2 and maxPowerD1
    * come from the forward current and are shown for D1. maxAvgD2, maxRmsD3, maxPeakD3 and
    * maxPowerD2 come from the freewheel current and are shown for D2. maxAvgD3, maxRmsD4,
    * maxPeakD4 and maxPowerD3 come from the reset current and are shown for D3 and D4.
    */
   private double maxAvgD1;
   private double maxRmsD2;
   private double maxPeakD2;
   private double maxAvgD2;
   private double maxRmsD3;
   private double maxPeakD3;
   private double maxAvgD3;
   private double maxRmsD4;
   private double maxPeakD4;
   private double maxPowerD1;
   private double maxPowerD3;
   private double maxPowerD2;
   /**
    * Largest RMS ripple current of the input capacitor (shown under Cin) and of the output
    * capacitor (shown under Cout).
    */
   private double maxRippleCout;
   private double maxRippleCoutRms;
   /**
    * Input power of the last computeStage call, which recalc makes the lower-input call;
    * lastPeakLoss keeps the value from the higher-input call.
    */
   private double totalLoss;
   private double lastPeakLoss;

   /**
    * Zeroes every result, sets the diode drop to 0.5 and registers the eight entries that
    * calculate reads, each with its default given as text.
    */
   ForwardConverter() {
      super(Topology.ForwardTwoSwBasic);
      this.rippleRatioI = (double)0.0F;
      this.maxRippleRatio = (double)0.0F;
      this.maxDutyRatio = (double)0.0F;
      this.diodeForwardVoltage = 0.5;
      this.rippleVoltage1 = (double)0.0F;
      this.rippleVoltage2 = (double)0.0F;
      this.maxTurnsRatio = (double)0.0F;
      this.turnRatio = (double)0.0F;
      this.primaryInductance1 = (double)0.0F;
      this.primaryInductance4 = (double)0.0F;
      this.minOutputInductance = (double)0.0F;
      this.outputInductance = (double)0.0F;
      this.maxDutyCycle = (double)0.0F;
      this.maxPeakCurrent = (double)0.0F;
      this.maxRmsPrimary = (double)0.0F;
      this.maxRmsOutputInductor = (double)0.0F;
      this.lastRippleLow = (double)0.0F;
      this.lastRippleHigh = (double)0.0F;
      this.ripplePeak = (double)0.0F;
      this.rippleAvg = (double)0.0F;
      this.maxRmsInput = (double)0.0F;
      this.peakCurrent = (double)0.0F;
      this.rippleAtMaxRms = (double)0.0F;
      this.maxAvgD1 = (double)0.0F;
      this.maxRmsD2 = (double)0.0F;
      this.maxPeakD2 = (double)0.0F;
      this.maxAvgD2 = (double)0.0F;
      this.maxRmsD3 = (double)0.0F;
      this.maxPeakD3 = (double)0.0F;
      this.maxAvgD3 = (double)0.0F;
      this.maxRmsD4 = (double)0.0F;
      this.maxPeakD4 = (double)0.0F;
      this.maxPowerD1 = (double)0.0F;
      this.maxPowerD3 = (double)0.0F;
      this.maxPowerD2 = (double)0.0F;
      this.maxRippleCout = (double)0.0F;
      this.maxRippleCoutRms = (double)0.0F;
      this.totalLoss = (double)0.0F;
      this.lastPeakLoss = (double)0.0F;
      // With these defaults, calculate ends with inputVoltage 20, outputVoltage 36, Vout 12, Iout
      // 5, switching rate 200000, duty limit 0.45, magnetizing fraction 0.1 and ripple fraction
      // 0.2; the worked numbers below use these values.
      ValueMap props = super.getState();
      props.put("Vinmin", new PropertyItem("PwrInVinMin", "20", 0.1, 800.0));
      props.put("Vinmax", new PropertyItem("PwrInVinMax", "36", 0.1, 800.0));
      props.put("Vout", new PropertyItem("PwrInVout", "12", 0.1, 800.0));
      props.put("Iout", new PropertyItem("PwrInIout", "5", 0.001, 500.0));
      props.put("Fsw", new PropertyItem("PwrConvInFswK", "200", 10.0, 10000.0));
      props.put("DC", new PropertyItem("PwrConvInDCmax", "45", 1.0, 49.99));
      props.put("dImag", new PropertyItem("PwrConvInImag", "10", 0.01, (double)50.0F));
      props.put("dImax", new PropertyItem("PwrConvInDImax1", "20", 1.0, (double)200.0F));
   }

   /**
    * Duty at input vin is turnRatio·(Vout + Vf)/vin. With turnRatio 0.72 it gives 0.72·12.5/20 =
    * 0.45 at 20 and 0.25 at 36; getParameters shows these as Dmax and Dmin.
    */
   private double reflectedRatio(double vin) {
      return this.turnRatio * (this.loadResistance + this.diodeForwardVoltage) / vin;
   }

   /**
    * Output power as the Vout entry times the Iout entry: 12·5 = 60 with the defaults.
    */
   private double outputPower() {
      return this.loadResistance * this.secondaryInductance;
   }

   /**
    * Switch voltage rating: the higher input voltage plus one diode drop, reported for Q1 and Q2.
    */
   private double maxReverseVoltage() {
      return this.outputVoltage + this.diodeForwardVoltage;
   }

   /**
    * Computes 1/(2π·f·C), with the switching rate in capacitance and the output capacitor in
    * frequency; recalc and the Ro edit store the result as esr. With 200000 and 5.21e-6 it is
    * about 0.153.
    */
   private double resonantPeriod() {
      return (double)1.0F / (6.283185307179586 * this.capacitance * this.frequency);
   }

   /**
    * Hands the switching rate, the Vout entry and the output inductance in use to the inherited
    * applyParams.
    */
   @Override
   public final PwmSettings derive(PwmSettings response) throws CircuitException {
      return this.applyParams(response, this.capacitance, this.loadResistance, this.outputInductance);
   }

   /**
    * One pole name per branch, matching the one-element array that getPoleFrequencies returns
    * under the same enabled test.
    */
   @Override
   public final String[] getPoleNames() {
      return this.enabled ? new String[]{"Fdp"} : new String[]{"Fp"};
   }

   @Override
   public final double[] getPoleFrequencies() {
      // With enabled set, the pole is the LC resonance 1/(2π√(L·C)) of the output inductor and the
      // capacitor value held in frequency.
      if (this.enabled) {
         return new double[]{(double)1.0F / (6.283185307179586 * Math.sqrt(this.outputInductance * this.frequency))};
      } else {
         // This branch builds the same terms as the matching branch of solve, and reports the
         // corner denom0 / (2π·denom1) from only the constant and first-order coefficients of that
         // denominator.
         double vin = this.inputVoltage;
         double gainScale = this.transconductance * this.turnRatio;
         // slopeOn scales slopeCompensation, and slopeOff scales the secondary voltage minus Vout
         // and the diode drop; both are divided by transconductance·turnRatio·L.
         double slopeOn = this.slopeCompensation * this.loadResistance / (gainScale * this.outputInductance);
         double slopeOff = (vin / this.turnRatio - this.loadResistance - this.diodeForwardVoltage) / (gainScale * this.outputInductance);
         double duty = this.reflectedRatio(vin);
         double loadRatio = this.loadResistance / this.secondaryInductance;
         double resonance = (double)1.0F / (this.outputInductance * 3.141592653589793 * 3.141592653589793 * this.capacitance * this.capacitance);
         // dampingTerm mixes the slope ratio with duty; divided by C·L it gives damping, built the
         // same way in solve.
         double dampingTerm = ((double)1.0F - duty) * slopeOn / slopeOff + 0.5 - duty;
         double damping = dampingTerm / (this.capacitance * this.outputInductance);
         double denom0 = damping * loadRatio + (double)1.0F;
         double denom1 = this.frequency * loadRatio + resonance * loadRatio + damping * this.outputInductance;
         return new double[]{(double)1.0F / (denom1 * 6.283185307179586 / denom0)};
      }
   }

   /**
    * A single zero from the output capacitor and its ESR at 1/(2π·C·esr). After recalc this equals
    * the switching rate, because esr was set to 1/(2π·Fsw·C); for example 5.21e-6 and 0.153 give
    * about 200000.
    */
   @Override
   public final String[] getZeroNames() {
      return new String[]{"Fz.esr"};
   }

   @Override
   public final double[] getZeroFrequencies() {
      return new double[]{(double)1.0F / (6.283185307179586 * this.frequency * this.esr)};
   }

   /**
    * Fills result[i] with the complex gain at frequencies[i] in hertz and returns the same array,
    * so result must hold at least frequencies.length entries.
    */
   @Override
   public final Complex[] solve(double[] frequencies, Complex[] result) {
      if (this.enabled) {
         double vin = this.inputVoltage;
         // esrZero is the zero in rad/s, so omega/esrZero equals omega·C·esr.
         double esrZero = (double)1.0F / (this.frequency * this.esr);
         // The transfer is gain·(1 + jω/esrZero) / (1 − ω²LC + jω·L·Iout/Vout), where the last
         // term is L over the load Vout/Iout.
         double gain = vin / (this.turnRatio * this.rampVoltage);
         double dampingCoeff = this.outputInductance * this.secondaryInductance / this.loadResistance;
         double lc = this.outputInductance * this.frequency;
         int count = frequencies.length;

         for(int index = 0; index < count; ++index) {
            double omega = 6.283185307179586 * frequencies[index];
            result[index] = Complex.divide(new Complex(gain, gain * omega / esrZero), new Complex((double)1.0F - omega * omega * lc, omega * dampingCoeff));
         }

         return result;
      } else {
         // Third-order model: dcGain·(1 + jω/esrZero) divided by denom0 − ω²·denom2 + j(ω·denom1 −
         // ω³·denom3), using the same slope, duty and damping terms as getPoleFrequencies.
         double vin = this.inputVoltage;
         double gainScale = this.transconductance * this.turnRatio;
         double slopeOn = this.slopeCompensation * this.loadResistance / (gainScale * this.outputInductance);
         double slopeOff = (vin / this.turnRatio - this.loadResistance - this.diodeForwardVoltage) / (gainScale * this.outputInductance);
         double duty = this.reflectedRatio(vin);
         double esrZero = (double)1.0F / (this.frequency * this.esr);
         double loadRatio = this.loadResistance / this.secondaryInductance;
         double resonance = (double)1.0F / (this.outputInductance * 3.141592653589793 * 3.141592653589793 * this.capacitance * this.capacitance);
         double damping = (((double)1.0F - duty) * slopeOn / slopeOff + 0.5 - duty) / (this.capacitance * this.outputInductance);
         double dcGain = gainScale * loadRatio;
         double denom0 = damping * loadRatio + (double)1.0F;
         double denom1 = this.frequency * loadRatio + resonance * loadRatio + damping * this.outputInductance;
         double denom2 = damping * this.frequency * this.outputInductance * loadRatio + resonance * this.outputInductance;
         double denom3 = resonance * this.frequency * this.outputInductance * loadRatio;
         int count = frequencies.length;

         for(int index = 0; index < count; ++index) {
            double omega = 6.283185307179586 * frequencies[index];
            double omega2 = omega * omega;
            Complex numerator = new Complex(dcGain, (double)0.0F);
            Complex denominator = new Complex(denom0 - omega2 * denom2, omega * denom1 - omega * omega2 * denom3);
            result[index] = Complex.divide(Complex.multiply(numerator, new Complex((double)1.0F, omega / esrZero)), denominator);
         }

         return result;
      }
   }

   /**
    * Returns the editable value of one part by name, or null for any other name. D1 to D4 all
    * report the shared diode drop, and Cout reports the value held in frequency. For L1, T1 and TR
    * the limit comes first and the value in use second; the other cases pass one value twice.
    */
   @Override
   public final Parameter getParameter(String name, boolean full) {
      switch (name) {
         case "ESRcout":
            return new Parameter(this, name, 1, this.esr, this.esr);
         case "D1":
         case "D2":
         case "D3":
         case "D4":
            return new Parameter(this, name, -12, this.diodeForwardVoltage, this.diodeForwardVoltage);
         case "L1":
            return new Parameter(this, name, 9, this.minOutputInductance, this.outputInductance);
         case "Q1":
         case "Q2":
            return (new Parameter(this, name, -50, "FET")).addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(this.maxReverseVoltage())).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.maxRmsInput)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.peakCurrent)).addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(this.rippleAtMaxRms));
         case "Ri":
            return new Parameter(this, name, -12, this.rippleVoltage1, this.rippleVoltage1);
         case "T1":
            return new Parameter(this, name, 9, this.primaryInductance1, this.primaryInductance4);
         case "Ro":
            return new Parameter(this, name, -12, this.rippleVoltage2, this.rippleVoltage2);
         case "TR":
            return new Parameter(this, name, -42, this.maxTurnsRatio, this.turnRatio);
         case "Cin":
            return new Parameter(this, name, 5, this.inputCapacitance, this.inputCapacitance);
         case "Cout":
            return new Parameter(this, name, 5, this.frequency, this.frequency);
         default:
            return null;
      }
   }

   /**
    * Copies the entries into fields without sizing any part; computeParts reads these fields, so
    * this call must come first.
    */
   @Override
   public final void calculate(ValueMap values) throws CircuitException {
      this.inputVoltage = values.getDouble("Vinmin");
      this.outputVoltage = values.getDouble("Vinmax");
      this.loadResistance = values.getDouble("Vout");
      this.secondaryInductance = values.getDouble("Iout");
      this.rippleRatioI = values.getDouble("dImag") / (double)100.0F;
      this.maxRippleRatio = values.getDouble("dImax") / (double)100.0F;
      this.maxDutyRatio = values.getDouble("DC") / (double)100.0F;
      // 1000 times the Fsw entry; all later code uses it as the switching rate and its inverse as
      // the period.
      this.capacitance = (double)1000.0F * values.getDouble("Fsw");
      // The ripple targets are set before the swap; Math.min keeps the input target at 1% of the
      // lower input whichever entry is larger.
      this.rippleVoltage1 = 0.01 * Math.min(this.inputVoltage, this.outputVoltage);
      this.rippleVoltage2 = 0.01 * this.loadResistance;
      // Ensures inputVoltage ≤ outputVoltage, so later code treats inputVoltage as the lowest
      // input and outputVoltage as the highest.
      if (this.inputVoltage > this.outputVoltage) {
         double swap = this.inputVoltage;
         this.inputVoltage = this.outputVoltage;
         this.outputVoltage = swap;
      }

   }

   @Override
   public final void updateValues(double[] values, double[] results) {
   }

   // Evaluates currents and losses at one input voltage and accumulates the worst-case values.
   private void computeStage(double vin, double iout) {
      // Secondary voltage during the on time minus the diode drop: 20/0.72 − 0.5 ≈ 27.28 at the
      // lowest default input, and 49.5 at the highest.
      double secondaryVoltage = vin / this.turnRatio - this.diodeForwardVoltage;
      // continuous conduction when the output inductor ripple stays within twice the load current
      boolean continuous = (secondaryVoltage - this.loadResistance) * (this.loadResistance + this.diodeForwardVoltage) / (this.outputInductance * this.capacitance * (secondaryVoltage + this.diodeForwardVoltage)) <= iout + iout;
      // In every branch magTime equals onTime; idleTime stays zero when current is continuous.
      double onTime;
      double resetTime;
      double magTime;
      double idleTime;
      // Continuous case: the on time is duty/Fsw with duty (Vout+Vf)/(Vs+Vf), and resetTime =
      // onTime/duty − onTime fills the rest of the period. At vin 20 the duty is 0.45, onTime
      // 2.25e-6 and resetTime 2.75e-6, which together make 1/200000.
      if (continuous) {
         onTime = (this.loadResistance + this.diodeForwardVoltage) / (this.capacitance * (secondaryVoltage + this.diodeForwardVoltage));
         resetTime = onTime * ((secondaryVoltage + this.diodeForwardVoltage) / (this.loadResistance + this.diodeForwardVoltage)) - onTime;
         magTime = onTime;
         idleTime = (double)0.0F;
      } else {
         // Discontinuous case: onTime comes from a square-root relation with the inductor current
         // starting at zero each cycle. resetTime keeps the same relation to onTime, and idleTime
         // is the period minus onTime minus the longer of onTime and resetTime.
         onTime = Math.sqrt(iout * (double)2.0F * this.outputInductance * ((this.loadResistance + this.diodeForwardVoltage) / (this.capacitance * (secondaryVoltage - this.loadResistance) * (secondaryVoltage + this.diodeForwardVoltage))));
         resetTime = onTime * ((secondaryVoltage + this.diodeForwardVoltage) / (this.loadResistance + this.diodeForwardVoltage)) - onTime;
         magTime = onTime;
         if (onTime < resetTime) {
            idleTime = (double)1.0F / this.capacitance - onTime - resetTime;
         } else {
            idleTime = (double)1.0F / this.capacitance - onTime - onTime;
         }
      }

      // Magnetizing peak vin·onTime/Lp. In continuous mode vin·onTime equals
      // turnRatio·(Vout+Vf)/Fsw, so the peak does not depend on vin: 0.72·12.5/(200000·64.8e-6) ≈
      // 0.694.
      double magPeak = vin * onTime / this.primaryInductance4;
      // The divisor (Vout+Vf)·iout/(vin·onTime·Fsw) reduces to iout/turnRatio ≈ 6.94 in continuous
      // mode, so at the minimum Lp the percentage equals the dImag entry, 10.
      double magPercent = magPeak * (double)100.0F / ((this.loadResistance + this.diodeForwardVoltage) * iout / (vin * onTime * this.capacitance));
      // Inductor ripple (Vs − Vout)·onTime/L. At vin 36 with L at its minimum:
      // 37.5·1.25e-6/46.875e-6 = 1.0, which is 20% of 5, the dImax value.
      double ripple = (secondaryVoltage - this.loadResistance) * onTime / this.outputInductance;
      double ripplePercent = ripple * (double)100.0F / iout;
      double peakOut;
      double valleyOut;
      double valleyIn;
      // Continuous: the output current swings half the ripple around iout (5 ± 0.5 at vin 36), and
      // the primary valley is the secondary valley over turnRatio. Discontinuous: the current
      // starts from zero and peaks at the full ripple.
      if (continuous) {
         peakOut = iout + ripple * 0.5;
         valleyOut = iout - ripple * 0.5;
         valleyIn = valleyOut / this.turnRatio;
      } else {
         peakOut = (secondaryVoltage - this.loadResistance) * onTime / this.outputInductance;
         valleyOut = (double)0.0F;
         valleyIn = (double)0.0F;
      }

      // The primary peak is the reflected output peak plus the magnetizing peak: 5.5/0.72 + 0.694
      // ≈ 8.33 at vin 36, higher than ≈ 8.15 at vin 20.
      double peakIn = peakOut / this.turnRatio + magPeak;
      // Averages use the trapezoid rule (time fraction times the mean of valley and peak); RMS
      // values come from the inherited computeSpread applied to the same valley and peak.
      double avgIn = onTime * 0.5 * this.capacitance * (valleyIn + peakIn);
      double rmsIn = Math.sqrt(onTime * this.capacitance * computeSpread(valleyIn, peakIn));
      // The primary RMS adds the magnetizing ramp from zero to magPeak over magTime; its squared
      // RMS is the time fraction times peak²/3.
      double rmsPrimary = Math.sqrt(onTime * this.capacitance * computeSpread(valleyIn, peakIn) + magTime * this.capacitance * magPeak * magPeak / (double)3.0F);
      double resetPeak = magPeak;
      // Reset current falls from magPeak to zero over resetTime, giving RMS magPeak·√(d/3) and
      // average magPeak·d/2, with d = resetTime·Fsw.
      double resetRms = magPeak * Math.sqrt(resetTime * this.capacitance / (double)3.0F);
      double resetAvg = resetPeak * 0.5 * resetTime * this.capacitance;
      // The forward path carries the output current during onTime; the freewheel path carries the
      // same valley-to-peak span during resetTime.
      double forwardAvg = onTime * 0.5 * this.capacitance * (valleyOut + peakOut);
      double forwardRms = Math.sqrt(onTime * this.capacitance * computeSpread(valleyOut, peakOut));
      double inductorValley;
      if (continuous) {
         inductorValley = valleyOut;
      } else {
         inductorValley = (double)0.0F;
      }

      double freewheelAvg = resetTime * 0.5 * this.capacitance * (valleyOut + peakOut);
      double freewheelRms = Math.sqrt(resetTime * this.capacitance * computeSpread(valleyOut, peakOut));
      // Inductor RMS spans both intervals, with the valley forced to zero when current is
      // discontinuous.
      double inductorRms = Math.sqrt(this.capacitance * (onTime + resetTime) * computeSpread(inductorValley, peakOut));
      // Input capacitor current is the average input current minus the instant draw. capOnStart
      // and capOnEnd bound the on interval, capResetStart and capOff bound the reset ramp, and
      // capOff alone covers any flat stretch.
      double capResetStart = avgIn - resetAvg + magPeak;
      double capOnStart = avgIn - valleyIn - resetAvg;
      double capOff = avgIn - resetAvg;
      double capOnEnd = avgIn - peakIn - resetAvg;
      // Output capacitor current is the inductor current minus iout. outLow is −0.5 at vin 36 in
      // continuous mode and equals −iout once current is discontinuous.
      double outLow = inductorValley - iout;
      double outHigh = peakOut - iout;
      double cinRippleRms;
      double coutRippleRms;
      // Each branch sums squared RMS over the pieces of one period. The continuous branch has no
      // idle piece; in the two discontinuous branches the flat capOff or outLow piece lasts for
      // the part of the period the ramps leave uncovered.
      if (continuous) {
         cinRippleRms = Math.sqrt(this.capacitance * (onTime * computeSpread(capOnEnd, capOnStart) + magTime * computeSpread(capOff, capResetStart) + (resetTime - magTime) * capOff * capOff));
         coutRippleRms = Math.sqrt(this.capacitance * (onTime + resetTime) * computeSpread(outLow, outHigh));
      } else if (onTime > resetTime) {
         cinRippleRms = Math.sqrt(this.capacitance * (onTime * computeSpread(capOnEnd, capOnStart) + onTime * computeSpread(capOff, capResetStart) + idleTime * capOff * capOff));
         coutRippleRms = Math.sqrt(this.capacitance * (onTime + resetTime) * computeSpread(outLow, outHigh) + this.capacitance * (onTime - resetTime + idleTime) * outLow * outLow);
      } else {
         cinRippleRms = Math.sqrt(this.capacitance * (onTime * computeSpread(capOnEnd, capOnStart) + onTime * computeSpread(capOff, capResetStart) + (resetTime - onTime + idleTime) * capOff * capOff));
         coutRippleRms = Math.sqrt(this.capacitance * (onTime + resetTime) * computeSpread(outLow, outHigh) + this.capacitance * idleTime * outLow * outLow);
      }

      // Each diode loss is the drop times that path's average current; input power is output power
      // plus these three losses.
      double forwardLoss = this.diodeForwardVoltage * forwardAvg;
      double freewheelLoss = this.diodeForwardVoltage * freewheelAvg;
      double resetLoss = this.diodeForwardVoltage * resetAvg;
      double inputPower = this.outputPower() + forwardLoss + freewheelLoss + resetLoss;
      // Worst-case fields keep the larger of the two calls. lastRippleLow, lastRippleHigh and
      // totalLoss are overwritten instead, so recalc can read each call separately.
      this.maxDutyCycle = Math.max(this.maxDutyCycle, magPeak);
      this.maxPeakCurrent = Math.max(this.maxPeakCurrent, magPercent);
      this.maxRmsOutputInductor = Math.max(this.maxRmsOutputInductor, inductorRms);
      this.lastRippleLow = ripple;
      this.lastRippleHigh = ripplePercent;
      this.maxRmsPrimary = Math.max(this.maxRmsPrimary, rmsPrimary);
      this.maxRmsInput = Math.max(this.maxRmsInput, rmsIn);
      // Strict comparison: on equal peaks the earlier call keeps its span, so rippleAtMaxRms
      // always belongs to the call that set peakCurrent.
      if (this.peakCurrent < peakIn) {
         this.peakCurrent = peakIn;
         this.rippleAtMaxRms = peakIn - valleyIn;
      }

      // Forward, freewheel and reset results go into the fields named with D1/D2, D2/D3 and D3/D4,
      // as listed at the field declarations.
      this.maxAvgD1 = Math.max(this.maxAvgD1, forwardAvg);
      this.maxRmsD2 = Math.max(this.maxRmsD2, forwardRms);
      this.maxPeakD2 = Math.max(this.maxPeakD2, peakOut);
      this.maxAvgD2 = Math.max(this.maxAvgD2, freewheelAvg);
      this.maxRmsD3 = Math.max(this.maxRmsD3, freewheelRms);
      this.maxPeakD3 = Math.max(this.maxPeakD3, peakOut);
      this.maxAvgD3 = Math.max(this.maxAvgD3, resetAvg);
      this.maxRmsD4 = Math.max(this.maxRmsD4, resetRms);
      this.maxPeakD4 = Math.max(this.maxPeakD4, resetPeak);
      this.maxPowerD1 = Math.max(this.maxPowerD1, forwardLoss);
      this.maxPowerD3 = Math.max(this.maxPowerD3, resetLoss);
      this.maxPowerD2 = Math.max(this.maxPowerD2, freewheelLoss);
      // maxRippleCout takes the input capacitor ripple, and maxRippleCoutRms takes the output
      // capacitor ripple.
      this.maxRippleCout = Math.max(this.maxRippleCout, cinRippleRms);
      this.maxRippleCoutRms = Math.max(this.maxRippleCoutRms, coutRippleRms);
      this.totalLoss = inputPower;
   }

   /**
    * Recomputes every result from the current turn ratio and inductances. The accumulators are
    * zeroed first, because computeStage only raises them.
    */
   private void recalc() {
      this.maxDutyCycle = (double)0.0F;
      this.maxPeakCurrent = (double)0.0F;
      this.maxRmsOutputInductor = (double)0.0F;
      this.lastRippleLow = (double)0.0F;
      this.lastRippleHigh = (double)0.0F;
      this.ripplePeak = (double)0.0F;
      this.rippleAvg = (double)0.0F;
      this.maxRmsPrimary = (double)0.0F;
      this.maxRmsInput = (double)0.0F;
      this.peakCurrent = (double)0.0F;
      this.rippleAtMaxRms = (double)0.0F;
      this.maxAvgD1 = (double)0.0F;
      this.maxRmsD2 = (double)0.0F;
      this.maxPeakD2 = (double)0.0F;
      this.maxAvgD2 = (double)0.0F;
      this.maxRmsD3 = (double)0.0F;
      this.maxPeakD3 = (double)0.0F;
      this.maxAvgD3 = (double)0.0F;
      this.maxRmsD4 = (double)0.0F;
      this.maxPeakD4 = (double)0.0F;
      this.maxPowerD1 = (double)0.0F;
      this.maxPowerD2 = (double)0.0F;
      this.maxPowerD3 = (double)0.0F;
      this.maxRippleCout = (double)0.0F;
      this.maxRippleCoutRms = (double)0.0F;
      this.totalLoss = (double)0.0F;
      this.lastPeakLoss = (double)0.0F;
      // The higher input runs first; its ripple and input power are copied out before the
      // lower-input call overwrites lastRippleLow, lastRippleHigh and totalLoss.
      this.computeStage(this.outputVoltage, this.secondaryInductance);
      this.ripplePeak = this.lastRippleLow;
      this.rippleAvg = this.lastRippleHigh;
      this.lastPeakLoss = this.totalLoss;
      this.computeStage(this.inputVoltage, this.secondaryInductance);
      // Input capacitor for ripple rippleVoltage1 at the largest primary peak: 8.33/(2·0.2·200000)
      // ≈ 104e-6 with the defaults.
      this.inputCapacitance = this.peakCurrent / ((double)2.0F * this.rippleVoltage1 * this.capacitance);
      // Output capacitor (stored in frequency) from the higher-input ripple: 1.0/(8·200000·0.12) ≈
      // 5.21e-6; esr then follows from resonantPeriod.
      this.frequency = this.ripplePeak / ((double)8.0F * this.capacitance * this.rippleVoltage2);
      this.esr = this.resonantPeriod();
   }

   /**
    * Picks the starting part values: turn ratio at its maximum and both inductances at their
    * minimums, then calls recalc. Earlier edits of TR, T1 or L1 are replaced.
    */
   @Override
   public final void computeParts(double[] values, double[] results) {
      // Largest ratio that keeps the duty at maxDutyRatio at the lowest input: 0.45·20/12.5 =
      // 0.72.
      this.maxTurnsRatio = this.maxDutyRatio * this.inputVoltage / (this.loadResistance + this.diodeForwardVoltage);
      this.turnRatio = this.maxTurnsRatio;
      // Minimum Lp = (Vout+Vf)·n²/(Fsw·rippleRatioI·Iout) = 12.5·0.5184/(200000·0.1·5) ≈ 64.8e-6.
      this.primaryInductance1 = (this.loadResistance + this.diodeForwardVoltage) * this.turnRatio * this.turnRatio / (this.capacitance * this.rippleRatioI * this.secondaryInductance);
      this.primaryInductance4 = this.primaryInductance1;
      // Minimum L = (Vout+Vf)·(Vmax − n(Vout+Vf))/(Fsw·maxRippleRatio·Iout·Vmax) =
      // 12.5·27/(200000·0.2·5·36) ≈ 46.9e-6, the value that gives exactly the dImax ripple at the
      // highest input.
      this.minOutputInductance = (this.loadResistance + this.diodeForwardVoltage) * (this.outputVoltage - this.turnRatio * (this.loadResistance + this.diodeForwardVoltage)) / (this.capacitance * this.maxRippleRatio * this.secondaryInductance * this.outputVoltage);
      this.outputInductance = this.minOutputInductance;
      this.recalc();
   }

   /**
    * Sets one part by name after range checks, then redoes only the steps that depend on it.
    * Values of zero or below are rejected for every name; names not handled are ignored.
    */
   @Override
   public final void applyParameter(String name, double value, double[] values, double[] results) throws CircuitException {
      if (value <= (double)0.0F) {
         throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name, Units.formatGeneral(value)));
      }

      switch (name) {
         // ESR enters only the response and the display, so nothing is recalculated.
         case "ESRcout":
            this.esr = value;
            return;
         // Diode names leave the switch and go to the shared forward-drop check below.
         case "D1":
         case "D2":
         case "D3":
         case "D4":
            break;
         case "L1":
            // Inductances may only be raised above their minimums, because those minimums were
            // sized for the ripple limits.
            if (value < this.minOutputInductance) {
               throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(this.minOutputInductance)));
            }

            this.outputInductance = value;
            this.recalc();
            return;
         case "Ri":
            // Input ripple must stay below half the lowest input; the capacitor is then resized
            // from it, the reverse of the Cin case.
            if (value >= 0.5 * this.inputVoltage) {
               throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(0.5 * this.inputVoltage)));
            }

            this.rippleVoltage1 = value;
            this.inputCapacitance = this.peakCurrent / ((double)2.0F * this.rippleVoltage1 * this.capacitance);
            return;
         case "Ro":
            // Output ripple must stay below half the Vout entry; the output capacitor and esr are
            // then derived again from it.
            if (value >= 0.5 * this.loadResistance) {
               throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(0.5 * this.loadResistance)));
            }

            this.rippleVoltage2 = value;
            this.frequency = this.ripplePeak / ((double)8.0F * this.capacitance * this.rippleVoltage2);
            this.esr = this.resonantPeriod();
            return;
         case "T1":
            if (value < this.primaryInductance1) {
               throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(this.primaryInductance1)));
            }

            this.primaryInductance4 = value;
            this.recalc();
            return;
         case "TR":
            // The allowed range is half to all of maxTurnsRatio, for example 0.36 to 0.72 with the
            // defaults.
            if (value < 0.5 * this.maxTurnsRatio) {
               throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatGeneral(0.5 * this.maxTurnsRatio)));
            }

            if (value > this.maxTurnsRatio) {
               throw new CircuitException(TheApp.translateFormat("SchExMustNotGreaterThan1", Units.formatGeneral(this.maxTurnsRatio)));
            }

            this.turnRatio = value;
            // New minimums follow the new ratio; the values in use are raised to them but never
            // lowered.
            this.primaryInductance1 = (this.loadResistance + this.diodeForwardVoltage) * this.turnRatio * this.turnRatio / (this.capacitance * this.rippleRatioI * this.secondaryInductance);
            this.minOutputInductance = (this.loadResistance + this.diodeForwardVoltage) * (this.outputVoltage - this.turnRatio * (this.loadResistance + this.diodeForwardVoltage)) / (this.capacitance * this.maxRippleRatio * this.secondaryInductance * this.outputVoltage);
            this.primaryInductance4 = Math.max(this.primaryInductance4, this.primaryInductance1);
            this.outputInductance = Math.max(this.outputInductance, this.minOutputInductance);
            this.recalc();
            return;
         case "Cin":
            // Editing a capacitor back-computes its ripple voltage instead; the Cout case leaves
            // esr as it was.
            this.inputCapacitance = value;
            this.rippleVoltage1 = this.peakCurrent / ((double)2.0F * this.inputCapacitance * this.capacitance);
            return;
         case "Cout":
            this.frequency = value;
            this.rippleVoltage2 = this.ripplePeak / ((double)8.0F * this.capacitance * this.frequency);
            return;
         default:
            return;
      }

      // any diode: the value is its forward voltage
      if (value >= (double)3.0F) {
         throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage((double)3.0F)));
      }

      // A new diode drop changes the turn ratio limit and both minimum inductances, so
      // computeParts resizes from scratch.
      this.diodeForwardVoltage = value;
      this.computeParts(values, results);
   }

   /**
    * Throws a CircuitException for every name and value.
    */
   @Override
   public final void setParameter(String name, double value) throws CircuitException {
      throw new CircuitException();
   }

   /**
    * Builds the labeled values for display in a fixed order: switches, diodes, capacitors,
    * transformer, inductor, then text lines. Most entries pass results from recalc through Units
    * formatters; the few derived here are worked below.
    */
   @Override
   public final ArrayList getParameters() {
      ArrayList list = new ArrayList();
      list.add((new Parameter(this, "Q1", 48, String.valueOf(Units.formatVoltage(this.maxReverseVoltage())) + "/" + Units.formatCurrent(this.maxRmsInput) + "/" + Units.formatCurrent(this.peakCurrent))).addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(this.maxReverseVoltage())).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.maxRmsInput)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.peakCurrent)).addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(this.rippleAtMaxRms)));
      list.add((new Parameter(this, "Q2", 48, String.valueOf(Units.formatVoltage(this.maxReverseVoltage())) + "/" + Units.formatCurrent(this.maxRmsInput) + "/" + Units.formatCurrent(this.peakCurrent))).addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(this.maxReverseVoltage())).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.maxRmsInput)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.peakCurrent)).addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(this.rippleAtMaxRms)));
      // D1 reverse voltage (Vmax + 2Vf)/n: 37/0.72 ≈ 51.4 with the defaults. D2 gets Vmax/n = 50,
      // and D3 and D4 get Vmax + Vf = 36.5.
      double reverseVoltage = (this.outputVoltage + this.diodeForwardVoltage + this.diodeForwardVoltage) / this.turnRatio;
      list.add((new Parameter(this, "D1", 45, Units.formatVoltage(reverseVoltage) + "/" + Units.formatCurrent(this.maxAvgD1) + "/" + Units.formatCurrent(this.maxPeakD2))).addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(this.diodeForwardVoltage)).addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(reverseVoltage)).addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(this.maxAvgD1)).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.maxRmsD2)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.maxPeakD2)).addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(this.maxPowerD1)));
      reverseVoltage = this.outputVoltage / this.turnRatio;
      list.add((new Parameter(this, "D2", 45, Units.formatVoltage(reverseVoltage) + "/" + Units.formatCurrent(this.maxAvgD2) + "/" + Units.formatCurrent(this.maxPeakD3))).addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(this.diodeForwardVoltage)).addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(reverseVoltage)).addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(this.maxAvgD2)).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.maxRmsD3)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.maxPeakD3)).addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(this.maxPowerD2)));
      reverseVoltage = this.outputVoltage + this.diodeForwardVoltage;
      list.add((new Parameter(this, "D3", 45, Units.formatVoltage(reverseVoltage) + "/" + Units.formatCurrent(this.maxAvgD3) + "/" + Units.formatCurrent(this.maxPeakD4))).addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(this.diodeForwardVoltage)).addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(reverseVoltage)).addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(this.maxAvgD3)).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.maxRmsD4)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.maxPeakD4)).addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(this.maxPowerD3)));
      list.add((new Parameter(this, "D4", 45, Units.formatVoltage(reverseVoltage) + "/" + Units.formatCurrent(this.maxAvgD3) + "/" + Units.formatCurrent(this.maxPeakD4))).addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(this.diodeForwardVoltage)).addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(reverseVoltage)).addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(this.maxAvgD3)).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.maxRmsD4)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.maxPeakD4)).addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(this.maxPowerD3)));
      // Cin shows the highest input plus half its ripple, and an ESR computed here as
      // 1/(2π·Fsw·Cin) rather than a stored value.
      list.add((new Parameter(this, "Cin", 5, this.inputCapacitance, this.inputCapacitance)).addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(this.outputVoltage + (double)0.5F * this.rippleVoltage1)).addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(this.maxRippleCout)).addExtra(TheApp.translate("ICEsr"), Units.formatResistance((double)1.0F / (6.283185307179586 * this.capacitance * this.inputCapacitance))));
      list.add((new Parameter(this, "Cout", 5, this.frequency, this.frequency)).addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(this.loadResistance + (double)0.5F * this.rippleVoltage2)).addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(this.maxRippleCoutRms)).addExtra(TheApp.translate("ICEsr"), Units.formatResistance(this.esr)));
      // The secondary inductance is shown as Lp/n²; the secondary winding RMS and peak reuse the
      // forward-path values.
      list.add((new Parameter(this, "T1", 9, this.primaryInductance1, this.primaryInductance4)).addExtra(TheApp.translate("ICLratios"), String.valueOf(Units.formatGeneral(this.turnRatio)) + ":1").addExtra(TheApp.translate("ICLwp"), Units.formatInductance(this.primaryInductance4)).addExtra(TheApp.translate("ICIrmsWp"), Units.formatCurrent(this.maxRmsPrimary)).addExtra(TheApp.translate("ICIpeakWp"), Units.formatCurrent(this.peakCurrent)).addExtra(TheApp.translate("ICLws"), Units.formatInductance(this.primaryInductance4 / (this.turnRatio * this.turnRatio))).addExtra(TheApp.translate("ICIrmsWs"), Units.formatCurrent(this.maxRmsD2)).addExtra(TheApp.translate("ICIpeakWs"), Units.formatCurrent(this.maxPeakD2)));
      list.add(new Parameter(this, "TR", -51, TheApp.translateFormat("PwrConvSchInTurnRatio1", Units.formatGeneral(this.turnRatio))));
      list.add((new Parameter(this, "L1", 9, this.minOutputInductance, this.outputInductance)).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.maxRmsOutputInductor)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.maxPeakD2)));
      // Input lines run from the lower to the higher input; Ii divides each stage's input power by
      // that stage's own voltage.
      list.add(new Parameter(this, "Vi", -51, String.valueOf(Units.formatVoltage(this.inputVoltage)) + "…" + Units.formatVoltage(this.outputVoltage)));
      list.add(new Parameter(this, "Ii", -51, String.valueOf(Units.formatCurrent(this.totalLoss / this.inputVoltage)) + "…" + Units.formatCurrent(this.lastPeakLoss / this.outputVoltage)));
      list.add(new Parameter(this, "Pi", -51, String.valueOf(Units.formatPower(this.totalLoss)) + "…" + Units.formatPower(this.lastPeakLoss)));
      list.add(new Parameter(this, "Ri", -51, TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(this.rippleVoltage1))));
      list.add(new Parameter(this, "Vo", -51, Units.formatVoltage(this.loadResistance)));
      list.add(new Parameter(this, "Io", -51, Units.formatCurrent(this.secondaryInductance)));
      list.add(new Parameter(this, "Po", -51, Units.formatPower(this.outputPower())));
      list.add(new Parameter(this, "Ro", -51, TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(this.rippleVoltage2))));
      // The switching rate is shown as a frequency and its inverse as the period, for example
      // 200000 and 5e-6.
      list.add(new Parameter(this, "Fsw", -51, TheApp.translateFormat("PwrConvSchF1", Units.formatFrequency(this.capacitance))));
      list.add(new Parameter(this, "T", -51, TheApp.translateFormat("PwrConvSchT1", Units.formatTime((double)1.0F / this.capacitance))));
      // Dmin comes from the higher input and Dmax from the lower, each with its on and off times
      // duty/Fsw and (1−duty)/Fsw.
      double duty = this.reflectedRatio(this.outputVoltage);
      list.add(new Parameter(this, "Dmin", -51, TheApp.translateFormat("PwrConvSchDCmin3", Units.formatPercent(duty * (double)100.0F), Units.formatTime(duty / this.capacitance), Units.formatTime(((double)1.0F - duty) / this.capacitance))));
      duty = this.reflectedRatio(this.inputVoltage);
      list.add(new Parameter(this, "Dmax", -51, TheApp.translateFormat("PwrConvSchDCmax3", Units.formatPercent(duty * (double)100.0F), Units.formatTime(duty / this.capacitance), Units.formatTime(((double)1.0F - duty) / this.capacitance))));
      // Ir shows the lower-input ripple and then the higher-input ripple, each in amps and in
      // percent.
      list.add(new Parameter(this, "Ir", -51, TheApp.translateFormat("PwrConvSchIripple4", Units.formatCurrent(this.lastRippleLow), Units.formatCurrent(this.ripplePeak), Units.formatPercent(this.lastRippleHigh), Units.formatPercent(this.rippleAvg))));
      list.add(new Parameter(this, "Im", -51, TheApp.translateFormat("PwrConvSchMaxImag2", Units.formatCurrent(this.maxDutyCycle), Units.formatPercent(this.maxPeakCurrent))));
      // Load resistance at which inductor ripple reaches twice the load current at the highest
      // input; the current shown is Vout over it. With the defaults: 8100/337.5 = 24, and 12/24 =
      // 0.5, half of the 1.0 ripple.
      double maxLoad = (double)2.0F * this.capacitance * this.loadResistance * this.outputInductance * this.outputVoltage / ((this.loadResistance + this.diodeForwardVoltage) * (this.outputVoltage - (this.loadResistance + this.diodeForwardVoltage) * this.turnRatio));
      list.add(new Parameter(this, "Rmax", -51, TheApp.translateFormat("PwrConvSchMinLoad2", Units.formatResistance(maxLoad), Units.formatCurrent(this.loadResistance / maxLoad))));
      return list;
   }

   /**
    * Draws a trace 100 units long starting at (x, y) with two teeth; each jumps up 25 units at
    * x+15 and x+65 and slopes back to the baseline 15 units later.
    */
   private static void addSwitchPlot(ArrayList list, float x, float y) {
      float rise1 = x + 15.0F;
      float drop1 = x + 30.0F;
      float rise2 = x + 65.0F;
      float drop2 = x + 80.0F;
      float end = x + 100.0F;
      list.add(new Polyline(SchematicShape.ACCENT, 3.0F, new float[]{x, rise1, rise1, drop1, rise2, rise2, drop2, end}, new float[]{y, y, y + 25.0F, y, y, y + 25.0F, y, y}));
   }

   /**
    * Places parts, grounds, wires, junction dots, small waveforms and text at fixed drawing
    * coordinates; the label strings match the names used in getParameters.
    */
   @Override
   public final ArrayList getSchematicShapes() {
      ArrayList list;
      (list = new ArrayList()).add(new CompositeElement(200.0F, 275.0F, SchematicShape.ZENER_FLIPPED, "D3", -10.0F, 35.0F, -10.0F, 60.0F));
      list.add(new CompositeElement(300.0F, 225.0F, SchematicShape.MOSFET, "Q1", -35.0F, 50.0F, -35.0F, 85.0F));
      list.add(new CompositeElement(225.0F, 50.0F, SchematicShape.ZENER_FLIPPED, "D4", -30.0F, -50.0F, -50.0F, -140.0F));
      list.add(new CompositeElement(300.0F, 25.0F, SchematicShape.MOSFET, "Q2", -35.0F, -25.0F, -35.0F, -90.0F));
      list.add(new CompositeElement(450.0F, 200.0F, SchematicShape.ZENER, "D1", 0.0F, 25.0F, 12.0F, 50.0F, 2, new ChildSpec[]{new ChildSpec(TheApp.translate("ICVfrw"), 0.0F, -35.0F, 2)}));
      list.add(new CompositeElement(500.0F, 150.0F, SchematicShape.ZENER_FLIPPED, "D2", -40.0F, -45.0F, 0.0F, -75.0F, 2, new ChildSpec[]{new ChildSpec(TheApp.translate("ICVfrw"), 10.0F, -45.0F)}));
      list.add(new CompositeElement(525.0F, 200.0F, SchematicShape.INDUCTOR, "L1", 0.0F, 25.0F, 30.0F, 25.0F, new ChildSpec[]{new ChildSpec(TheApp.translate("ICIrms"), 0.0F, -25.0F), new ChildSpec(TheApp.translate("ICIpeak"), 0.0F, -45.0F)}));
      list.add(new CompositeElement(50.0F, 275.0F, SchematicShape.CAPACITOR_ALT, "Cin", -40.0F, 0.0F, 10.0F, 0.0F, new ChildSpec[]{new ChildSpec(TheApp.translate("ICRippleCurrent"), 10.0F, -40.0F), new ChildSpec(TheApp.translate("ICEsr"), 10.0F, -60.0F)}));
      list.add(new CompositeElement(650.0F, 175.0F, SchematicShape.CAPACITOR_ALT, "Cout", -50.0F, 0.0F, 10.0F, 0.0F, new ChildSpec[]{new ChildSpec(TheApp.translate("ICRippleCurrent"), 10.0F, -40.0F), new ChildSpec(TheApp.translate("ICEsr"), 10.0F, -60.0F)}));
      list.add(new CompositeElement(650.0F, 100.0F, SchematicShape.RESISTOR_ALT, "ESRcout", 20.0F, -20.0F, 20.0F, -40.0F));
      list.add(new CompositeElement(350.0F, 200.0F, SchematicShape.TRANSFORMER_ALT, "T1", -40.0F, -30.0F, -15.0F, -50.0F, 1, new ChildSpec[]{new ChildSpec(TheApp.translate("ICIrmsWp"), -15.0F, -70.0F, 1), new ChildSpec(TheApp.translate("ICIpeakWp"), -15.0F, -90.0F, 1)}));
      list.add(new CompositeElement(50.0F, 225.0F, SchematicShape.GROUND));
      list.add(new CompositeElement(225.0F, 0.0F, SchematicShape.GROUND));
      list.add(new CompositeElement(325.0F, 0.0F, SchematicShape.GROUND));
      list.add(new CompositeElement(650.0F, 25.0F, SchematicShape.EARTH));
      // Wires are polylines through the listed x and y points, and the Dots mark where wires join.
      list.add(new Polyline(new float[]{0.0F, 325.0F}, new float[]{300.0F, 300.0F}));
      list.add(new Polyline(new float[]{200.0F, 200.0F, 325.0F}, new float[]{225.0F, 100.0F, 100.0F}));
      list.add(new Polyline(new float[]{225.0F, 225.0F, 325.0F}, new float[]{50.0F, 200.0F, 200.0F}));
      list.add(new Polyline(new float[]{500.0F, 500.0F}, new float[]{175.0F, 200.0F}));
      list.add(new Polyline(new float[]{650.0F, 750.0F}, new float[]{200.0F, 200.0F}));
      list.add(new Polyline(new float[]{425.0F, 625.0F, 625.0F, 650.0F}, new float[]{100.0F, 100.0F, 25.0F, 25.0F}));
      list.add(new Dot(50.0F, 300.0F));
      list.add(new Dot(200.0F, 300.0F));
      list.add(new Dot(325.0F, 100.0F));
      list.add(new Dot(325.0F, 200.0F));
      list.add(new Dot(500.0F, 100.0F));
      list.add(new Dot(500.0F, 200.0F));
      list.add(new Dot(650.0F, 25.0F));
      list.add(new Dot(650.0F, 200.0F));
      // Waveform sketches beside the switches, diodes and output; addSwitchPlot is defined here,
      // and the other helpers are static methods of PwmConverterModel.
      addSwitchPlot(list, 150.0F, 360.0F);
      PwmConverterModel.addWaveD(list, 275.0F, 360.0F);
      addSwitchPlot(list, 75.0F, 25.0F);
      PwmConverterModel.addWaveD(list, 350.0F, 25.0F);
      PwmConverterModel.addWaveD(list, 425.0F, 275.0F);
      PwmConverterModel.addWaveF(list, 475.0F, 25.0F);
      list.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[]{700.0F, 750.0F}, new float[]{-75.0F, -75.0F}));
      list.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[]{700.0F, 750.0F}, new float[]{-100.0F, -100.0F}));
      PwmConverterModel.addWaveC(list, 625.0F, -100.0F);
      // A closed rectangle from 365 to 545 in x and −35 to 5 in y, enclosing the TR element placed
      // just after it.
      list.add(new Polyline(SchematicShape.HIGHLIGHT, 0.1F, new float[]{365.0F, 365.0F, 545.0F, 545.0F, 365.0F}, new float[]{-35.0F, 5.0F, 5.0F, -35.0F, -35.0F}));
      list.add(new CompositeElement(375.0F, -25.0F, "TR"));
      // Text lines named after getParameters entries, stacked in 20- or 25-unit steps along the
      // left and right edges.
      list.add(new TextElement("Vi", 0.0F, 350.0F, (byte)0));
      list.add(new TextElement("Ii", 0.0F, 330.0F, (byte)0));
      list.add(new TextElement("Pi", 0.0F, 310.0F, (byte)0));
      list.add(new CompositeElement(0.0F, 150.0F, "Ri"));
      list.add(new TextElement("Vo", 650.0F, 250.0F, (byte)0));
      list.add(new TextElement("Io", 650.0F, 230.0F, (byte)0));
      list.add(new TextElement("Po", 650.0F, 210.0F, (byte)0));
      list.add(new CompositeElement(750.0F, -50.0F, "Ro", 1));
      list.add(new TextElement("Fsw", 0.0F, 100.0F, (byte)0));
      list.add(new TextElement("T", 0.0F, 75.0F, (byte)0));
      list.add(new TextElement("Dmin", 0.0F, -125.0F, (byte)0));
      list.add(new TextElement("Dmax", 0.0F, -150.0F, (byte)0));
      list.add(new TextElement("Ir", 0.0F, -175.0F, (byte)0));
      list.add(new TextElement("Im", 0.0F, -200.0F, (byte)0));
      list.add(new TextElement("Rmax", 0.0F, -225.0F, (byte)0));
      return list;
   }
}
