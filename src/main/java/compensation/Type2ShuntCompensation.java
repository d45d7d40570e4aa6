/*
 * Sizes and models a shunt Type II compensation network built around an optocoupler and a
 * TL431-labelled reference. calculate copies the user inputs into fields. computeParts then picks
 * the feedback divider and sizes Rd, Cp and Cz from it, and applyParameter or setParameter later
 * change single parts. Each part is held both as a value from the design equations and as a
 * series-rounded value. The pole and zero frequencies, solve and the labels all use the rounded
 * ones. With a phase boost the zero and pole are placed around the boost frequency; without one
 * the user gives them directly.
 */
package compensation;

import core.CircuitException;
import core.Complex;
import core.ESeries;
import core.Parameter;
import core.PropertyItem;
import core.RatioPoint;
import core.Units;
import core.ValueMap;
import drawing.ArrowPolyline;
import drawing.ChildSpec;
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
 * All methods read and rewrite the same fields, so calls are not independent. computeParts and
 * applyParameter use the voltages, CTR and frequencies that calculate stores, so calculate runs
 * first for them to see the current inputs.
 */
final class Type2ShuntCompensation extends Schematic {
   /**
    * Current transfer ratio of U1. setParameter("U1") overwrites it directly, and it scales both
    * fp0 and the gain in solve.
    */
   private double ctr;
   /**
    * Boost frequency in hertz, the centre of the boost and the point where the gain target
    * applies.
    */
   private double frqBst;
   /**
    * Phase boost in degrees; zero or less selects the mode where Z1 and P1 are given directly.
    */
   private double angBst;
   /**
    * Linear gain wanted at the boost frequency, converted from the GainDb input rather than read
    * from Gain.
    */
   private double gainBst;
   /**
    * User zero frequency, used only when the phase boost is off.
    */
   private double frqZn;
   private double frqPo;
   /**
    * Requested output and reference voltages; the divider is derived only when both are positive
    * and vOutReq exceeds vRefReq.
    */
   private double vOutReq;
   private double vRefReq;
   /**
    * Each Val/Adj pair holds a part's required value and its series-rounded (or directly set)
    * value; -1 means not yet computed. This pair is Cp.
    */
   private double cVal;
   private double cAdj;
   /**
    * Cz, which sets the zero together with Rfb1.
    */
   private double cozVal;
   private double cozAdj;
   /**
    * Rfb1, the upper divider resistor. It starts at 20000 so Cz can still be sized when no divider
    * is derived.
    */
   private double fbAdj;
   private double fbVal;
   /**
    * Rfb2; its -1 start keeps it out of getParameters until something sets it.
    */
   private double fbPwrVal;
   private double fbPwrAdj;
   /**
    * Rp, which computeParts never recalculates, so it stays at 10000 unless applyParameter or
    * setParameter changes it.
    */
   private double loadVal;
   private double loadAdj;
   /**
    * Rd, which sets the mid-band gain through CTR·Rp/Rd.
    */
   private double propVal;
   private double propAdj;

   Type2ShuntCompensation() {
      super(CompensationType.CompensationShuntTypeII);
      this.ctr = 0.3;
      this.frqBst = 0.0;
      this.angBst = 0.0;
      this.gainBst = 0.0;
      this.frqZn = 0.0;
      this.frqPo = 0.0;
      this.vOutReq = 0.0;
      this.vRefReq = 0.0;
      this.cVal = -1.0;
      this.cAdj = -1.0;
      this.cozVal = -1.0;
      this.cozAdj = -1.0;
      this.fbAdj = 20000.0;
      this.fbVal = 20000.0;
      this.fbPwrVal = -1.0;
      this.fbPwrAdj = -1.0;
      this.loadVal = 10000.0;
      this.loadAdj = 10000.0;
      this.propVal = -1.0;
      this.propAdj = -1.0;
      // Each input gets a label key, default text and a minimum and maximum. Z1 and P1 start as
      // the translated auto text rather than a number.
      ValueMap values = this.getState();
      values.put("Vo", new PropertyItem("CtrInVout", "15", 0.1, 2000.0));
      values.put("Vr", new PropertyItem("CtrInVref", "2.5", 0.001, 2000.0));
      values.put("C", new PropertyItem("CtrInCTR", Units.formatGeneral(0.3), 0.01, 100.0));
      values.put("F", new PropertyItem("CtrInFreqBoost", "1000", 1.0, 1.0E6));
      values.put("GainDb", new PropertyItem("CtrInGainBoostDb", "20", -60.0, 120.0));
      values.put("Gain", new PropertyItem("CtrInGainBoost", "10", 0.001, 1.0E6));
      values.put("P", new PropertyItem("CtrInPhaseBoost", "50", 1.0, 89.0));
      values.put("Z1", new PropertyItem("CtrInFreqZero1", TheApp.translate("WzdInAuto"), 0.1, 1.0E6));
      values.put("P1", new PropertyItem("CtrInFreqPole1", TheApp.translate("WzdInAuto"), 1.0, 5.0E6));
   }

