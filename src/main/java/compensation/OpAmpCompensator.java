/*
 * Designs a compensation network of three poles and two zeros around an op-amp from user targets,
 * and reports its parts, pole and zero frequencies and response. The constructor seeds the input
 * map. calculate copies those inputs into fields and validates them. computeParts then sizes the
 * Rfb1/Rfb2 divider from the voltage ratio, and sizes the other parts either from a phase boost or
 * from explicit pole and zero frequencies. applyParameter and setParameter re-solve the network
 * when the user pins one part or frequency. Each part is held as an ideal value and a
 * series-rounded value; the calc methods, solve and the label builders read the rounded ones.
 */
package compensation;

import core.Complex;
import core.CircuitException;
import core.ESeries;
import core.Parameter;
import core.PropertyItem;
import core.RatioPoint;
import core.Units;
import core.ValueMap;
import drawing.ArrowPolyline;
import drawing.CompositeElement;
import drawing.Dot;
import drawing.Polyline;
import drawing.SchematicShape;
import drawing.TextElement;
import gui.TheApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The phase field doubles as a mode switch: a positive phase selects the k-factor design around
 * frequency, otherwise the explicit zero1, zero2, pole1 and pole2 values drive the design;
 * gainBoost holds a linear magnitude, not decibels.
 */
final class OpAmpCompensator extends Schematic {
   private double frequency = 0.0D;
   private double phase = 0.0D;
   private double gainBoost = 0.0D;
   private double zero1 = 0.0D;
   private double zero2 = 0.0D;
   private double pole1 = 0.0D;
   private double pole2 = 0.0D;
   /**
    * When both voltages are positive and outputVoltage exceeds refVoltage, Rfb1 and Rfb2 are sized
    * as a divider with Rfb1/Rfb2 = outputVoltage/refVoltage - 1.
    */
   private double outputVoltage = 0.0D;
   private double refVoltage = 0.0D;
   /**
    * Each part has an Input field holding its ideal value (computed or typed) and a plain field
    * holding that value after rounding to the chosen series; -1 marks a part not yet sized, and
    * Rfb2 stays at -1 until a voltage ratio or the user sets it, which keeps it out of
    * getParameters.
    */
   private double c1Input = -1.0D;
   private double c1 = -1.0D;
   private double c2Input = -1.0D;
   private double c2 = -1.0D;
   private double c3Input = -1.0D;
   private double c3 = -1.0D;
   /**
    * Rfb1 starts at 10 kohm because both design paths and solveForPoles scale every other part
    * from it.
    */
   private double rfb1Input = 1.0E4D;
   private double rfb1 = 1.0E4D;
   private double rfb2Input = -1.0D;
   private double rfb2 = -1.0D;
   private double r1Input = -1.0D;
   private double r1 = -1.0D;
   private double r2Input = -1.0D;
   private double r2 = -1.0D;

   /**
    * Seeds the editable inputs with text defaults and allowed ranges. GainDb -13 and Gain 0.2239
    * describe the same boost, since 10^(-13/20) ≈ 0.2239. Z1, Z2, P1 and P2 start as the
    * translated auto text while P holds 88, which is above zero and so selects the phase-boost
    * design in computeParts.
    */
   OpAmpCompensator() {
      super(CompensationType.CompensationOpAmpTypeIII);
      ValueMap state = this.getState();
      state.put("Vo", new PropertyItem("CtrInVout", "15", 0.1D, 2000.0D));
      state.put("Vr", new PropertyItem("CtrInVref", "2.5", 0.001D, 2000.0D));
      state.put("F", new PropertyItem("CtrInFreqBoost", "5000", 1.0D, 1.0E6D));
      state.put("GainDb", new PropertyItem("CtrInGainBoostDb", "-13", -60.0D, 120.0D));
      state.put("Gain", new PropertyItem("CtrInGainBoost", "0.2239", 0.001D, 1.0E6D));
      state.put("P", new PropertyItem("CtrInPhaseBoost", "88", 1.0D, 179.0D));
      state.put("Z1", new PropertyItem("CtrInFreqZero1", TheApp.translate("WzdInAuto"), 0.1D, 1.0E6D));
      state.put("Z2", new PropertyItem("CtrInFreqZero2", TheApp.translate("WzdInAuto"), 0.1D, 1.0E6D));
      state.put("P1", new PropertyItem("CtrInFreqPole1", TheApp.translate("WzdInAuto"), 1.0D, 5.0E6D));
      state.put("P2", new PropertyItem("CtrInFreqPole2", TheApp.translate("WzdInAuto"), 1.0D, 5.0E6D));
   }

   /**
    * Returns the companion edits the input form should apply when one key changes, or null for
    * keys with no companions. Editing P resets all four pole and zero inputs to auto, and editing
    * any of them resets P to auto, so only one of the two design modes carries explicit values at
    * a time.
    */
   @Override
   public final Map getExtraData(Object key, Object value) {
      HashMap map;
      // Gain and GainDb mirror each other; a non-positive or unparsable linear gain blanks GainDb,
      // because decibels are undefined there.
      if (key.equals("Gain")) {
         map = new HashMap(1);

         try {
            double gain = Units.parseValue(value.toString());
            // Example: 0.2239 maps to about -13 dB, while 0 or a negative value falls through to
            // the blank entry below.
            if (gain > 0.0D) {
               map.put("GainDb", Units.formatGeneral(Units.toDecibels(gain)));
               return map;
            }
         } catch (NumberFormatException ignored) {
         }

         map.put("GainDb", "");
         return map;
      } else if (key.equals("GainDb")) {
         map = new HashMap(1);

         try {
            // Any finite dB value has a linear equivalent, so only a parse failure blanks Gain.
            map.put("Gain", Units.formatGeneral(Units.fromDecibels(Units.parseValue(value.toString()))));
            return map;
         } catch (NumberFormatException ignored) {
            map.put("Gain", "");
            return map;
         }
      } else if (key.equals("P")) {
         map = new HashMap(2);
         map.put("Z1", TheApp.translate("WzdInAuto"));
         map.put("Z2", TheApp.translate("WzdInAuto"));
         map.put("P1", TheApp.translate("WzdInAuto"));
         map.put("P2", TheApp.translate("WzdInAuto"));
         return map;
      } else if (!key.equals("Z1") && !key.equals("Z2") && !key.equals("P1") && !key.equals("P2")) {
         return null;
      } else {
         map = new HashMap(1);
         map.put("P", TheApp.translate("WzdInAuto"));
         return map;
      }
   }

   /**
    * A phase of zero or less means no phase boost was given; calculate then requires all four pole
    * and zero frequencies to be positive, and the design is built from them.
    */
   private boolean isPhaseUnset() {
      return this.phase <= 0.0D;
   }

   /**
    * Callers also check outputVoltage > refVoltage before dividing by the ratio minus one, which
    * would otherwise be zero or negative.
    */
   private boolean hasGainRange() {
      return this.refVoltage > 0.0D && this.outputVoltage > 0.0D;
   }

   /**
    * Each calc method returns 1/(2πτ) for the same time constant that solve uses for that pole or
    * zero, so the labels, the setParameter limits and the computed response agree; Fp0 uses Rfb1
    * with C1 and C2 summed.
    */
   private double calcFp0() {
      return 1.0D / (6.283185307179586D * this.rfb1 * (this.c1 + this.c2));
   }

   private double calcFp1() {
      return 1.0D / (6.283185307179586D * this.r2 * this.c3);
   }

   private double calcFp2() {
      // C1 and C2 act in series here (C1·C2/(C1+C2)), so Fp2 is set mostly by the smaller of the
      // two capacitors.
      return 1.0D / (6.283185307179586D * this.r1 * this.c1 * this.c2 / (this.c1 + this.c2));
   }

   /**
    * Fz1 uses Rfb1 + R2 with C3 while Fp1 uses R2 alone, so for positive parts Fz1 is below Fp1.
    */
   private double calcFz1() {
      return 1.0D / (6.283185307179586D * this.c3 * (this.rfb1 + this.r2));
   }

   private double calcFz2() {
      return 1.0D / (6.283185307179586D * this.c1 * this.r1);
   }

   /**
    * Estimates the minimum op-amp gain-bandwidth as 100 times |H(f)|·f at the higher of Fp1 and
    * Fp2. Example: |H| = 0.5 at 20 kHz gives 0.5 · 20 kHz · 100 = 1 MHz.
    */
   private double calcMinGbw() {
      double maxPole = Math.max(this.calcFp1(), this.calcFp2());
      // A one-element result array is passed because solve fills the caller's array rather than
      // allocating its own.
      double magnitude = this.solve(new double[]{maxPole}, new Complex[1])[0].magnitude();
      return magnitude * maxPole * 100.0D;
   }

   @Override
   public final String[] getPoleNames() {
      return new String[]{"Fp0", "Fp1", "Fp2"};
   }

   @Override
   public final double[] getPoleFrequencies() {
      return new double[]{this.calcFp0(), this.calcFp1(), this.calcFp2()};
   }

   @Override
   public final String[] getZeroNames() {
      return new String[]{"Fz1", "Fz2"};
   }

   @Override
   public final double[] getZeroFrequencies() {
      return new double[]{this.calcFz1(), this.calcFz2()};
   }

   /**
    * Evaluates the network response at each frequency into results, which must be at least as long
    * as frequencies, and returns that same array. With s = jω the expression is -(1 + sτz1)(1 +
    * sτz2) / (sτp0 (1 + sτp2)(1 + sτp1)). zero1Tau is stored negated and paired with -1, so the
    * inverting sign sits in the first factor. At low frequency the result is about -1/(sτp0), a
    * phase of +90 degrees, which is the baseline getValueLabels subtracts.
    */
   @Override
   public final Complex[] solve(double[] frequencies, Complex[] results) {
      double zero1Tau = -(this.c3 * (this.rfb1 + this.r2));
      double zero2Tau = this.c1 * this.r1;
      double pole0Tau = this.rfb1 * (this.c1 + this.c2);
      double pole1Tau = this.r2 * this.c3;
      double pole2Tau = this.r1 * this.c1 * this.c2 / (this.c1 + this.c2);
      int i = 0;

      // The time constants are fixed for the call and come from the rounded parts, so only omega
      // changes per frequency.
      for(int count = frequencies.length; i < count; ++i) {
         double omega = 6.283185307179586D * frequencies[i];
         Complex zero1Term = new Complex(-1.0D, omega * zero1Tau);
         Complex zero2Term = new Complex(1.0D, omega * zero2Tau);
         Complex pole0Term = new Complex(0.0D, omega * pole0Tau);
         Complex pole2Term = new Complex(1.0D, omega * pole2Tau);
         Complex pole1Term = new Complex(1.0D, omega * pole1Tau);
         results[i] = Complex.divide(Complex.multiply(zero1Term, zero2Term), Complex.multiply(Complex.multiply(pole0Term, pole2Term), pole1Term));
      }

      return results;
   }

   /**
    * Looks up one part or frequency by name. The hashCode switch followed by equals is a string
    * switch; equals rules out other names that share a hash. Parts return type 1 for resistors and
    * 4 for capacitors, with both the ideal and the rounded value. Lower-case frequency names
    * return type -20 with the computed frequency. Unknown names give null, and the edit flag is
    * not read.
    */
   @Override
   public final Parameter getParameter(String name, boolean edit) {
      byte index = -1;
      double frequency;
      Parameter parameter;
      switch(name.hashCode()) {
      case 2126:
         if (!name.equals("C1")) {
            break;
         }

         index = 3;
         break;
      case 2127:
         if (!name.equals("C2")) {
            break;
         }

         index = 4;
         break;
      case 2128:
         if (!name.equals("C3")) {
            break;
         }

         index = 5;
         break;
      case 2543971:
         if (!name.equals("Rfb1")) {
            break;
         }

         index = 0;
         break;
      case 2543972:
         if (!name.equals("Rfb2")) {
            break;
         }

         index = 1;
         break;
      case 2591:
         if (!name.equals("R1")) {
            break;
         }

         index = 6;
         break;
      case 2592:
         if (!name.equals("R2")) {
            break;
         }

         index = 7;
         break;
      case 101542:
         if (!name.equals("fp0")) {
            break;
         }

         index = 10;
         break;
      case 101543:
         if (!name.equals("fp1")) {
            break;
         }

         index = 11;
         break;
      case 101544:
         if (!name.equals("fp2")) {
            break;
         }

         index = 12;
         break;
      case 101853:
         if (!name.equals("fz1")) {
            break;
         }

         index = 8;
         break;
      case 101854:
         if (!name.equals("fz2")) {
            break;
         }

         index = 9;
      }

      switch(index) {
      case 0:
         parameter = new Parameter(this, name, 1, this.rfb1Input, this.rfb1);
         break;
      case 1:
         parameter = new Parameter(this, name, 1, this.rfb2Input, this.rfb2);
         break;
      default:
         parameter = null;
         break;
      case 3:
         parameter = new Parameter(this, name, 4, this.c1Input, this.c1);
         break;
      case 4:
         parameter = new Parameter(this, name, 4, this.c2Input, this.c2);
         break;
      case 5:
         parameter = new Parameter(this, name, 4, this.c3Input, this.c3);
         break;
      case 6:
         parameter = new Parameter(this, name, 1, this.r1Input, this.r1);
         break;
      case 7:
         parameter = new Parameter(this, name, 1, this.r2Input, this.r2);
         break;
      case 8:
         // The frequency is computed once from the rounded parts and passed as both the ideal and
         // the actual value, since it has no separate ideal form.
         parameter = new Parameter(this, name, -20, frequency = this.calcFz1(), frequency);
         break;
      case 9:
         parameter = new Parameter(this, name, -20, frequency = this.calcFz2(), frequency);
         break;
      case 10:
         parameter = new Parameter(this, name, -20, frequency = this.calcFp0(), frequency);
         break;
      case 11:
         parameter = new Parameter(this, name, -20, frequency = this.calcFp1(), frequency);
         break;
      case 12:
         parameter = new Parameter(this, name, -20, frequency = this.calcFp2(), frequency);
      }

      return parameter;
   }