   // Returns the dependent inputs to refresh after one input changed.
   @Override
   public final Map getExtraData(Object key, Object value) {
      Map result;
      // Gain and GainDb mirror each other. A non-positive or unparseable gain blanks GainDb
      // because its decibel value is undefined.
      if (key.equals("Gain")) {
         result = new HashMap(1);

         try {
            double gain = Units.parseValue(value.toString());
            if (gain > 0.0) {
               result.put("GainDb", Units.formatGeneral(Units.toDecibels(gain)));
               return result;
            }
         } catch (NumberFormatException ignored) {
         }

         result.put("GainDb", "");
         return result;
      } else if (key.equals("GainDb")) {
         // An unparseable decibel entry blanks Gain instead of leaving a stale number.
         result = new HashMap(1);

         try {
            result.put("Gain", Units.formatGeneral(Units.fromDecibels(Units.parseValue(value.toString()))));
            return result;
         } catch (NumberFormatException ignored) {
            result.put("Gain", "");
            return result;
         }
      } else if (key.equals("P")) {
         // Entering a phase boost resets both explicit frequencies to auto, and entering either
         // frequency resets the boost, so only one mode's inputs stay filled in.
         result = new HashMap(2);
         result.put("Z1", TheApp.translate("WzdInAuto"));
         result.put("P1", TheApp.translate("WzdInAuto"));
         return result;
      } else if (!key.equals("Z1") && !key.equals("P1")) {
         // Null tells the caller that no other input depends on this key.
         return null;
      } else {
         result = new HashMap(1);
         result.put("P", TheApp.translate("WzdInAuto"));
         return result;
      }
   }

   // Without a phase boost the zero and pole frequencies are given directly.
   private boolean isPhaseBoostOff() {
      if (this.angBst <= 0.0) {
         return true;
      } else {
         return false;
      }
   }

   private boolean isFeedbackValid() {
      // Both voltages must be positive before their ratio is used. Callers also test vOutReq >
      // vRefReq, because Rfb1/Rfb2 = Vout/Vref − 1 must be positive.
      if (this.vRefReq > 0.0 && this.vOutReq > 0.0) {
         return true;
      } else {
         return false;
      }
   }

   private double computeFp0() {
      // Integrator crossover: at low frequency |H| ≈ CTR·Rp/(ω·Cz·Rfb1·Rd), which falls to 1 at
      // this frequency.
      return this.ctr * this.loadAdj / (6.283185307179586 * this.cozAdj * this.fbAdj * this.propAdj);
   }

   private double computeFp1() {
      // Pole formed by Rp with Cp, using rounded values.
      return 1.0 / (6.283185307179586 * this.loadAdj * this.cAdj);
   }

   private double computeFz1() {
      // Zero formed by Cz with Rfb1, using rounded values.
      return 1.0 / (6.283185307179586 * this.cozAdj * this.fbAdj);
   }

   @Override
   public final String[] getPoleNames() {
      return new String[]{"Fp0", "Fp1"};
   }

   @Override
   public final double[] getPoleFrequencies() {
      return new double[]{this.computeFp0(), this.computeFp1()};
   }

   @Override
   public final String[] getZeroNames() {
      return new String[]{"Fz1"};
   }

   @Override
   public final double[] getZeroFrequencies() {
      return new double[]{this.computeFz1()};
   }

   @Override
   public final Complex[] solve(double[] frequencies, Complex[] results) {
      // Evaluates H(jω) = −g·(1 + jωτz) / (jωτz·(1 + jωτp)), with g = CTR·Rp/Rd, τz = Cz·Rfb1 for
      // both the zero and the integrator, and τp = Rp·Cp. The sign gives the inversion, and
      // results is filled in place, so it must be at least as long as frequencies.
      double gain = -(this.ctr * this.loadAdj / this.propAdj);
      double zeroTau = this.cozAdj * this.fbAdj;
      double integratorTau = this.fbAdj * this.cozAdj;
      double poleTau = this.loadAdj * this.cAdj;
      int count = frequencies.length;

      for(int index = 0; index < count; ++index) {
         // The angular frequency is 2π times the frequency in hertz.
         double omega = 6.283185307179586 * frequencies[index];
         results[index] = Complex.divide(new Complex(gain, gain * omega * zeroTau), Complex.multiply(new Complex(0.0, omega * integratorTau), new Complex(1.0, omega * poleTau)));
      }

      return results;
   }