   /**
    * Copies the form inputs into fields and validates the choice of design. Gain is taken from
    * GainDb, not from the linear Gain entry, and F is read without a range check.
    */
   @Override
   public final void calculate(ValueMap values) throws CircuitException {
      this.outputVoltage = values.getRangedDouble("Vo");
      this.refVoltage = values.getRangedDouble("Vr");
      this.frequency = values.getDouble("F");
      this.gainBoost = Units.fromDecibels(values.getDouble("GainDb"));
      this.phase = values.getRangedDouble("P");
      this.zero1 = values.getRangedDouble("Z1");
      this.zero2 = values.getRangedDouble("Z2");
      this.pole1 = values.getRangedDouble("P1");
      this.pole2 = values.getRangedDouble("P2");
      // Either a positive phase or all four positive pole and zero frequencies must be present;
      // without one of them neither design path in computeParts has its inputs.
      if (this.phase <= 0.0D && (this.zero1 <= 0.0D || this.zero2 <= 0.0D || this.pole1 <= 0.0D || this.pole2 <= 0.0D)) {
         throw new CircuitException(TheApp.translate("CtrExNoPhaseNoFr"));
      } else {
         if (this.isPhaseUnset()) {
            // In the pole and zero mode each zero must lie below its pole, because solveForPoles
            // divides by pole minus zero and the parts would come out negative or infinite; equal
            // values are rejected too.
            if (this.zero1 >= this.pole1) {
               throw new CircuitException(TheApp.translateFormat("SchExMustLessThan3", TheApp.translate("CtrCompFz1"), TheApp.translate("CtrCompFp1"), Units.formatFrequency(this.pole1)));
            }

            if (this.zero2 >= this.pole2) {
               throw new CircuitException(TheApp.translateFormat("SchExMustLessThan3", TheApp.translate("CtrCompFz2"), TheApp.translate("CtrCompFp2"), Units.formatFrequency(this.pole2)));
            }
         }

      }
   }

   /**
    * Re-rounds every part from its ideal value against new series arrays without re-solving, so
    * changing series moves the realised poles and zeros slightly while the ideal values stay put.
    */
   @Override
   public final void updateValues(double[] resistorSeries, double[] capacitorSeries) {
      this.rfb1 = ESeries.roundToSeries(this.rfb1Input, resistorSeries);
      this.rfb2 = ESeries.roundToSeries(this.rfb2Input, resistorSeries);
      this.r1 = ESeries.roundToSeries(this.r1Input, resistorSeries);
      this.r2 = ESeries.roundToSeries(this.r2Input, resistorSeries);
      this.c1 = ESeries.roundToSeries(this.c1Input, capacitorSeries);
      this.c2 = ESeries.roundToSeries(this.c2Input, capacitorSeries);
      this.c3 = ESeries.roundToSeries(this.c3Input, capacitorSeries);
   }

   // Sizes the network from the integrator frequency and the pole/zero frequencies, keeping Rfb1.
   private void solveForPoles(double integratorFreq, double pole1Freq, double pole2Freq, double zero1Freq, double zero2Freq) {
      // Closed-form inverse of the calc methods: before rounding, the parts reproduce Fp0 =
      // integratorFreq, Fp1, Fp2, Fz1 and Fz2 exactly. Example: Rfb1 = 10 kohm, integratorFreq = 1
      // kHz, zero2 = 1 kHz and pole2 = 10 kHz give C1 ≈ 14.3 nF and C2 ≈ 1.59 nF; their 15.9 nF
      // sum gives 1/(2π·10k·15.9n) ≈ 1 kHz. Both fields of each part get the unrounded value, and
      // callers round afterwards.
      this.c1 = this.c1Input = (pole2Freq - zero2Freq) / (integratorFreq * 6.283185307179586D * pole2Freq * this.rfb1);
      this.c2 = this.c2Input = zero2Freq / (integratorFreq * 6.283185307179586D * pole2Freq * this.rfb1);
      this.c3 = this.c3Input = (pole1Freq - zero1Freq) / (pole1Freq * 6.283185307179586D * zero1Freq * this.rfb1);
      // R1 is chosen so that R1·C1 = 1/(2π·zero2); with the example values R1 =
      // 1000·10000·10k/(9000·1000) ≈ 11.1 kohm.
      this.r1 = this.r1Input = integratorFreq * pole2Freq * this.rfb1 / ((pole2Freq - zero2Freq) * zero2Freq);
      // R2 = zero1·Rfb1/(pole1 - zero1) makes Rfb1 + R2 = R2·pole1/zero1, which places Fz1 at
      // zero1 while R2·C3 places Fp1 at pole1.
      this.r2 = this.r2Input = zero1Freq * this.rfb1 / (pole1Freq - zero1Freq);
   }

   /**
    * Sizes all parts from the fields set by calculate. The divider comes first because both design
    * branches scale the rest of the network from Rfb1; without a voltage ratio, Rfb1 keeps its
    * current value. Example: Vo = 15 V and Vr = 2.5 V give a ratio of 5, so with no resistor
    * series Rfb2 = 10 kohm and Rfb1 = 50 kohm.
    */
   @Override
   public final void computeParts(double[] resistorSeries, double[] capacitorSeries) {
      if (this.hasGainRange() && this.outputVoltage > this.refVoltage) {
         if (resistorSeries == null) {
            this.rfb2Input = 1.0E4D;
            this.rfb2 = 1.0E4D;
            this.rfb1 = this.rfb1Input = 1.0E4D * (this.outputVoltage / this.refVoltage - 1.0D);
         } else {
            // With a series, findClosestValues is asked for pairs near the ratio from a 10 kohm
            // base, and the first entry of its list is taken: its base becomes Rfb2, its required
            // value the ideal Rfb1 and its actual value the rounded Rfb1.
            RatioPoint closest = (RatioPoint)findClosestValues(this.outputVoltage / this.refVoltage - 1.0D, 1.0E4D, resistorSeries).get(0);
            this.rfb2 = this.rfb2Input = closest.base;
            this.rfb1Input = closest.required;
            this.rfb1 = closest.actual;
         }
      }

      if (this.isPhaseUnset()) {
         // Pole and zero path: integratorFreq is the Fp0 that makes |H(frequency)| equal
         // gainBoost, that is gainBoost·f·√(1+(f/p1)²)·√(1+(f/p2)²)/(√(1+(f/z1)²)·√(1+(f/z2)²)),
         // written here with the squares multiplied out.
         double integratorFreq = this.frequency * Math.sqrt(this.pole1 * this.pole1 + this.frequency * this.frequency) * Math.sqrt(this.pole2 * this.pole2 + this.frequency * this.frequency) * this.zero1 * this.zero2 * this.gainBoost / (this.pole1 * this.pole2 * Math.sqrt(this.zero1 * this.zero1 + this.frequency * this.frequency) * Math.sqrt(this.zero2 * this.zero2 + this.frequency * this.frequency));
         this.solveForPoles(integratorFreq, this.pole1, this.pole2, this.zero1, this.zero2);
         // Rounding happens only after every ideal value is solved, so each ideal value reflects
         // the exact targets rather than parts that were already rounded.
         this.c1 = ESeries.roundToSeries(this.c1Input, capacitorSeries);
         this.c2 = ESeries.roundToSeries(this.c2Input, capacitorSeries);
         this.c3 = ESeries.roundToSeries(this.c3Input, capacitorSeries);
         this.r1 = ESeries.roundToSeries(this.r1Input, resistorSeries);
         this.r2 = ESeries.roundToSeries(this.r2Input, resistorSeries);
      } else {
         // Phase-boost path: k = tan(phase/4 + 45°) puts both zeros at frequency/k and both poles
         // at frequency·k, and C2 = 1/(ω·gain·Rfb1) makes |H(frequency)| equal gainBoost. Example:
         // a phase of 88 gives k = tan 67° ≈ 2.36 and k² - 1 ≈ 4.55, so at 5 kHz the zeros sit
         // near 2.12 kHz and the poles near 11.8 kHz.
         double omega = 6.283185307179586D * this.frequency;
         double factor = Math.tan(Math.toRadians(this.phase * 0.25D + 45.0D));
         double factorSquaredMinusOne = factor * factor - 1.0D;
         this.c2Input = 1.0D / (omega * this.gainBoost * this.rfb1);
         // Each part is rounded before the next one is derived from it, so every later ideal value
         // is sized against the series value actually chosen for the part before it.
         this.c2 = ESeries.roundToSeries(this.c2Input, capacitorSeries);
         this.c1Input = this.c2 * factorSquaredMinusOne;
         this.c1 = ESeries.roundToSeries(this.c1Input, capacitorSeries);
         // R1 = k/(ωC1) gives R1·C1 = k/ω, so Fz2 = frequency/k.
         this.r1Input = factor / (omega * this.c1);
         this.r1 = ESeries.roundToSeries(this.r1Input, resistorSeries);
         // R2 = Rfb1/(k²-1) makes Rfb1 + R2 = k²·R2; with C3 = 1/(ωkR2) below, Fz1 lands at
         // frequency/k and Fp1 at frequency·k.
         this.r2Input = this.rfb1 / factorSquaredMinusOne;
         this.r2 = ESeries.roundToSeries(this.r2Input, resistorSeries);
         this.c3Input = 1.0D / (omega * factor * this.r2);
         this.c3 = ESeries.roundToSeries(this.c3Input, capacitorSeries);
      }

   }