   @Override
   public final Parameter getParameter(String name, boolean includeCoupler) {
      Parameter result;
      double frequency;
      byte index = -1;
      // The cases match the hash of the name and equals confirms it, so only the exact names
      // listed map to an index; any other name keeps -1 and yields null.
      switch(name.hashCode()) {
         case 2189:
            if (name.equals("Cp")) {
               index = 8;
            }
            break;
         case 2199:
            if (name.equals("Cz")) {
               index = 9;
            }
            break;
         case 2642:
            if (name.equals("Rd")) {
               index = 6;
            }
            break;
         case 2654:
            if (name.equals("Rp")) {
               index = 7;
            }
            break;
         case 2684:
            if (name.equals("U1")) {
               index = 10;
            }
            break;
         case 101542:
            if (name.equals("fp0")) {
               index = 2;
            }
            break;
         case 101543:
            if (name.equals("fp1")) {
               index = 3;
            }
            break;
         case 101853:
            if (name.equals("fz1")) {
               index = 1;
            }
            break;
         case 2543971:
            if (name.equals("Rfb1")) {
               index = 4;
            }
            break;
         case 2543972:
            if (name.equals("Rfb2")) {
               index = 5;
            }
      }

      switch(index) {
         case 1:
            // Frequency entries carry the value computed from the rounded parts as both their
            // required and their actual value.
            frequency = this.computeFz1();
            result = new Parameter(this, name, -20, frequency, frequency);
            break;
         case 2:
            frequency = this.computeFp0();
            result = new Parameter(this, name, -20, frequency, frequency);
            break;
         case 3:
            frequency = this.computeFp1();
            result = new Parameter(this, name, -20, frequency, frequency);
            break;
         case 4:
            // Part entries report the required value next to the rounded one, so the gap caused by
            // rounding stays visible.
            result = new Parameter(this, name, 1, this.fbVal, this.fbAdj);
            break;
         case 5:
            result = new Parameter(this, name, 1, this.fbPwrVal, this.fbPwrAdj);
            break;
         case 6:
            result = new Parameter(this, name, 1, this.propVal, this.propAdj);
            break;
         case 7:
            result = new Parameter(this, name, 1, this.loadVal, this.loadAdj);
            break;
         case 8:
            result = new Parameter(this, name, 4, this.cVal, this.cAdj);
            break;
         case 9:
            result = new Parameter(this, name, 4, this.cozVal, this.cozAdj);
            break;
         case 10:
            // The coupler is reported only on request, with its CTR as both values.
            if (includeCoupler) {
               result = new Parameter(this, name, -37, this.ctr, this.ctr);
            } else {
               result = null;
            }
            break;
         default:
            result = null;
      }

      return result;
   }

   @Override
   public final void calculate(ValueMap values) throws CircuitException {
      this.vOutReq = values.getRangedDouble("Vo");
      this.vRefReq = values.getRangedDouble("Vr");
      this.ctr = values.getDouble("C");
      this.frqBst = values.getDouble("F");
      // The gain comes from GainDb, so Gain matters only through the GainDb value that
      // getExtraData keeps in step with it.
      this.gainBst = Units.fromDecibels(values.getDouble("GainDb"));
      this.angBst = values.getRangedDouble("P");
      this.frqZn = values.getRangedDouble("Z1");
      this.frqPo = values.getRangedDouble("P1");
      // Without a boost, both explicit frequencies must be positive, since computeParts divides by
      // them and takes their squares.
      if (this.angBst <= 0.0 && (this.frqZn <= 0.0 || this.frqPo <= 0.0)) {
         throw new CircuitException(TheApp.translate("CtrExNoPhaseNoFr"));
      } else if (this.isPhaseBoostOff() && this.frqZn >= this.frqPo) {
         throw new CircuitException(TheApp.translateFormat("SchExMustLessThan3", TheApp.translate("CtrCompFz1"), TheApp.translate("CtrCompFp1"), Units.formatFrequency(this.frqPo)));
      }
   }

   @Override
   public final void updateValues(double[] resistorSeries, double[] capacitorSeries) {
      // Rounds every required value into the given series and overwrites each rounded field. The
      // required values themselves stay unchanged.
      this.fbAdj = ESeries.roundToSeries(this.fbVal, resistorSeries);
      this.fbPwrAdj = ESeries.roundToSeries(this.fbPwrVal, resistorSeries);
      this.loadAdj = ESeries.roundToSeries(this.loadVal, resistorSeries);
      this.propAdj = ESeries.roundToSeries(this.propVal, resistorSeries);
      this.cAdj = ESeries.roundToSeries(this.cVal, capacitorSeries);
      this.cozAdj = ESeries.roundToSeries(this.cozVal, capacitorSeries);
   }

   private void deriveFromFrequencies(double fp0, double fp1, double fz1) {
      // Keeps Rfb1 and Rp and inverts the three frequency formulas: Cz = 1/(2π·fz1·Rfb1), Cp =
      // 1/(2π·fp1·Rp) and Rd = fz1·CTR·Rp/fp0. For example, fz1 = 364 Hz with Rfb1 = 20 kΩ gives
      // Cz ≈ 21.9 nF. The results are stored unrounded in both fields, so callers round afterwards
      // if they need series values.
      double factor = fz1 * 2.0 * Math.PI;
      factor = 1.0 / (factor * this.fbAdj);
      this.cozAdj = this.cozVal = factor;
      factor = fp1 * 2.0 * Math.PI;
      factor = 1.0 / (factor * this.loadAdj);
      this.cAdj = this.cVal = factor;
      factor = fz1 * this.ctr;
      factor *= this.loadAdj;
      this.propAdj = this.propVal = factor / fp0;
   }