   /**
    * Pins one part at value and re-derives the others so the same targets still hold, rounding
    * each derived part to its series; the pinned part itself is stored unrounded. Non-positive
    * values are rejected, and names other than the seven part names change nothing. The formulas
    * used depend on the same phase test as computeParts.
    */
   @Override
   public final void applyParameter(String name, double value, double[] resistorSeries, double[] capacitorSeries) throws CircuitException {
      if (value <= 0.0D) {
         throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name, Units.formatGeneral(value)));
      } else {
         if (this.isPhaseUnset()) {
            // Same integrator frequency as computeParts, so a pinned part is solved against
            // identical targets.
            double integratorFreq = this.frequency * Math.sqrt(this.pole1 * this.pole1 + this.frequency * this.frequency) * Math.sqrt(this.pole2 * this.pole2 + this.frequency * this.frequency) * this.zero1 * this.zero2 * this.gainBoost / (this.pole1 * this.pole2 * Math.sqrt(this.zero1 * this.zero1 + this.frequency * this.frequency) * Math.sqrt(this.zero2 * this.zero2 + this.frequency * this.frequency));
            byte index = -1;
            switch(name.hashCode()) {
            case 2126:
               if (!name.equals("C1")) {
                  return;
               }

               index = 0;
               break;
            case 2127:
               if (!name.equals("C2")) {
                  return;
               }

               index = 1;
               break;
            case 2128:
               if (!name.equals("C3")) {
                  return;
               }

               index = 2;
               break;
            case 2543971:
               if (!name.equals("Rfb1")) {
                  return;
               }

               index = 3;
               break;
            case 2543972:
               if (!name.equals("Rfb2")) {
                  return;
               }

               index = 4;
               break;
            case 2591:
               if (!name.equals("R1")) {
                  return;
               }

               index = 5;
               break;
            case 2592:
               if (!name.equals("R2")) {
                  return;
               }

               index = 6;
            }

            switch(index) {
            case 0:
               this.c1Input = value;
               this.c1 = value;
               // Rfb1 comes from inverting the C1 formula of solveForPoles; the other parts are
               // then derived from the rounded Rfb1, and Rfb2 follows Rfb1 so the output divider
               // ratio holds whenever a voltage ratio applies.
               this.rfb1Input = (this.pole2 - this.zero2) / (integratorFreq * 6.283185307179586D * this.pole2 * this.c1);
               this.rfb1 = ESeries.roundToSeries(this.rfb1Input, resistorSeries);
               if (this.hasGainRange() && this.outputVoltage > this.refVoltage) {
                  // Example: Vo/Vr = 6 gives Rfb2 = Rfb1/5.
                  this.rfb2Input = this.rfb1 / (this.outputVoltage / this.refVoltage - 1.0D);
                  this.rfb2 = ESeries.roundToSeries(this.rfb2Input, resistorSeries);
               }

               this.c2Input = this.zero2 / (integratorFreq * 6.283185307179586D * this.pole2 * this.rfb1);
               this.c3Input = (this.pole1 - this.zero1) / (6.283185307179586D * this.pole1 * this.zero1 * this.rfb1);
               this.r1Input = integratorFreq * this.pole2 * this.rfb1 / ((this.pole2 - this.zero2) * this.zero2);
               this.r2Input = this.zero1 * this.rfb1 / (this.pole1 - this.zero1);
               // Only the derived parts are rounded here; C1 stays exactly as pinned.
               this.c2 = ESeries.roundToSeries(this.c2Input, capacitorSeries);
               this.c3 = ESeries.roundToSeries(this.c3Input, capacitorSeries);
               this.r1 = ESeries.roundToSeries(this.r1Input, resistorSeries);
               this.r2 = ESeries.roundToSeries(this.r2Input, resistorSeries);
               return;
            case 1:
               this.c2Input = value;
               this.c2 = value;
               // Rfb1 comes from the C2 formula, C2 = zero2/(2π·integratorFreq·pole2·Rfb1), solved
               // for Rfb1.
               this.rfb1Input = this.zero2 / (integratorFreq * 6.283185307179586D * this.pole2 * this.c2);
               this.rfb1 = ESeries.roundToSeries(this.rfb1Input, resistorSeries);
               if (this.hasGainRange() && this.outputVoltage > this.refVoltage) {
                  this.rfb2Input = this.rfb1 / (this.outputVoltage / this.refVoltage - 1.0D);
                  this.rfb2 = ESeries.roundToSeries(this.rfb2Input, resistorSeries);
               }

               this.c1Input = (this.pole2 - this.zero2) / (integratorFreq * 6.283185307179586D * this.pole2 * this.rfb1);
               this.c3Input = (this.pole1 - this.zero1) / (6.283185307179586D * this.pole1 * this.zero1 * this.rfb1);
               this.r1Input = integratorFreq * this.pole2 * this.rfb1 / ((this.pole2 - this.zero2) * this.zero2);
               this.r2Input = this.zero1 * this.rfb1 / (this.pole1 - this.zero1);
               this.c1 = ESeries.roundToSeries(this.c1Input, capacitorSeries);
               this.c3 = ESeries.roundToSeries(this.c3Input, capacitorSeries);
               this.r1 = ESeries.roundToSeries(this.r1Input, resistorSeries);
               this.r2 = ESeries.roundToSeries(this.r2Input, resistorSeries);
               return;
            case 2:
               this.c3Input = value;
               this.c3 = value;
               // The C3 formula involves only pole1 and zero1, so this Rfb1 does not depend on
               // integratorFreq.
               this.rfb1Input = (this.pole1 - this.zero1) / (6.283185307179586D * this.pole1 * this.zero1 * this.c3);
               this.rfb1 = ESeries.roundToSeries(this.rfb1Input, resistorSeries);
               if (this.hasGainRange() && this.outputVoltage > this.refVoltage) {
                  this.rfb2Input = this.rfb1 / (this.outputVoltage / this.refVoltage - 1.0D);
                  this.rfb2 = ESeries.roundToSeries(this.rfb2Input, resistorSeries);
               }

               this.c1Input = (this.pole2 - this.zero2) / (integratorFreq * 6.283185307179586D * this.pole2 * this.rfb1);
               this.c2Input = this.zero2 / (integratorFreq * 6.283185307179586D * this.pole2 * this.rfb1);
               this.r1Input = integratorFreq * this.pole2 * this.rfb1 / ((this.pole2 - this.zero2) * this.zero2);
               this.r2Input = this.zero1 * this.rfb1 / (this.pole1 - this.zero1);
               this.c1 = ESeries.roundToSeries(this.c1Input, capacitorSeries);
               this.c2 = ESeries.roundToSeries(this.c2Input, capacitorSeries);
               this.r1 = ESeries.roundToSeries(this.r1Input, resistorSeries);
               this.r2 = ESeries.roundToSeries(this.r2Input, resistorSeries);
               return;
            case 3:
               this.rfb1Input = value;
               this.rfb1 = value;
               // With Rfb1 pinned, solveForPoles gives every other ideal value directly; Rfb2 is
               // updated last because it depends only on Rfb1.
               this.solveForPoles(integratorFreq, this.pole1, this.pole2, this.zero1, this.zero2);
               this.c1 = ESeries.roundToSeries(this.c1Input, capacitorSeries);
               this.c2 = ESeries.roundToSeries(this.c2Input, capacitorSeries);
               this.c3 = ESeries.roundToSeries(this.c3Input, capacitorSeries);
               this.r1 = ESeries.roundToSeries(this.r1Input, resistorSeries);
               this.r2 = ESeries.roundToSeries(this.r2Input, resistorSeries);
               if (this.hasGainRange() && this.outputVoltage > this.refVoltage) {
                  this.rfb2Input = this.rfb1 / (this.outputVoltage / this.refVoltage - 1.0D);
                  this.rfb2 = ESeries.roundToSeries(this.rfb2Input, resistorSeries);
               }

               return;
            case 4:
               this.rfb2Input = value;
               this.rfb2 = value;
               // Rfb2 reaches the network only through the divider ratio; without a ratio the
               // value is just stored. Example: Rfb2 = 10 kohm with Vo/Vr = 6 gives Rfb1 = 50
               // kohm, and the rest is re-solved from that.
               if (this.hasGainRange() && this.outputVoltage > this.refVoltage) {
                  this.rfb1Input = (this.outputVoltage / this.refVoltage - 1.0D) * this.rfb2;
                  this.rfb1 = ESeries.roundToSeries(this.rfb1Input, resistorSeries);
                  this.solveForPoles(integratorFreq, this.pole1, this.pole2, this.zero1, this.zero2);
                  this.c1 = ESeries.roundToSeries(this.c1Input, capacitorSeries);
                  this.c2 = ESeries.roundToSeries(this.c2Input, capacitorSeries);
                  this.c3 = ESeries.roundToSeries(this.c3Input, capacitorSeries);
                  this.r1 = ESeries.roundToSeries(this.r1Input, resistorSeries);
                  this.r2 = ESeries.roundToSeries(this.r2Input, resistorSeries);
                  return;
               }

               return;
            case 5:
               this.r1Input = value;
               this.r1 = value;
               // Rfb1 comes from the R1 formula rearranged: Rfb1 = (pole2 -
               // zero2)·zero2·R1/(integratorFreq·pole2).
               this.rfb1Input = (this.pole2 - this.zero2) * this.zero2 * this.r1 / (integratorFreq * this.pole2);
               this.rfb1 = ESeries.roundToSeries(this.rfb1Input, resistorSeries);
               if (this.hasGainRange() && this.outputVoltage > this.refVoltage) {
                  this.rfb2Input = this.rfb1 / (this.outputVoltage / this.refVoltage - 1.0D);
                  this.rfb2 = ESeries.roundToSeries(this.rfb2Input, resistorSeries);
               }

               this.c1Input = (this.pole2 - this.zero2) / (integratorFreq * 6.283185307179586D * this.pole2 * this.rfb1);
               this.c2Input = this.zero2 / (integratorFreq * 6.283185307179586D * this.pole2 * this.rfb1);
               this.c3Input = (this.pole1 - this.zero1) / (6.283185307179586D * this.pole1 * this.zero1 * this.rfb1);
               this.r2Input = this.zero1 * this.rfb1 / (this.pole1 - this.zero1);
               this.c1 = ESeries.roundToSeries(this.c1Input, capacitorSeries);
               this.c2 = ESeries.roundToSeries(this.c2Input, capacitorSeries);
               this.c3 = ESeries.roundToSeries(this.c3Input, capacitorSeries);
               this.r2 = ESeries.roundToSeries(this.r2Input, resistorSeries);
               return;
            case 6:
               this.r2Input = value;
               this.r2 = value;
               // Example: zero1 = 1 kHz, pole1 = 10 kHz and R2 = 1 kohm give Rfb1 = 9000·1000/1000
               // = 9 kohm.
               this.rfb1Input = (this.pole1 - this.zero1) * this.r2 / this.zero1;
               this.rfb1 = ESeries.roundToSeries(this.rfb1Input, resistorSeries);
               if (this.hasGainRange() && this.outputVoltage > this.refVoltage) {
                  this.rfb2Input = this.rfb1 / (this.outputVoltage / this.refVoltage - 1.0D);
                  this.rfb2 = ESeries.roundToSeries(this.rfb2Input, resistorSeries);
               }

               this.c1Input = (this.pole2 - this.zero2) / (integratorFreq * 6.283185307179586D * this.pole2 * this.rfb1);
               this.c2Input = this.zero2 / (integratorFreq * 6.283185307179586D * this.pole2 * this.rfb1);
               this.c3Input = (this.pole1 - this.zero1) / (6.283185307179586D * this.pole1 * this.zero1 * this.rfb1);
               this.r1Input = integratorFreq * this.pole2 * this.rfb1 / ((this.pole2 - this.zero2) * this.zero2);
               this.c1 = ESeries.roundToSeries(this.c1Input, capacitorSeries);
               this.c2 = ESeries.roundToSeries(this.c2Input, capacitorSeries);
               this.c3 = ESeries.roundToSeries(this.c3Input, capacitorSeries);
               this.r1 = ESeries.roundToSeries(this.r1Input, resistorSeries);
               return;
            default:
            }
         } else {
            // Phase-boost path: the k-factor relations of computeParts are walked outward from the
            // pinned part, and each derived part is rounded before it feeds the next.
            double omega = 6.283185307179586D * this.frequency;
            double factor = Math.tan(Math.toRadians(this.phase * 0.25D + 45.0D));
            double factorSquaredMinusOne = factor * factor - 1.0D;
            byte index = -1;
            switch(name.hashCode()) {
            case 2126:
               if (!name.equals("C1")) {
                  return;
               }

               index = 0;
               break;
            case 2127:
               if (!name.equals("C2")) {
                  return;
               }

               index = 1;
               break;
            case 2128:
               if (!name.equals("C3")) {
                  return;
               }

               index = 2;
               break;
            case 2543971:
               if (!name.equals("Rfb1")) {
                  return;
               }

               index = 3;
               break;
            case 2543972:
               if (!name.equals("Rfb2")) {
                  return;
               }

               index = 4;
               break;
            case 2591:
               if (!name.equals("R1")) {
                  return;
               }

               index = 5;
               break;
            case 2592:
               if (!name.equals("R2")) {
                  return;
               }

               index = 6;
            }

            switch(index) {
            case 0:
               this.c1Input = value;
               this.c1 = value;
               // From the pinned C1, R1 = k/(ωC1) keeps Fz2 at frequency/k and C2 = C1/(k²-1)
               // keeps the pole at frequency·k; Rfb1 then follows from C2 and the gain.
               this.r1Input = factor / (omega * this.c1);
               this.r1 = ESeries.roundToSeries(this.r1Input, resistorSeries);
               this.c2Input = this.c1 / factorSquaredMinusOne;
               this.c2 = ESeries.roundToSeries(this.c2Input, capacitorSeries);
               this.rfb1Input = 1.0D / (omega * this.gainBoost * this.c2);
               this.rfb1 = ESeries.roundToSeries(this.rfb1Input, resistorSeries);
               if (this.hasGainRange() && this.outputVoltage > this.refVoltage) {
                  this.rfb2Input = this.rfb1 / (this.outputVoltage / this.refVoltage - 1.0D);
                  this.rfb2 = ESeries.roundToSeries(this.rfb2Input, resistorSeries);
               }

               this.r2Input = this.rfb1 / factorSquaredMinusOne;
               this.r2 = ESeries.roundToSeries(this.r2Input, resistorSeries);
               this.c3Input = 1.0D / (omega * factor * this.r2);
               this.c3 = ESeries.roundToSeries(this.c3Input, capacitorSeries);
               return;
            case 1:
               this.c2Input = value;
               this.c2 = value;
               this.rfb1Input = 1.0D / (omega * this.gainBoost * this.c2);
               this.rfb1 = ESeries.roundToSeries(this.rfb1Input, resistorSeries);
               if (this.hasGainRange() && this.outputVoltage > this.refVoltage) {
                  this.rfb2Input = this.rfb1 / (this.outputVoltage / this.refVoltage - 1.0D);
                  this.rfb2 = ESeries.roundToSeries(this.rfb2Input, resistorSeries);
               }

               this.c1Input = this.c2 * factorSquaredMinusOne;
               this.c1 = ESeries.roundToSeries(this.c1Input, capacitorSeries);
               this.r1Input = factor / (omega * this.c1);
               this.r1 = ESeries.roundToSeries(this.r1Input, resistorSeries);
               this.r2Input = this.rfb1 / factorSquaredMinusOne;
               this.r2 = ESeries.roundToSeries(this.r2Input, resistorSeries);
               this.c3Input = 1.0D / (omega * factor * this.r2);
               this.c3 = ESeries.roundToSeries(this.c3Input, capacitorSeries);
               return;
            case 2:
               this.c3Input = value;
               this.c3 = value;
               // From C3 the chain runs backwards: R2 from C3, then Rfb1 = R2·(k²-1), then C2, C1
               // and R1 as in computeParts.
               this.r2Input = 1.0D / (omega * factor * this.c3);
               this.r2 = ESeries.roundToSeries(this.r2Input, resistorSeries);
               this.rfb1Input = this.r2 * factorSquaredMinusOne;
               this.rfb1 = ESeries.roundToSeries(this.rfb1Input, resistorSeries);
               if (this.hasGainRange() && this.outputVoltage > this.refVoltage) {
                  this.rfb2Input = this.rfb1 / (this.outputVoltage / this.refVoltage - 1.0D);
                  this.rfb2 = ESeries.roundToSeries(this.rfb2Input, resistorSeries);
               }

               this.c2Input = 1.0D / (omega * this.gainBoost * this.rfb1);
               this.c2 = ESeries.roundToSeries(this.c2Input, capacitorSeries);
               this.c1Input = this.c2 * factorSquaredMinusOne;
               this.c1 = ESeries.roundToSeries(this.c1Input, capacitorSeries);
               this.r1Input = factor / (omega * this.c1);
               this.r1 = ESeries.roundToSeries(this.r1Input, resistorSeries);
               return;
            case 3:
               this.rfb1Input = value;
               this.rfb1 = value;
               this.c2Input = 1.0D / (omega * this.gainBoost * this.rfb1);
               this.c2 = ESeries.roundToSeries(this.c2Input, capacitorSeries);
               this.c1Input = this.c2 * factorSquaredMinusOne;
               this.c1 = ESeries.roundToSeries(this.c1Input, capacitorSeries);
               this.r1Input = factor / (omega * this.c1);
               this.r1 = ESeries.roundToSeries(this.r1Input, resistorSeries);
               this.r2Input = this.rfb1 / factorSquaredMinusOne;
               this.r2 = ESeries.roundToSeries(this.r2Input, resistorSeries);
               this.c3Input = 1.0D / (omega * factor * this.r2);
               this.c3 = ESeries.roundToSeries(this.c3Input, capacitorSeries);
               if (this.hasGainRange() && this.outputVoltage > this.refVoltage) {
                  this.rfb2Input = this.rfb1 / (this.outputVoltage / this.refVoltage - 1.0D);
                  this.rfb2 = ESeries.roundToSeries(this.rfb2Input, resistorSeries);
               }

               return;
            case 4:
               this.rfb2Input = value;
               this.rfb2 = value;
               // As in the other branch, Rfb2 changes the network only when a voltage ratio
               // applies.
               if (this.hasGainRange() && this.outputVoltage > this.refVoltage) {
                  this.rfb1Input = (this.outputVoltage / this.refVoltage - 1.0D) * this.rfb2;
                  this.rfb1 = ESeries.roundToSeries(this.rfb1Input, resistorSeries);
                  this.c2Input = 1.0D / (omega * this.gainBoost * this.rfb1);
                  this.c2 = ESeries.roundToSeries(this.c2Input, capacitorSeries);
                  this.c1Input = this.c2 * factorSquaredMinusOne;
                  this.c1 = ESeries.roundToSeries(this.c1Input, capacitorSeries);
                  this.r1Input = factor / (omega * this.c1);
                  this.r1 = ESeries.roundToSeries(this.r1Input, resistorSeries);
                  this.r2Input = this.rfb1 / factorSquaredMinusOne;
                  this.r2 = ESeries.roundToSeries(this.r2Input, resistorSeries);
                  this.c3Input = 1.0D / (omega * factor * this.r2);
                  this.c3 = ESeries.roundToSeries(this.c3Input, capacitorSeries);
                  return;
               }

               return;
            case 5:
               this.r1Input = value;
               this.r1 = value;
               // C1 = k/(ωR1) is the same zero relation, solved for the capacitor.
               this.c1Input = factor / (omega * this.r1);
               this.c1 = ESeries.roundToSeries(this.c1Input, capacitorSeries);
               this.c2Input = this.c1 / factorSquaredMinusOne;
               this.c2 = ESeries.roundToSeries(this.c2Input, capacitorSeries);
               this.rfb1Input = 1.0D / (omega * this.gainBoost * this.c2);
               this.rfb1 = ESeries.roundToSeries(this.rfb1Input, resistorSeries);
               if (this.hasGainRange() && this.outputVoltage > this.refVoltage) {
                  this.rfb2Input = this.rfb1 / (this.outputVoltage / this.refVoltage - 1.0D);
                  this.rfb2 = ESeries.roundToSeries(this.rfb2Input, resistorSeries);
               }

               this.r2Input = this.rfb1 / factorSquaredMinusOne;
               this.r2 = ESeries.roundToSeries(this.r2Input, resistorSeries);
               this.c3Input = 1.0D / (omega * factor * this.r2);
               this.c3 = ESeries.roundToSeries(this.c3Input, capacitorSeries);
               return;
            case 6:
               this.r2Input = value;
               this.r2 = value;
               // C3 and Rfb1 both follow from R2, and the C2, C1, R1 chain is then re-run from the
               // new Rfb1.
               this.c3Input = 1.0D / (omega * factor * this.r2);
               this.c3 = ESeries.roundToSeries(this.c3Input, capacitorSeries);
               this.rfb1Input = this.r2 * factorSquaredMinusOne;
               this.rfb1 = ESeries.roundToSeries(this.rfb1Input, resistorSeries);
               if (this.hasGainRange() && this.outputVoltage > this.refVoltage) {
                  this.rfb2Input = this.rfb1 / (this.outputVoltage / this.refVoltage - 1.0D);
                  this.rfb2 = ESeries.roundToSeries(this.rfb2Input, resistorSeries);
               }

               this.c2Input = 1.0D / (omega * this.gainBoost * this.rfb1);
               this.c2 = ESeries.roundToSeries(this.c2Input, capacitorSeries);
               this.c1Input = this.c2 * factorSquaredMinusOne;
               this.c1 = ESeries.roundToSeries(this.c1Input, capacitorSeries);
               this.r1Input = factor / (omega * this.c1);
               this.r1 = ESeries.roundToSeries(this.r1Input, resistorSeries);
               return;
            default:
            }
         }
      }
   }

   /**
    * Stores a user value with no series rounding. Part names overwrite both the ideal and rounded
    * fields and leave the other parts unchanged. Frequency names re-solve every part through
    * solveForPoles with that one frequency replaced and the rest taken from the current parts,
    * which leaves all parts unrounded. Non-positive values are rejected and unknown names are
    * ignored.
    */
   @Override
   public final void setParameter(String name, double value) throws CircuitException {
      if (value <= 0.0D) {
         throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name, Units.formatGeneral(value)));
      } else {
         double limit;
         switch(name.hashCode()) {
         case 101542:
            if (!name.equals("fp0")) {
               return;
            }

            // All calc calls are argument expressions, so they run before solveForPoles changes
            // any field and see the old network; for fp0 the value becomes the integrator
            // frequency itself.
            this.solveForPoles(value, this.calcFp1(), this.calcFp2(), this.calcFz1(), this.calcFz2());
            break;
         case 101543:
            if (!name.equals("fp1")) {
               return;
            }

            // A pole must stay above its zero, because solveForPoles divides by their difference.
            // Example: with Fz1 at 2 kHz, setting fp1 to 1.5 kHz throws.
            if (value <= (limit = this.calcFz1())) {
               throw new CircuitException(TheApp.translateFormat("SchExMustGreaterThan2", "fz1", Units.formatFrequency(limit)));
            }

            this.solveForPoles(this.calcFp0(), value, this.calcFp2(), this.calcFz1(), this.calcFz2());
            break;
         case 101544:
            if (!name.equals("fp2")) {
               return;
            }

            if (value <= (limit = this.calcFz2())) {
               throw new CircuitException(TheApp.translateFormat("SchExMustGreaterThan2", "fz2", Units.formatFrequency(limit)));
            }

            // limit still holds the current Fz2, so it is passed on as the unchanged zero2.
            this.solveForPoles(this.calcFp0(), this.calcFp1(), value, this.calcFz1(), limit);
            break;
         case 101853:
            if (!name.equals("fz1")) {
               return;
            }

            // A zero must stay below its pole; limit holds the current Fp1 and is reused as the
            // unchanged pole1 argument.
            if (value >= (limit = this.calcFp1())) {
               throw new CircuitException(TheApp.translateFormat("SchExMustLessThan2", "fp1", Units.formatFrequency(limit)));
            }

            this.solveForPoles(this.calcFp0(), limit, this.calcFp2(), value, this.calcFz2());
            break;
         case 101854:
            if (!name.equals("fz2")) {
               return;
            }

            if (value >= (limit = this.calcFp2())) {
               throw new CircuitException(TheApp.translateFormat("SchExMustLessThan2", "fp2", Units.formatFrequency(limit)));
            }

            this.solveForPoles(this.calcFp0(), this.calcFp1(), limit, this.calcFz1(), value);
            break;
         case 2126:
            if (!name.equals("C1")) {
               return;
            }

            this.c1Input = value;
            this.c1 = value;
            break;
         case 2127:
            if (!name.equals("C2")) {
               return;
            }

            this.c2Input = value;
            this.c2 = value;
            break;
         case 2128:
            if (!name.equals("C3")) {
               return;
            }

            this.c3Input = value;
            this.c3 = value;
            break;
         case 2543971:
            if (!name.equals("Rfb1")) {
               return;
            }

            this.rfb1Input = value;
            this.rfb1 = value;
            break;
         case 2543972:
            if (!name.equals("Rfb2")) {
               return;
            }

            this.rfb2Input = value;
            this.rfb2 = value;
            break;
         case 2591:
            if (!name.equals("R1")) {
               return;
            }

            this.r1Input = value;
            this.r1 = value;
            break;
         case 2592:
            if (!name.equals("R2")) {
               return;
            }

            this.r2Input = value;
            this.r2 = value;
         }

      }
   }

   /**
    * Builds the text labels for the response sketch. zf and pf are arithmetic means of the two
    * zeros and the two poles.
    */
   @Override
   public final ArrayList getValueLabels() {
      ArrayList list = new ArrayList();
      double zeroFrequency = 0.5D * (this.calcFz1() + this.calcFz2());
      double poleFrequency = 0.5D * (this.calcFp1() + this.calcFp2());
      list.add(new Parameter(this, "zf", -51, Units.formatFrequency(zeroFrequency)));
      list.add(new Parameter(this, "pf", -51, Units.formatFrequency(poleFrequency)));
      // The centre is the geometric mean of zf and pf. Example: zeros near 2.12 kHz and poles near
      // 11.8 kHz give √(2.12k·11.8k) ≈ 5.0 kHz, the design frequency of the phase-boost path.
      double centerFrequency = Math.sqrt(zeroFrequency * poleFrequency);
      list.add(new Parameter(this, "cf", -51, TheApp.translateFormat("CtrCompSchFboost1", Units.formatFrequency(centerFrequency))));
      list.add(new Parameter(this, "pf0", -51, Units.formatFrequency(this.calcFp0())));
      // Magnitude and phase are taken at that centre frequency from the rounded parts, so they
      // show what the series values achieve rather than the targets.
      Complex[] responses = this.solve(new double[]{centerFrequency}, new Complex[1]);
      Complex response = responses[0];
      double magnitude = response.magnitude();
      list.add(new Parameter(this, "A", -51, TheApp.translateFormat("CtrCompSchA2", Units.formatGeneral(magnitude), Units.formatGeneral(Units.toDecibels(magnitude)))));
      double rawPhase;
      // The boost is measured from the +90 degree low-frequency baseline of solve: a raw phase of
      // 150 gives 60, while a raw phase of -120, which has wrapped past 180, gives 150.
      double phaseBoost = (rawPhase = response.phase()) > 0.0D ? rawPhase - 90.0D : rawPhase + 270.0D;
      list.add(new Parameter(this, "P", -51, TheApp.translateFormat("CtrCompSchPhase1", Units.formatAngle(phaseBoost))));
      return list;
   }

   /**
    * Lists the parts table with ideal and rounded values for each part.
    */
   @Override
   public final ArrayList getParameters() {
      ArrayList list = new ArrayList();
      list.add(new Parameter(this, "Rfb1", 1, this.rfb1Input, this.rfb1));
      // Rfb2 is listed only once it is positive, which happens when a voltage ratio sizes it or a
      // user sets it.
      if (this.rfb2 > 0.0D) {
         list.add(new Parameter(this, "Rfb2", 1, this.rfb2Input, this.rfb2));
      }

      list.add(new Parameter(this, "R1", 1, this.r1Input, this.r1));
      list.add(new Parameter(this, "R2", 1, this.r2Input, this.r2));
      list.add(new Parameter(this, "C1", 4, this.c1Input, this.c1));
      list.add(new Parameter(this, "C2", 4, this.c2Input, this.c2));
      list.add(new Parameter(this, "C3", 4, this.c3Input, this.c3));
      // U1 carries the minimum gain-bandwidth from calcMinGbw as an extra entry.
      list.add((new Parameter(this, "U1", 49, TheApp.translate("LblOA"))).addExtra(TheApp.translate("ICMinGBW"), Units.formatFrequency(this.calcMinGbw())));
      // Vref shows the formatted reference voltage when both voltages are positive, and the plain
      // text Vref otherwise.
      if (this.hasGainRange()) {
         list.add(new Parameter(this, "Vref", -51, Units.formatVoltage(this.refVoltage)));
         // Vout is recomputed from the rounded divider as Vref·(Rfb1/Rfb2 + 1); for example 2.5 V
         // with 50 k over 10 k gives 15 V, so series rounding shows up here.
         if (this.outputVoltage > this.refVoltage)
            list.add(new Parameter(this, "Vout", -51, Units.formatVoltage(this.refVoltage * (this.rfb1 / this.rfb2 + 1.0D))));
      } else {
         list.add(new Parameter(this, "Vref", -51, "Vref"));
      }

      return list;
   }

   /**
    * Returns a fixed sketch of the response: an axis arrow, two accent polylines for piecewise
    * curves, and thin grid verticals at x = 625, 650, 750 and 775 under the fz1, fz2, fp1 and fp2
    * markers.
    */
   @Override
   public final ArrayList getPlotShapes() {
      ArrayList list = new ArrayList();
      list.add((new ArrowPolyline(SchematicShape.CONTRAST_COLOR, new float[]{500.0F, 500.0F, 925.0F}, new float[]{275.0F, 100.0F, 100.0F})).setArrows(2, 2));
      list.add(new Polyline(SchematicShape.ACCENT, new float[]{525.0F, 625.0F, 650.0F, 750.0F, 775.0F, 875.0F}, new float[]{250.0F, 200.0F, 200.0F, 250.0F, 250.0F, 200.0F}));
      list.add(new Polyline(SchematicShape.ACCENT, new float[]{525.0F, 600.0F, 675.0F, 725.0F, 800.0F, 875.0F}, new float[]{125.0F, 125.0F, 187.0F, 187.0F, 125.0F, 125.0F}));
      list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1F, new float[]{625.0F, 825.0F}, new float[]{200.0F, 100.0F}));
      list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1F, new float[]{625.0F, 625.0F}, new float[]{100.0F, 200.0F}));
      list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1F, new float[]{650.0F, 650.0F}, new float[]{100.0F, 200.0F}));
      list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1F, new float[]{750.0F, 750.0F}, new float[]{100.0F, 250.0F}));
      list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1F, new float[]{775.0F, 775.0F}, new float[]{100.0F, 250.0F}));
      list.add(new Polyline(SchematicShape.GRID_COLOR, 0.1F, new float[]{675.0F, 725.0F}, new float[]{125.0F, 125.0F}));
      // Two arrows at x = 700 stand between the accent curves, below the A and P text placed at
      // the same x region.
      list.add((new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1F, new float[]{700.0F, 700.0F}, new float[]{100.0F, 225.0F})).setArrows(2, 2));
      list.add((new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1F, new float[]{700.0F, 700.0F}, new float[]{125.0F, 187.0F})).setArrows(2, 2));
      list.add(new CompositeElement(625.0F, 110.0F, "fz1", ">fz1", 2));
      list.add(new CompositeElement(650.0F, 135.0F, "fz2", ">fz2", 2));
      list.add(new CompositeElement(750.0F, 135.0F, "fp1", ">fp1", 2));
      list.add(new CompositeElement(775.0F, 110.0F, "fp2", ">fp2", 2));
      list.add(new CompositeElement(825.0F, 105.0F, "fp0", ">fp0", 2));
      // These text elements use the keys pf0, cf, zf, pf, A and P, the same names getValueLabels
      // gives its labels.
      list.add(new TextElement("pf0", 825.0F, 135.0F));
      list.add(new TextElement("cf", 625.0F, 260.0F, (byte)0));
      list.add(new TextElement("zf", 637.0F, 75.0F));
      list.add(new TextElement("pf", 768.0F, 75.0F));
      list.add(new TextElement("A", 725.0F, 50.0F));
      list.add(new TextElement("P", 725.0F, 25.0F));
      return list;
   }

   /**
    * Returns the fixed circuit drawing. Its components are tagged with the names used in
    * getParameters (U1, Rfb1, Rfb2, R1, R2, C1, C2, C3, Vout), so the drawing and the parts list
    * refer to the same entries.
    */
   @Override
   public final ArrayList getSchematicShapes() {
      ArrayList list = new ArrayList();
      list.add(new CompositeElement(275.0F, 175.0F, SchematicShape.OP_AMP, "U1", 40.0F, -10.0F, "OpAmp", 40.0F, -100.0F));
      list.add(new CompositeElement(50.0F, 250.0F, SchematicShape.RESISTOR_ALT, "Rfb1", 20.0F, -30.0F, 20.0F, -50.0F));
      list.add(new CompositeElement(50.0F, 150.0F, SchematicShape.RESISTOR_ALT, "Rfb2", 20.0F, -20.0F, 20.0F, -40.0F));
      list.add(new CompositeElement(350.0F, 225.0F, SchematicShape.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
      list.add(new CompositeElement(75.0F, 275.0F, SchematicShape.RESISTOR, "R2", 10.0F, 20.0F, 0.0F, -35.0F));
      list.add(new CompositeElement(275.0F, 225.0F, SchematicShape.CAPACITOR, "C1", 0.0F, 30.0F, -10.0F, -40.0F));
      list.add(new CompositeElement(325.0F, 275.0F, SchematicShape.CAPACITOR, "C2", -25.0F, 10.0F, 25.0F, 10.0F));
      list.add(new CompositeElement(175.0F, 275.0F, SchematicShape.CAPACITOR, "C3", -25.0F, 10.0F, 25.0F, 10.0F));
      list.add(new CompositeElement(50.0F, 275.0F, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vout"));
      list.add(new CompositeElement(50.0F, 75.0F, SchematicShape.EARTH));
      // Wires are fixed polylines, and the dots below mark their junctions at the same
      // coordinates.
      list.add(new Polyline(new float[]{150.0F, 225.0F}, new float[]{100.0F, 100.0F}));
      list.add(new Polyline(new float[]{50.0F, 225.0F}, new float[]{175.0F, 175.0F}));
      list.add(new Polyline(new float[]{225.0F, 250.0F}, new float[]{225.0F, 225.0F}));
      list.add(new Polyline(new float[]{225.0F, 225.0F, 300.0F}, new float[]{150.0F, 275.0F, 275.0F}));
      list.add(new Polyline(new float[]{375.0F, 425.0F, 425.0F, 475.0F}, new float[]{275.0F, 275.0F, 125.0F, 125.0F}));
      list.add(new Dot(50.0F, 175.0F));
      list.add(new Dot(50.0F, 275.0F));
      list.add(new Dot(225.0F, 175.0F));
      list.add(new Dot(225.0F, 225.0F));
      list.add(new Dot(225.0F, 275.0F));
      list.add(new Dot(425.0F, 225.0F));
      list.add(new Dot(425.0F, 125.0F));
      // Vref matches the name of the reference label in getParameters; Verr is drawn as fixed
      // text.
      list.add(new TextElement("Vref", 150.0F, 110.0F, (byte)0));
      list.add(new TextElement(435.0F, 135.0F, "Verr"));
      return list;
   }
}