   // Picks the feedback divider first, then sizes the compensation network.
   @Override
   public final void computeParts(double[] resistorSeries, double[] capacitorSeries) {
      // Sizes the divider from Rfb1/Rfb2 = Vout/Vref − 1. For example, 15 V and 2.5 V give 5, so
      // without a series Rfb2 = 10 kΩ and Rfb1 = 50 kΩ. When vOutReq ≤ vRefReq this step is
      // skipped and the previous Rfb1 stays.
      if (this.isFeedbackValid() && this.vOutReq > this.vRefReq) {
         if (resistorSeries == null) {
            this.fbPwrVal = 10000.0;
            this.fbPwrAdj = 10000.0;
            this.fbAdj = this.fbVal = 10000.0 * (this.vOutReq / this.vRefReq - 1.0);
         } else {
            // findClosestValues gets the target ratio, 10000 and the series. Its first point
            // supplies Rfb2 (base), the required Rfb1 and the rounded Rfb1 (actual).
            ArrayList candidates = this.findClosestValues(this.vOutReq / this.vRefReq - 1.0, 10000.0, resistorSeries);
            RatioPoint best = (RatioPoint)candidates.get(0);
            this.fbPwrAdj = this.fbPwrVal = best.base;
            this.fbVal = best.required;
            this.fbAdj = best.actual;
         }
      }

      // This step runs after the divider because Cz is sized from the rounded Rfb1.
      if (this.isPhaseBoostOff()) {
         // Chooses fp0 so that |H| at the boost frequency equals gainBst. The magnitude is |H(f)|
         // = (fp0/f)·(√(fz²+f²)/fz)·(fp/√(fp²+f²)), and this line solves it for fp0 at f = frqBst.
         double fp0 = this.frqBst * Math.sqrt(this.frqPo * this.frqPo + this.frqBst * this.frqBst) * this.frqZn * this.gainBst / (this.frqPo * Math.sqrt(this.frqZn * this.frqZn + this.frqBst * this.frqBst));
         this.deriveFromFrequencies(fp0, this.frqPo, this.frqZn);
         this.cozAdj = ESeries.roundToSeries(this.cozVal, capacitorSeries);
         this.cAdj = ESeries.roundToSeries(this.cVal, capacitorSeries);
         this.propAdj = ESeries.roundToSeries(this.propVal, resistorSeries);
      } else {
         // The boost is split around frqBst with θ = 45° + boost/2; for example, 50° gives θ = 70°
         // and tan θ ≈ 2.747.
         double omega = 6.283185307179586 * this.frqBst;
         double angle = Math.toRadians(45.0 + this.angBst * 0.5);
         double tan = Math.tan(angle);
         // Places the zero at frqBst/tan θ (≈364 Hz for 1 kHz) and the pole at frqBst·tan θ (≈2747
         // Hz), so the lift at frqBst is θ − (90° − θ) = boost. With Rfb1 = 20 kΩ this gives Cz ≈
         // 21.9 nF, and with Rp = 10 kΩ it gives Cp ≈ 5.8 nF.
         this.cozVal = tan / (omega * this.fbAdj);
         this.cVal = 1.0 / (omega * tan * this.loadAdj);
         // At frqBst the zero and pole terms leave |H| = CTR·Rp/Rd, so Rd = CTR·Rp/G; for example,
         // 0.3·10000/10 = 300 Ω.
         this.propVal = this.ctr * this.loadAdj / this.gainBst;
         this.propAdj = ESeries.roundToSeries(this.propVal, resistorSeries);
         this.cAdj = ESeries.roundToSeries(this.cVal, capacitorSeries);
         this.cozAdj = ESeries.roundToSeries(this.cozVal, capacitorSeries);
      }
   }

   // Sets one component and recomputes the components that depend on it.
   @Override
   public final void applyParameter(String name, double value, double[] resistorSeries, double[] capacitorSeries) throws CircuitException {
      // A non-positive value is rejected before either mode touches any field.
      if (value <= 0.0) {
         throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name, Units.formatGeneral(value)));
      } else {
         double denominator;
         byte index;
         if (this.isPhaseBoostOff()) {
            // This is the same gain-matching fp0 as in computeParts. It stays fixed while one part
            // changes, so the other parts move to keep it.
            double fp0 = this.frqBst * Math.sqrt(this.frqPo * this.frqPo + this.frqBst * this.frqBst) * this.frqZn * this.gainBst / (this.frqPo * Math.sqrt(this.frqZn * this.frqZn + this.frqBst * this.frqBst));
            index = -1;
            // Uses the same name match as getParameter but its own index order, which the second
            // switch relies on.
            switch(name.hashCode()) {
               case 2189:
                  if (name.equals("Cp")) {
                     index = 3;
                  }
                  break;
               case 2199:
                  if (name.equals("Cz")) {
                     index = 4;
                  }
                  break;
               case 2642:
                  if (name.equals("Rd")) {
                     index = 2;
                  }
                  break;
               case 2654:
                  if (name.equals("Rp")) {
                     index = 1;
                  }
                  break;
               case 2543971:
                  if (name.equals("Rfb1")) {
                     index = 0;
                  }
                  break;
               case 2543972:
                  if (name.equals("Rfb2")) {
                     index = 5;
                  }
            }

            switch(index) {
               case 0:
                  // A new Rfb1 resizes Cz to hold fz1. If the divider is valid it also rederives
                  // Rfb2 = Rfb1/(ratio − 1); for example, 40 kΩ with ratio 5 gives 8 kΩ before
                  // rounding.
                  this.fbVal = value;
                  this.fbAdj = value;
                  denominator = 6.283185307179586 * this.frqZn;
                  denominator *= this.fbAdj;
                  this.cozVal = 1.0 / denominator;
                  this.cozAdj = ESeries.roundToSeries(this.cozVal, capacitorSeries);
                  if (this.isFeedbackValid() && this.vOutReq > this.vRefReq) {
                     this.fbPwrVal = this.fbAdj / (this.vOutReq / this.vRefReq - 1.0);
                     this.fbPwrAdj = ESeries.roundToSeries(this.fbPwrVal, resistorSeries);
                  }
                  break;
               case 1:
                  // A new Rp resizes Cp to hold fp1 and Rd to hold fp0.
                  this.loadVal = value;
                  this.loadAdj = value;
                  denominator = 6.283185307179586 * this.frqPo;
                  denominator *= this.loadAdj;
                  this.cVal = 1.0 / denominator;
                  this.cAdj = ESeries.roundToSeries(this.cVal, capacitorSeries);
                  this.propVal = this.frqZn * this.ctr * this.loadAdj / fp0;
                  this.propAdj = ESeries.roundToSeries(this.propVal, resistorSeries);
                  break;
               case 2:
                  // A new Rd first solves Rp from fp0, then sizes Cp from the rounded Rp so that
                  // fp1 uses the part actually chosen.
                  this.propVal = value;
                  this.propAdj = value;
                  denominator = this.propAdj * fp0;
                  this.loadVal = denominator / (this.frqZn * this.ctr);
                  this.loadAdj = ESeries.roundToSeries(this.loadVal, resistorSeries);
                  denominator = 6.283185307179586 * this.frqPo;
                  denominator *= this.loadAdj;
                  this.cVal = 1.0 / denominator;
                  this.cAdj = ESeries.roundToSeries(this.cVal, capacitorSeries);
                  break;
               case 3:
                  // A new Cp solves Rp from fp1, then Rd from the rounded Rp.
                  this.cVal = value;
                  this.cAdj = value;
                  denominator = 6.283185307179586 * this.frqPo;
                  denominator *= this.cAdj;
                  this.loadVal = 1.0 / denominator;
                  this.loadAdj = ESeries.roundToSeries(this.loadVal, resistorSeries);
                  this.propVal = this.frqZn * this.ctr * this.loadAdj / fp0;
                  this.propAdj = ESeries.roundToSeries(this.propVal, resistorSeries);
                  break;
               case 4:
                  // A new Cz solves Rfb1 from fz1, then Rfb2 from the divider ratio.
                  this.cozVal = value;
                  this.cozAdj = value;
                  denominator = 6.283185307179586 * this.frqZn;
                  denominator *= this.cozAdj;
                  this.fbVal = 1.0 / denominator;
                  this.fbAdj = ESeries.roundToSeries(this.fbVal, resistorSeries);
                  if (this.isFeedbackValid() && this.vOutReq > this.vRefReq) {
                     this.fbPwrVal = this.fbAdj / (this.vOutReq / this.vRefReq - 1.0);
                     this.fbPwrAdj = ESeries.roundToSeries(this.fbPwrVal, resistorSeries);
                  }
                  break;
               case 5:
                  // A new Rfb2 changes Rfb1 and Cz only when the divider is valid; otherwise only
                  // Rfb2 itself changes.
                  this.fbPwrVal = value;
                  this.fbPwrAdj = value;
                  if (this.isFeedbackValid() && this.vOutReq > this.vRefReq) {
                     this.fbVal = (this.vOutReq / this.vRefReq - 1.0) * this.fbPwrAdj;
                     this.fbAdj = ESeries.roundToSeries(this.fbVal, resistorSeries);
                     denominator = 6.283185307179586 * this.frqZn;
                     denominator *= this.fbAdj;
                     this.cozVal = 1.0 / denominator;
                     this.cozAdj = ESeries.roundToSeries(this.cozVal, capacitorSeries);
                  }
                  break;
               default:
                  // An unknown name leaves every field untouched.
                  return;
            }
         } else {
            // Boost mode reuses the tan θ relations from computeParts, so each edit keeps the
            // boost and the gain at frqBst.
            double omega = 6.283185307179586 * this.frqBst;
            double angle = Math.toRadians(45.0 + this.angBst * 0.5);
            double tan = Math.tan(angle);
            index = -1;
            switch(name.hashCode()) {
               case 2189:
                  if (name.equals("Cp")) {
                     index = 3;
                  }
                  break;
               case 2199:
                  if (name.equals("Cz")) {
                     index = 4;
                  }
                  break;
               case 2642:
                  if (name.equals("Rd")) {
                     index = 2;
                  }
                  break;
               case 2654:
                  if (name.equals("Rp")) {
                     index = 1;
                  }
                  break;
               case 2543971:
                  if (name.equals("Rfb1")) {
                     index = 0;
                  }
                  break;
               case 2543972:
                  if (name.equals("Rfb2")) {
                     index = 5;
                  }
            }

            switch(index) {
               case 0:
                  this.fbVal = value;
                  this.fbAdj = value;
                  this.cozVal = tan / (omega * this.fbAdj);
                  this.cozAdj = ESeries.roundToSeries(this.cozVal, capacitorSeries);
                  if (this.isFeedbackValid() && this.vOutReq > this.vRefReq) {
                     this.fbPwrVal = this.fbAdj / (this.vOutReq / this.vRefReq - 1.0);
                     this.fbPwrAdj = ESeries.roundToSeries(this.fbPwrVal, resistorSeries);
                  }
                  break;
               case 1:
                  // A new Rp moves Cp to keep the pole at frqBst·tan θ and moves Rd to keep the
                  // gain G.
                  this.loadVal = value;
                  this.loadAdj = value;
                  this.cVal = 1.0 / (omega * tan * this.loadAdj);
                  this.propVal = this.ctr * this.loadAdj / this.gainBst;
                  this.propAdj = ESeries.roundToSeries(this.propVal, resistorSeries);
                  this.cAdj = ESeries.roundToSeries(this.cVal, capacitorSeries);
                  break;
               case 2:
                  // A new Rd sets Rp = Rd·G/CTR, then sizes Cp from the rounded Rp.
                  this.propVal = value;
                  this.propAdj = value;
                  denominator = this.propAdj * this.gainBst;
                  this.loadVal = denominator / this.ctr;
                  this.loadAdj = ESeries.roundToSeries(this.loadVal, resistorSeries);
                  this.cVal = 1.0 / (omega * tan * this.loadAdj);
                  this.cAdj = ESeries.roundToSeries(this.cVal, capacitorSeries);
                  break;
               case 3:
                  // A new Cp solves Rp from the pole position, then Rd from the rounded Rp.
                  this.cVal = value;
                  this.cAdj = value;
                  this.loadVal = 1.0 / (omega * tan * this.cAdj);
                  this.loadAdj = ESeries.roundToSeries(this.loadVal, resistorSeries);
                  this.propVal = this.ctr * this.loadAdj / this.gainBst;
                  this.propAdj = ESeries.roundToSeries(this.propVal, resistorSeries);
                  break;
               case 4:
                  this.cozVal = value;
                  this.cozAdj = value;
                  // Here cozVal equals the value just set, so Rfb1 follows the chosen Cz.
                  this.fbVal = tan / (omega * this.cozVal);
                  this.fbAdj = ESeries.roundToSeries(this.fbVal, resistorSeries);
                  if (this.isFeedbackValid() && this.vOutReq > this.vRefReq) {
                     this.fbPwrVal = this.fbAdj / (this.vOutReq / this.vRefReq - 1.0);
                     this.fbPwrAdj = ESeries.roundToSeries(this.fbPwrVal, resistorSeries);
                  }
                  break;
               case 5:
                  this.fbPwrVal = value;
                  this.fbPwrAdj = value;
                  if (this.isFeedbackValid() && this.vOutReq > this.vRefReq) {
                     // In boost mode an unknown name also falls through with no change.
                     this.fbVal = (this.vOutReq / this.vRefReq - 1.0) * this.fbPwrAdj;
                     this.fbAdj = ESeries.roundToSeries(this.fbVal, resistorSeries);
                     this.cozVal = tan / (omega * this.fbAdj);
                     this.cozAdj = ESeries.roundToSeries(this.cozVal, capacitorSeries);
                  }
            }
         }
      }
   }

   @Override
   public final void setParameter(String name, double value) throws CircuitException {
      // Unlike applyParameter, this stores the value unrounded in both fields and leaves the other
      // parts alone, except for the three frequency names.
      if (value <= 0.0) {
         throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name, Units.formatGeneral(value)));
      } else {
         byte index = -1;
         switch(name.hashCode()) {
            case 2189:
               if (name.equals("Cp")) {
                  index = 2;
               }
               break;
            case 2199:
               if (name.equals("Cz")) {
                  index = 3;
               }
               break;
            case 2642:
               if (name.equals("Rd")) {
                  index = 0;
               }
               break;
            case 2654:
               if (name.equals("Rp")) {
                  index = 1;
               }
               break;
            case 2684:
               if (name.equals("U1")) {
                  index = 4;
               }
               break;
            case 101542:
               if (name.equals("fp0")) {
                  index = 7;
               }
               break;
            case 101543:
               if (name.equals("fp1")) {
                  index = 6;
               }
               break;
            case 101853:
               if (name.equals("fz1")) {
                  index = 5;
               }
               break;
            case 2543971:
               if (name.equals("Rfb1")) {
                  index = 8;
               }
               break;
            case 2543972:
               if (name.equals("Rfb2")) {
                  index = 9;
               }
         }

         switch(index) {
            case 0:
               this.propVal = value;
               this.propAdj = value;
               break;
            case 1:
               this.loadVal = value;
               this.loadAdj = value;
               break;
            case 2:
               this.cVal = value;
               this.cAdj = value;
               break;
            case 3:
               this.cozVal = value;
               this.cozAdj = value;
               break;
            case 4:
               // Changing U1 only replaces CTR, which moves fp0 and the gain without resizing any
               // part.
               this.ctr = value;
               break;
            case 5:
               // The other two frequencies are computed from the current parts before
               // deriveFromFrequencies changes them. Cz, Cp and Rd are then resized while Rfb1 and
               // Rp stay, so setting fz1 also changes Rd.
               this.deriveFromFrequencies(this.computeFp0(), this.computeFp1(), value);
               break;
            case 6:
               this.deriveFromFrequencies(this.computeFp0(), value, this.computeFz1());
               break;
            case 7:
               this.deriveFromFrequencies(value, this.computeFp1(), this.computeFz1());
               break;
            case 8:
               this.fbVal = value;
               this.fbAdj = value;
               break;
            case 9:
               this.fbPwrVal = value;
               this.fbPwrAdj = value;
         }

      }
   }

   @Override
   public final ArrayList getValueLabels() {
      // The label keys match the TextElement ids drawn by getPlotShapes.
      ArrayList labels = new ArrayList();
      double zeroFrequency = this.computeFz1();
      double poleFrequency = this.computeFp1();
      labels.add(new Parameter(this, "zf1", -51, Units.formatFrequency(zeroFrequency)));
      labels.add(new Parameter(this, "pf1", -51, Units.formatFrequency(poleFrequency)));
      // The centre is the geometric mean of zero and pole; in the boost example √(364·2747) ≈ 1000
      // Hz, the boost frequency.
      double centerFrequency = Math.sqrt(zeroFrequency * poleFrequency);
      labels.add(new Parameter(this, "cf", -51, TheApp.translateFormat("CtrCompSchFboost1", Units.formatFrequency(centerFrequency))));
      labels.add(new Parameter(this, "pf0", -51, Units.formatFrequency(this.computeFp0())));
      // Gain and phase at the centre come from solve, so they reflect the rounded parts rather
      // than the requested ones.
      Complex[] response = this.solve(new double[]{centerFrequency}, new Complex[1]);
      double gain = response[0].magnitude();
      labels.add(new Parameter(this, "A", -51, TheApp.translateFormat("CtrCompSchA2", Units.formatGeneral(gain), Units.formatGeneral(Units.toDecibels(gain)))));
      // The displayed angle is 90 degrees below the phase that solve returns.
      double phase = response[0].phase() - 90.0;
      labels.add(new Parameter(this, "P", -51, TheApp.translateFormat("CtrCompSchPhase1", Units.formatAngle(phase))));
      return labels;
   }

   @Override
   public final ArrayList getParameters() {
      ArrayList inputs = new ArrayList();
      inputs.add(new Parameter(this, "Rfb1", 1, this.fbVal, this.fbAdj));
      // Rfb2 is listed only once it holds a positive value, which keeps its -1 start hidden.
      if (this.fbPwrAdj > 0.0) {
         inputs.add(new Parameter(this, "Rfb2", 1, this.fbPwrVal, this.fbPwrAdj));
      }

      inputs.add(new Parameter(this, "Rd", 1, this.propVal, this.propAdj));
      inputs.add(new Parameter(this, "Rp", 1, this.loadVal, this.loadAdj));
      inputs.add(new Parameter(this, "Cp", 4, this.cVal, this.cAdj));
      inputs.add(new Parameter(this, "Cz", 4, this.cozVal, this.cozAdj));
      inputs.add((new Parameter(this, "U1", 49, TheApp.translate("LblOpto"))).addExtra(TheApp.translate("ICCTR"), Units.formatGeneral(this.ctr)));
      inputs.add(new Parameter(this, "U2", 49, "TL431"));
      if (this.isFeedbackValid()) {
         inputs.add(new Parameter(this, "Vref", -51, Units.formatVoltage(this.vRefReq)));
         // The output voltage is recomputed from the rounded divider; for example, 2.5·(50k/10k +
         // 1) = 15 V.
         double outputVoltage = this.vRefReq * (this.fbAdj / this.fbPwrAdj + 1.0);
         if (this.vOutReq > this.vRefReq) {
            inputs.add(new Parameter(this, "Vout", -51, Units.formatVoltage(outputVoltage)));
         }
      } else {
         // Without valid voltages the plain text Vref is shown instead of a value.
         inputs.add(new Parameter(this, "Vref", -51, "Vref"));
      }

      return inputs;
   }

   @Override
   public final ArrayList getPlotShapes() {
      // Draws a fixed Bode sketch: an axis arrow, a magnitude line that falls, flattens between x
      // = 575 and 725, then falls again, and a phase line that rises between those positions.
      ArrayList shapes = new ArrayList();
      shapes.add((new ArrowPolyline(SchematicShape.CONTRAST_COLOR, new float[]{475.0F, 475.0F, 875.0F}, new float[]{275.0F, 100.0F, 100.0F})).setArrows(2, 2));
      shapes.add(new Polyline(SchematicShape.ACCENT, new float[]{475.0F, 575.0F, 725.0F, 825.0F}, new float[]{250.0F, 200.0F, 200.0F, 150.0F}));
      shapes.add(new Polyline(SchematicShape.ACCENT, new float[]{475.0F, 550.0F, 600.0F, 700.0F, 750.0F, 825.0F}, new float[]{125.0F, 125.0F, 175.0F, 175.0F, 125.0F, 125.0F}));
      shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1F, new float[]{575.0F, 775.0F}, new float[]{200.0F, 100.0F}));
      shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1F, new float[]{575.0F, 575.0F}, new float[]{100.0F, 200.0F}));
      shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1F, new float[]{725.0F, 725.0F}, new float[]{100.0F, 200.0F}));
      shapes.add(new Polyline(SchematicShape.GRID_COLOR, 0.1F, new float[]{625.0F, 675.0F}, new float[]{125.0F, 125.0F}));
      shapes.add((new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1F, new float[]{650.0F, 650.0F}, new float[]{100.0F, 200.0F})).setArrows(2, 2));
      shapes.add((new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1F, new float[]{650.0F, 650.0F}, new float[]{125.0F, 175.0F})).setArrows(2, 2));
      // The marker ids match the fz1, fp1 and fp0 names that getParameter and setParameter accept.
      shapes.add(new CompositeElement(575.0F, 105.0F, "fz1", ">fz1", 2));
      shapes.add(new CompositeElement(725.0F, 105.0F, "fp1", ">fp1", 2));
      shapes.add(new CompositeElement(775.0F, 105.0F, "fp0", ">fp0", 2));
      // These texts are placed by the same keys that getValueLabels fills.
      shapes.add(new TextElement("pf0", 775.0F, 135.0F));
      shapes.add(new TextElement("cf", 575.0F, 210.0F, (byte)0));
      shapes.add(new TextElement("zf1", 575.0F, 75.0F));
      shapes.add(new TextElement("pf1", 725.0F, 75.0F));
      shapes.add(new TextElement("A", 675.0F, 50.0F));
      shapes.add(new TextElement("P", 675.0F, 25.0F));
      return shapes;
   }

   @Override
   public final ArrayList getSchematicShapes() {
      // Places every part at fixed coordinates. Part ids match the names in getParameters, except
      // for the resistor drawn with an empty id, which has no parameter entry.
      ArrayList elements = new ArrayList();
      elements.add(new CompositeElement(225.0F, 125.0F, SchematicShape.OPTOCOUPLER, "U1", 40.0F, 35.0F, 100.0F, -165.0F, new ChildSpec[]{new ChildSpec(TheApp.translate("ICCTR"), 40.0F, -65.0F, 2)}));
      elements.add(new CompositeElement(225.0F, -25.0F, SchematicShape.DIODE_MODULE, "U2", 30.0F, 0.0F, "TL431", 30.0F, -20.0F));
      elements.add(new CompositeElement(25.0F, 250.0F, SchematicShape.RESISTOR_ALT, "Rfb1", 20.0F, -20.0F, 20.0F, -40.0F));
      elements.add(new CompositeElement(25.0F, 0.0F, SchematicShape.RESISTOR_ALT, "Rfb2", 20.0F, -50.0F, 20.0F, -70.0F));
      elements.add(new CompositeElement(125.0F, 125.0F, SchematicShape.RESISTOR_ALT, "", 20.0F, -20.0F, 20.0F, -40.0F));
      elements.add(new CompositeElement(225.0F, 250.0F, SchematicShape.RESISTOR_ALT, "Rd", 20.0F, -20.0F, 20.0F, -40.0F));
      elements.add(new CompositeElement(325.0F, 250.0F, SchematicShape.RESISTOR_ALT, "Rp", 20.0F, -20.0F, 20.0F, -40.0F));
      elements.add(new CompositeElement(125.0F, 25.0F, SchematicShape.CAPACITOR_ALT, "Cz", 5.0F, -40.0F, -20.0F, -75.0F));
      elements.add(new CompositeElement(375.0F, 75.0F, SchematicShape.CAPACITOR_ALT, "Cp", 5.0F, 0.0F, 5.0F, -40.0F));
      elements.add(new CompositeElement(25.0F, 275.0F, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vout", 10.0F, 5.0F));
      elements.add(new CompositeElement(325.0F, 275.0F, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vcc", 0.0F, 0.0F));
      elements.add(new CompositeElement(25.0F, -75.0F, SchematicShape.EARTH));
      elements.add(new CompositeElement(225.0F, -75.0F, SchematicShape.EARTH));
      elements.add(new CompositeElement(325.0F, 25.0F, SchematicShape.GROUND));
      elements.add(new CompositeElement(375.0F, 25.0F, SchematicShape.GROUND));
      // The polylines are the wires between parts, and the dots mark their junctions.
      elements.add(new Polyline(new float[]{25.0F, 25.0F, 75.0F, 75.0F, 175.0F}, new float[]{175.0F, 25.0F, 25.0F, -25.0F, -25.0F}));
      elements.add(new Polyline(new float[]{125.0F, 175.0F, 175.0F, 225.0F}, new float[]{50.0F, 50.0F, 25.0F, 25.0F}));
      elements.add(new Polyline(new float[]{25.0F, 225.0F}, new float[]{275.0F, 275.0F}));
      elements.add(new Polyline(new float[]{125.0F, 125.0F}, new float[]{150.0F, 275.0F}));
      elements.add(new Polyline(new float[]{325.0F, 450.0F}, new float[]{175.0F, 175.0F}));
      elements.add(new Polyline(new float[]{375.0F, 375.0F}, new float[]{100.0F, 175.0F}));
      elements.add(new Dot(25.0F, 25.0F));
      elements.add(new Dot(25.0F, 275.0F));
      elements.add(new Dot(125.0F, -25.0F));
      elements.add(new Dot(125.0F, 50.0F));
      elements.add(new Dot(125.0F, 275.0F));
      elements.add(new Dot(225.0F, 25.0F));
      elements.add(new Dot(325.0F, 175.0F));
      elements.add(new Dot(375.0F, 175.0F));
      // Labels the reference node and the error output node.
      elements.add(new TextElement("Vref", 35.0F, 35.0F, (byte)0));
      elements.add(new TextElement(400.0F, 185.0F, "Verr"));
      return elements;
   }
}
