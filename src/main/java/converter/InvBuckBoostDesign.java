/*
 * Designs an inverting buck-boost PWM converter from the Vinmin, Vinmax, Vout, Iout, Fsw and dImax
 * state entries, then reports part values, stresses and small-signal responses. The inherited
 * fields hold other quantities than their names say: inputVoltage and outputVoltage hold the lower
 * and higher input voltage, loadResistance the negative output voltage, secondaryInductance the
 * load current, capacitance the switching frequency in Hz, frequency the output capacitance and
 * esr its ESR. calculate fills these fields, computeParts sizes the inductor and calls
 * computeDerived for the currents and capacitors, and applyParameter overrides single parts. The
 * getters and solve read the results.
 */
package converter;

import core.CircuitException;
import core.Complex;
import core.Parameter;
import core.PropertyItem;
import core.Units;
import core.ValueMap;
import drawing.ChildSpec;
import drawing.CompositeElement;
import drawing.Dot;
import drawing.Polyline;
import drawing.SchematicShape;
import drawing.TextElement;
import gui.TheApp;

import java.util.ArrayList;

final class InvBuckBoostDesign extends PwmConverterModel {
  /**
   * Allowed inductor ripple as a fraction of the average inductor current, taken from the dImax
   * percentage; 50 becomes 0.5.
   */
  private double dImaxFraction;
  /**
   * Results of the last design pass. The Low fields end up holding the ripple at the lower input
   * voltage and the High fields the ripple at the higher one. The RMS, peak, average and loss
   * fields keep the larger of the two cases. inputPowerMin and inputPowerMax hold the input power
   * at the lower and higher input voltage.
   */
  private double diodeForwardVoltage, inputRippleRes, outputRippleRes, minInductance, inductance,
      rippleCurrentLow, ripplePctLow, rippleCurrentHigh, ripplePctHigh, inductorRms, mosfetRms,
      mosfetPeak, mosfetRippleCurrent, diodeAvgCurrent, diodeRms, diodePower, cinRippleCurrent,
      coutRippleCurrent, inputPowerMin, inputPowerMax;

  InvBuckBoostDesign() {
    super(Topology.InvBuckBoostBasic);
    dImaxFraction = 0.0;
    diodeForwardVoltage = 0.0;
    inputRippleRes = 0.0;
    outputRippleRes = 0.0;
    minInductance = 0.0;
    inductance = 0.0;
    rippleCurrentLow = 0.0;
    ripplePctLow = 0.0;
    rippleCurrentHigh = 0.0;
    ripplePctHigh = 0.0;
    inductorRms = 0.0;
    mosfetRms = 0.0;
    mosfetPeak = 0.0;
    mosfetRippleCurrent = 0.0;
    diodeAvgCurrent = 0.0;
    diodeRms = 0.0;
    diodePower = 0.0;
    cinRippleCurrent = 0.0;
    coutRippleCurrent = 0.0;
    inputPowerMin = 0.0;
    inputPowerMax = 0.0;
    // Default inputs, each with a key, default text and two limits; both Vout limits are negative,
    // and Fsw is entered in kHz.
    final ValueMap waData = getState();
    waData.put("Vinmin", new PropertyItem("PwrInVinMin", "10", 0.1d, 500.0d));
    waData.put("Vinmax", new PropertyItem("PwrInVinMax", "14", 0.1d, 500.0d));
    waData.put("Vout", new PropertyItem("PwrInVout", "-15", -500.0d, -0.1d));
    waData.put("Iout", new PropertyItem("PwrInIout", "0.7", 0.001d, 500.0d));
    waData.put("Fsw", new PropertyItem("PwrConvInFswK", "300", 10.0d, 10000.0d));
    waData.put("dImax", new PropertyItem("PwrConvInDImax1", "50", 1.0d, 200.0d));
  }

  // Duty cycle of the inverting buck-boost for the given input voltage, including the diode drop.
  private double dutyAt(final double inputVoltage) {
    // With Vout held in loadResistance this is (Vd + |Vout|)/(Vin + Vd + |Vout|). For Vin 10 V,
    // Vout -15 V and Vd 0.5 V it gives 15.5/25.5 ≈ 0.608, and about 0.525 at 14 V, so the duty is
    // largest at the lowest input voltage.
    return (diodeForwardVoltage - loadResistance)
        / (inputVoltage + diodeForwardVoltage - loadResistance);
  }

  /**
   * Returns Iout/(1 - D), the average inductor current, since 1 - D equals Vin/(Vin + Vd - Vout);
   * 0.7 A at 10 V in and -15 V out gives 0.7·25.5/10 ≈ 1.79 A.
   */
  private double inputCurrentAt(final double inputVoltage, final double loadCurrent) {
    return loadCurrent * (inputVoltage - loadResistance + diodeForwardVoltage) / inputVoltage;
  }

  /**
   * Switch voltage stress at the higher input voltage, because outputVoltage holds Vinmax: 14 + 15
   * + 0.5 = 29.5 V with the defaults.
   */
  private double maxVoltageDrop() {
    return outputVoltage - loadResistance + diodeForwardVoltage;
  }

  /**
   * Reactance of the output capacitor (the frequency field) at the switching frequency (the
   * capacitance field); it is stored as the output capacitor ESR.
   */
  private double coutReactance() {
    return 1.0 / (6.283185307179586 * capacitance * frequency);
  }

  /**
   * Hands the switching frequency, the output voltage magnitude and the chosen inductance to the
   * shared applyParams helper.
   */
  @Override
  public final PwmSettings derive(final PwmSettings freqResponse) throws CircuitException {
    return applyParams(freqResponse, capacitance, -loadResistance, inductance);
  }

  /**
   * The single label depends on the enabled flag and pairs with the one-element array from
   * getPoleFrequencies.
   */
  @Override
  public final String[] getPoleNames() {
    if (enabled) {
      final String s1 = "Fdp";
      return new String[] {s1};
    } else {
      final String s2 = "Fp";
      return new String[] {s2};
    }
  }

  @Override
  public final double[] getPoleFrequencies() {
    final double inputVoltage = this.inputVoltage;
    final double n = dutyAt(inputVoltage);
    // With enabled set, the result is the output LC double pole scaled by 1 - D at the lower input
    // voltage: (1 - D)/(2π√(L·Cout)).
    if (enabled) {
      return new double[] {(1.0 - n) / (6.283185307179586
          * Math.sqrt(frequency * inductance))};
    } else {
      // rLoad is the load resistance |Vout|/Iout, about 21.4 Ω for 15 V at 0.7 A.
      final double rLoad = -loadResistance / secondaryInductance;
      // These terms repeat the coefficients built in the disabled branch of solve; both places
      // have to change together.
      final double n2 = slopeCompensation * -loadResistance / (transconductance * inductance);
      final double n3 = inputVoltage / (transconductance * inductance);
      final double n4 = secondaryInductance / (1.0 - n);
      final double n5 = n4 / (inputVoltage - loadResistance + diodeForwardVoltage);
      final double n6 = 1.0 / (inductance * 3.141592653589793 * 3.141592653589793
          * capacitance * capacitance);
      final double n7 = ((1.0 - n) * n2 / n3 + 0.5 - n) / (capacitance * inductance);
      final double n8 = n5 - n7 * n;
      final double n9 = n * n7 - n * (1.0 - n) / (2.0 * capacitance * inductance);
      final double n10 = n * (n9 - n5);
      final double n11 = n10 + n7 - n9 + n8 + 1.0 / rLoad;
      final double n12 = frequency + n6 + n7 * n10 * inductance + n7 * inductance / rLoad
          + n8 * n9 * inductance;
      // n11 and n12 equal the constant and first-order denominator coefficients n19 and n20 used
      // in solve, so their ratio over 2π gives the dominant low-frequency pole of that response.
      return new double[] {n11 / (n12 * 6.283185307179586)};
    }
  }

  @Override
  public final String[] getZeroNames() {
    return new String[] {"Fz.esr", "Frhpz"};
  }

  /**
   * Both zeros use the lower input voltage. The ESR zero is 1/(2π·Cout·ESR), and the
   * right-half-plane zero is Vin(1 - D)/(2π·L·Iout), which is lowest where the duty is highest.
   */
  @Override
  public final double[] getZeroFrequencies() {
    final double esr = this.esr;
    final double n = 1.0 - this.dutyAt(inputVoltage);
    return new double[] {1.0 / (6.283185307179586 * this.frequency * esr),
                         inputVoltage * n / (6.283185307179586 * inductance
                             * secondaryInductance)};
  }

  /**
   * Fills array2 with the complex control-to-output gain at each frequency in array (Hz) and
   * returns array2 itself, so array2 needs at least as many slots as array. With enabled set the
   * model is second order; otherwise it is third order.
   */
  @Override
  public final Complex[] solve(final double[] array, final Complex[] array2) {
    if (enabled) {
      final Complex[] array3 = array2;
      final double[] array4 = array;
      final InvBuckBoostDesign invBuckBoostDesign = this;
      final double inputVoltage = this.inputVoltage;
      final double dutyAt = invBuckBoostDesign.dutyAt(inputVoltage);
      final double frequency = invBuckBoostDesign.frequency;
      // esrCorner is the ESR zero in rad/s, 1/(Cout·ESR), because frequency holds Cout here.
      final double esrCorner = 1.0 / (frequency * invBuckBoostDesign.esr);
      final double rLoad = -invBuckBoostDesign.loadResistance / invBuckBoostDesign.secondaryInductance;
      // n is D - 1 and so negative. Squaring it gives (1 - D)², while n3 keeps the sign, which
      // makes the 1 + jω·n3 factor a right-half-plane zero.
      final double n = dutyAt - 1.0;
      // n2 is the DC gain Vin/((1 - D)²·Vramp). n4 and n5 are the first- and second-order
      // denominator coefficients L/(R(1 - D)²) and L·Cout/(1 - D)².
      final double n2 = inputVoltage / (n * n * invBuckBoostDesign.rampVoltage);
      final double n3 = invBuckBoostDesign.secondaryInductance * invBuckBoostDesign.inductance
          / (n * inputVoltage);
      final double n4 = invBuckBoostDesign.inductance / (rLoad * n * n);
      final double n5 = invBuckBoostDesign.inductance * frequency / (n * n);
      for (int length = array4.length, i = 0; i < length; ++i) {
        // Each point is computed as gain × (1 + jω/ωesr) × (1 + jω·n3) ÷ (1 - ω²·n5 + jω·n4).
        final double n6 = 6.283185307179586 * array4[i];
        final Complex complex2 = Complex.multiply(
            new Complex(n2, n2 * n6 / esrCorner),
            new Complex(1.0, n3 * n6));
        final Complex complex3 = new Complex(1.0 - n6 * n6 * n5, n6 * n4);
        array3[i] = Complex.divide(complex2, complex3);
      }
      return array3;
    } else {
      final Complex[] array5 = array2;
      final double[] array6 = array;
      final InvBuckBoostDesign invBuckBoostDesign2 = this;
      final double inputVoltage = this.inputVoltage;
      final double n7 = invBuckBoostDesign2.dutyAt(inputVoltage);
      final double frequency2 = invBuckBoostDesign2.frequency;
      final double esrCorner = 1.0 / (frequency2 * invBuckBoostDesign2.esr);
      final double rLoad = -invBuckBoostDesign2.loadResistance / invBuckBoostDesign2.secondaryInductance;
      // Coefficients n8 to n13, n25 and n26 match those in the disabled branch of
      // getPoleFrequencies.
      final double n8 = slopeCompensation * -loadResistance / (transconductance * inductance);
      final double n9 = inputVoltage / (transconductance * inductance);
      final double n10 = secondaryInductance / (1.0 - n7);
      final double n11 = n10 / (inputVoltage - loadResistance + diodeForwardVoltage);
      final double n12 = 1.0 / (inductance * 3.141592653589793 * 3.141592653589793
          * capacitance * capacitance);
      final double n13 = ((1.0 - n7) * n8 / n9 + 0.5 - n7) / (capacitance * inductance);
      final double n25 = n11 - n13 * n7;
      final double n26 = n7 * n13 - n7 * (1.0 - n7) / (2.0 * capacitance * inductance);
      final double n14 = n7 * (n26 - n11);
      // n16, n17 and n18 form the numerator gm(1 - D) - ω²·n18 + jω·n17. n19 to n22 are the
      // constant, first-, second- and third-order denominator coefficients.
      final double n15 = transconductance * n7;
      final double n16 = -(n15 - transconductance);
      final double n17 = -(n15 * n13 * inductance + transconductance * n25 * inductance);
      final double n18 = -(n15 * n12 * inductance);
      final double n19 = n14 + n13 - n26 + n25 + 1.0 / rLoad;
      final double n20 = frequency2 + n12 + n13 * n14 * inductance + n13 * inductance / rLoad
          + n25 * n26 * inductance;
      final double n21 = n13 * frequency2 * inductance + n14 * n12 * inductance + n12 * inductance / rLoad;
      final double n22 = n12 * frequency2 * inductance;
      for (int length2 = array6.length, j = 0; j < length2; ++j) {
        final double n23 = 6.283185307179586 * array6[j];
        final double n24 = n23 * n23;
        final Complex complex4 = new Complex(1.0, n23 / esrCorner);
        final Complex complex5 = new Complex(n16 - n24 * n18, n23 * n17);
        // The denominator n19 - ω²n21 + j(ω·n20 - ω³·n22) is third order in ω, and the numerator
        // adds the ESR zero.
        final Complex complex6 = new Complex(n19 - n24 * n21, n23 * n20 - n23 * n24 * n22);
        array5[j] = Complex.divide(Complex.multiply(complex4, complex5),
            complex6);
      }
      return array5;
    }
  }

  /**
   * Looks up one named part. The switch compares the hash code first and then the exact string, so
   * a colliding name still falls through to null, as does any name not listed. Cout reports the
   * value held in frequency, and L1 reports the minimum and the chosen inductance.
   */
  @Override
  public final Parameter getParameter(final String name, final boolean flag) {
    switch (name.hashCode()) {
      case 2106411: {
        if (name.equals("Cout")) {
          final double frequency = this.frequency;
          return new Parameter(this, name, 5, frequency, frequency);
        }
        break;
      }
      case -731747473: {
        if (name.equals("ESRcout")) {
          final double esr = this.esr;
          return new Parameter(this, name, 1, esr, esr);
        }
        break;
      }
      case 67752: {
        if (name.equals("Cin")) {
          final double inputCapacitance = this.inputCapacitance;
          return new Parameter(this, name, 5, inputCapacitance, inputCapacitance);
        }
        break;
      }
      case 2157: {
        if (name.equals("D1")) {
          final double diodeForwardVoltage = this.diodeForwardVoltage;
          return new Parameter(this, name, -12, diodeForwardVoltage, diodeForwardVoltage);
        }
        break;
      }
      case 2405: {
        if (name.equals("L1")) {
          final double minInductance = this.minInductance;
          final double n = minInductance;
          final double n2 = this.inductance;
          return new Parameter(this, name, 9, n, n2);
        }
        break;
      }
      case 2560: {
        // Q1 carries no numeric value, only formatted voltage and current stresses from the last
        // design pass.
        if (name.equals("Q1")) {
          return new Parameter(this, name, -50, "FET")
              .addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(
                  maxVoltageDrop()))
              .addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(
                  mosfetRms))
              .addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(
                  mosfetPeak))
              .addExtra(TheApp.translate("ICIrippleAtMaxRMS"),
                  Units.formatCurrent(mosfetRippleCurrent));
        }
        break;
      }
      case 2647: {
        // Ri and Ro carry the input and output ripple voltages under a translated label.
        if (name.equals("Ri")) {
          final double inputRippleRes = this.inputRippleRes;
          return new Parameter(this, name, TheApp.translate("PwrLblRippleV"), inputRippleRes,
              inputRippleRes);
        }
        break;
      }
      case 2653: {
        if (name.equals("Ro")) {
          final double outputRippleRes = this.outputRippleRes;
          return new Parameter(this, name, TheApp.translate("PwrLblRippleV"), outputRippleRes,
              outputRippleRes);
        }
        break;
      }
    }
    return null;
  }

  /**
   * Copies the user inputs into fields. Fsw is multiplied by 1000 to get Hz and dImax is divided
   * by 100 to get a fraction, so 300 and 50 become 300000 Hz and 0.5.
   */
  @Override
  public final void calculate(final ValueMap valueMap) throws CircuitException {
    inputVoltage = valueMap.getDouble("Vinmin");
    outputVoltage = valueMap.getDouble("Vinmax");
    loadResistance = valueMap.getDouble("Vout");
    secondaryInductance = valueMap.getDouble("Iout");
    dImaxFraction = valueMap.getDouble("dImax") / 100.0;
    capacitance = 1000.0 * valueMap.getDouble("Fsw");
    // The diode drop is reset to 0.5 V on every call, so a D1 value set through applyParameter is
    // lost when calculate runs again.
    diodeForwardVoltage = 0.5;
    // Ripple targets start at 1% of the lower input voltage and of |Vout|: 0.1 V and 0.15 V for
    // 10–14 V in and -15 V out. They are set before the swap below, and the min makes the input
    // target independent of entry order.
    inputRippleRes = 0.01 * Math.min(inputVoltage, outputVoltage);
    outputRippleRes = -0.01 * loadResistance;
    // Swaps the two input voltages when they are entered reversed, so later code can rely on
    // inputVoltage ≤ outputVoltage.
    if (inputVoltage > outputVoltage) {
      final double inputVoltage;
      inputVoltage = this.inputVoltage;
      this.inputVoltage = outputVoltage;
      outputVoltage = inputVoltage;
    }
  }

  /**
   * Does nothing; both arrays are ignored.
   */
  @Override
  public final void updateValues(final double[] array, final double[] array2) {
    return;
  }

  /**
   * Evaluates one input voltage and merges the result into the fields. The ripple and input power
   * of this call overwrite rippleCurrentLow, ripplePctLow and inputPowerMin, while the stresses
   * are kept as running maxima, so computeDerived must reset them first.
   */
  private void computeRippleAt(final double vin, final double iout) {
    final double duty = this.dutyAt(vin);
    // ripple is the peak-to-peak inductor current D·Vin/(fsw·L) and avgCurrent is Iout/(1 - D);
    // the test below is the same as the valley current staying at or above zero.
    final double ripple = duty * vin / (this.capacitance * this.inductance);
    final double avgCurrent = iout * (vin - this.loadResistance + this.diodeForwardVoltage) / vin;
    // continuous conduction while the ripple stays within twice the average inductor current
    final boolean continuous = ripple <= avgCurrent + avgCurrent;
    final double outputPower = -this.loadResistance * iout;
    final double onTime;
    final double offTime;
    final double idleTime;
    if (continuous) {
      onTime = duty / this.capacitance;
      offTime = 1.0 / this.capacitance - onTime;
      idleTime = 0.0;
    } else {
      // In discontinuous mode the on-time comes from energy per cycle: Vin²·ton²·fsw/(2L) =
      // Iout·(Vd - Vout). The off-time uses 1/D - 1 = Vin/(Vd - Vout), so Vin·ton = (Vd -
      // Vout)·toff, and idleTime is the remainder of the period.
      onTime = Math.sqrt(iout * 2.0 * this.inductance
          * (this.diodeForwardVoltage - this.loadResistance)
          / (this.capacitance * vin * vin));
      offTime = onTime * (1.0 / duty - 1.0);
      idleTime = 1.0 / this.capacitance - onTime - offTime;
    }
    final double valley;
    final double peak;
    final double diodeAvg;
    final double switchRms;
    final double diodeRmsCurrent;
    final double inductorRmsCurrent;
    final double inputPower;
    final double inputCurrent;
    final double cinRms;
    final double coutRms;
    if (continuous) {
      valley = avgCurrent - ripple * 0.5;
      peak = avgCurrent + ripple * 0.5;
      // The diode average is avgCurrent·(1 - D), which equals Iout here. computeSpread of the
      // valley and peak is used as the mean square of the inductor ramp, so scaling it by the on
      // or off fraction gives the switch and diode RMS.
      diodeAvg = avgCurrent * offTime * this.capacitance;
      final double spread = PwmConverterModel.computeSpread(valley, peak);
      switchRms = Math.sqrt(onTime * this.capacitance * spread);
      diodeRmsCurrent = Math.sqrt(offTime * this.capacitance * spread);
      inductorRmsCurrent = Math.sqrt(spread);
      inputPower = outputPower + this.diodeForwardVoltage * diodeAvg;
      inputCurrent = inputPower / vin;
      // The input capacitor carries the input current minus the inductor ramp during the on-time
      // and the full input current during the off-time. The output capacitor carries Iout while
      // the switch is on and Iout minus the ramp while the diode conducts.
      cinRms = Math.sqrt(this.capacitance
          * (onTime * PwmConverterModel.computeSpread(inputCurrent - peak, inputCurrent - valley)
              + offTime * inputCurrent * inputCurrent));
      coutRms = Math.sqrt(this.capacitance
          * (onTime * iout * iout
              + offTime * PwmConverterModel.computeSpread(iout - peak, iout - valley)));
    } else {
      // The pulses are triangles starting from zero, so the RMS over a conduction interval is
      // peak·√(fraction/3). During the idle time the capacitors carry only the DC terms.
      peak = vin * onTime / this.inductance;
      valley = 0.0;
      switchRms = peak * Math.sqrt(onTime * this.capacitance / 3.0);
      diodeAvg = peak * 0.5 * offTime * this.capacitance;
      diodeRmsCurrent = peak * Math.sqrt(offTime * this.capacitance / 3.0);
      inductorRmsCurrent = peak * Math.sqrt(this.capacitance * (onTime + offTime) / 3.0);
      inputPower = outputPower + this.diodeForwardVoltage * diodeAvg;
      inputCurrent = inputPower / vin;
      cinRms = Math.sqrt(onTime * this.capacitance
          * PwmConverterModel.computeSpread(inputCurrent - peak, inputCurrent)
          + (offTime + idleTime) * this.capacitance * inputCurrent * inputCurrent);
      coutRms = Math.sqrt((onTime + idleTime) * this.capacitance * iout * iout
          + offTime * this.capacitance * PwmConverterModel.computeSpread(iout - peak, iout));
    }
    final double rippleCurrent = peak - valley;
    // The percentage is taken against Iout plus the input current, which is the average inductor
    // current. 0.74 A of ripple on 1.475 A at 14 V gives about 50%, matching dImax.
    final double ripplePercent = rippleCurrent * 100.0 / (iout + inputCurrent);
    final double diodeLoss = this.diodeForwardVoltage * diodeAvg;
    this.rippleCurrentLow = rippleCurrent;
    this.ripplePctLow = ripplePercent;
    this.inductorRms = Math.max(this.inductorRms, inductorRmsCurrent);
    // The switch ripple is taken from the operating point that gave the largest switch RMS, not
    // from the one with the largest ripple.
    if (this.mosfetRms < switchRms) {
      this.mosfetRms = switchRms;
      this.mosfetRippleCurrent = peak - valley;
    }
    this.mosfetPeak = Math.max(this.mosfetPeak, peak);
    this.diodeAvgCurrent = Math.max(this.diodeAvgCurrent, diodeAvg);
    this.diodeRms = Math.max(this.diodeRms, diodeRmsCurrent);
    this.diodePower = Math.max(this.diodePower, diodeLoss);
    this.cinRippleCurrent = Math.max(this.cinRippleCurrent, cinRms);
    this.coutRippleCurrent = Math.max(this.coutRippleCurrent, coutRms);
    this.inputPowerMin = inputPower;
  }

  /**
   * Recomputes all currents and both capacitors for the current inductance. The higher input
   * voltage is evaluated first, and its ripple and input power are copied into the High and Max
   * fields before the lower-voltage call overwrites the Low and Min ones; this order decides which
   * field holds which case.
   */
  private void computeDerived() {
    this.rippleCurrentLow = 0.0;
    this.ripplePctLow = 0.0;
    this.rippleCurrentHigh = 0.0;
    this.ripplePctHigh = 0.0;
    this.inductorRms = 0.0;
    this.mosfetRms = 0.0;
    this.mosfetPeak = 0.0;
    this.mosfetRippleCurrent = 0.0;
    this.diodeAvgCurrent = 0.0;
    this.diodeRms = 0.0;
    this.diodePower = 0.0;
    this.cinRippleCurrent = 0.0;
    this.coutRippleCurrent = 0.0;
    this.inputPowerMin = 0.0;
    this.inputPowerMax = 0.0;
    this.computeRippleAt(this.outputVoltage, this.secondaryInductance);
    this.rippleCurrentHigh = this.rippleCurrentLow;
    this.ripplePctHigh = this.ripplePctLow;
    this.inputPowerMax = this.inputPowerMin;
    this.computeRippleAt(this.inputVoltage, this.secondaryInductance);
    // Capacitors are sized at the lower input voltage, where the duty is largest. Cout =
    // Iout·D/(fsw·ΔVout) gives 0.7·0.608/(300000·0.15) ≈ 9.5 µF. Cin = IL·D/(fsw·ΔVin) gives
    // 1.79·0.608/(300000·0.1) ≈ 36 µF. The ESR is then 1/(2π·fsw·Cout) ≈ 56 mΩ.
    final double dutyAt = this.dutyAt(this.inputVoltage);
    this.frequency = this.secondaryInductance * dutyAt / (this.capacitance * this.outputRippleRes);
    this.inputCapacitance = this.inputCurrentAt(this.inputVoltage, this.secondaryInductance)
        * dutyAt / (this.inputRippleRes * this.capacitance);
    this.esr = this.coutReactance();
  }

  /**
   * Sizes the inductor so the ripple at the higher input voltage equals dImaxFraction of the
   * average inductor current there, then derives everything else. The formula reduces to ripple =
   * k·Iout(Vin + Vd - Vout)/Vin. For 14 V in, -15 V out, 0.7 A, 300 kHz and 50% it gives about 33
   * µH and 0.74 A of ripple. The result also becomes the minimum that applyParameter accepts, and
   * both arrays are ignored.
   */
  @Override
  public final void computeParts(final double[] array, final double[] array2) {
    final double outputVoltage = this.outputVoltage;
    final double n = this.dutyAt(outputVoltage);
    this.inductance = n * n * outputVoltage * outputVoltage
        / (this.capacitance * this.dImaxFraction * this.secondaryInductance
            * (this.diodeForwardVoltage - this.loadResistance));
    this.minInductance = this.inductance;
    this.computeDerived();
  }

  /**
   * Replaces one user-chosen part or ripple value and recomputes only what depends on it. Zero or
   * negative values are rejected for every name, and an unknown name does nothing after that
   * check.
   */
  @Override
  public final void applyParameter(final String name, final double value, final double[] array,
      final double[] array2) throws CircuitException {
    if (value <= 0.0) {
      throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name,
          Units.formatGeneral(value)));
    }
    switch (name.hashCode()) {
      case 2106411: {
        if (name.equals("Cout")) {
          // Setting Cout back-computes the output ripple with the inverse of the sizing formula;
          // the ESR keeps its previous value.
          this.frequency = value;
          this.outputRippleRes = this.secondaryInductance * this.dutyAt(this.inputVoltage)
              / (this.capacitance * this.frequency);
          break;
        }
        break;
      }
      case 2647: {
        if (name.equals("Ri")) {
          // The input ripple must stay below half the lower input voltage, for example under 5 V
          // for 10 V.
          if (value >= 0.5 * this.inputVoltage) {
            throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1",
                Units.formatVoltage(0.5 * this.inputVoltage)));
          }
          this.inputRippleRes = value;
          this.inputCapacitance =
              this.inputCurrentAt(this.inputVoltage, this.secondaryInductance)
              * this.dutyAt(this.inputVoltage) / (this.inputRippleRes * this.capacitance);
          break;
        }
        break;
      }
      case 2653: {
        if (name.equals("Ro")) {
          // The output ripple must stay below half of |Vout|. A new value resizes Cout and resets
          // the ESR to the new capacitor's reactance.
          if (value >= -0.5 * this.loadResistance) {
            throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1",
                Units.formatVoltage(-0.5 * this.loadResistance)));
          }
          this.outputRippleRes = value;
          this.frequency = this.secondaryInductance
              * this.dutyAt(this.inputVoltage) / (this.capacitance * this.outputRippleRes);
          this.esr = this.coutReactance();
          break;
        }
        break;
      }
      case 67752: {
        if (name.equals("Cin")) {
          this.inputCapacitance = value;
          this.inputRippleRes = this.inputCurrentAt(this.inputVoltage, this.secondaryInductance)
              * this.dutyAt(this.inputVoltage) / (this.inputCapacitance * this.capacitance);
          break;
        }
        break;
      }
      case 2157: {
        if (name.equals("D1")) {
          // Rejects a drop of Vinmin - Vout or more, which is 25 V for 10 V in and -15 V out. A
          // new drop reruns computeParts, which recomputes the inductance and so discards any L1
          // set earlier.
          if (this.inputVoltage - value <= this.loadResistance) {
            throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1",
                Units.formatVoltage(this.inputVoltage - this.loadResistance)));
          }
          this.diodeForwardVoltage = value;
          this.computeParts(array, array2);
          break;
        }
        break;
      }
      case 2405: {
        if (name.equals("L1")) {
          // The inductance may not go below the computed minimum. A larger value reruns only
          // computeDerived and keeps minInductance.
          if (value < this.minInductance) {
            throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1",
                Units.formatInductanceSpaced(this.minInductance)));
          }
          this.inductance = value;
          this.computeDerived();
          break;
        }
        break;
      }
      case -731747473: {
        // The ESR is stored as given, with no other recalculation.
        if (name.equals("ESRcout")) {
          this.esr = value;
          break;
        }
        break;
      }
    }
  }

  /**
   * Every call throws a CircuitException.
   */
  @Override
  public final void setParameter(final String name, final double value) throws CircuitException {
    throw new CircuitException();
  }

  /**
   * Builds the display list in a fixed order. Part entries carry formatted stresses as extras,
   * while the entries built with -51 carry only a formatted string for the schematic text of the
   * same name. All values come from the last computeParts or applyParameter pass.
   */
  @Override
  public final ArrayList getParameters() {
    final ArrayList list = new ArrayList();
    final double maxVoltageDrop = this.maxVoltageDrop();
    list.add(new Parameter(this, "Q1", 48, new StringBuilder(String.valueOf(Units.formatVoltage(maxVoltageDrop))).append("/").append(
        Units.formatCurrent(this.mosfetRms)).append("/").append(Units.formatCurrent(
            this.mosfetPeak)).toString())
        .addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(maxVoltageDrop))
        .addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.mosfetRms))
        .addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.mosfetPeak))
        .addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(this.mosfetRippleCurrent)));
    // The diode reverse voltage equals the switch stress, Vinmax + |Vout| + Vd, and the diode peak
    // current shown is the inductor peak stored in mosfetPeak.
    final double n = this.outputVoltage - this.loadResistance + this.diodeForwardVoltage;
    list.add(new Parameter(this, "D1", 45, new StringBuilder(String.valueOf(Units.formatVoltage(n))).append("/").append(
        Units.formatCurrent(this.diodeAvgCurrent)).append("/").append(Units.formatCurrent(
            this.mosfetPeak)).toString())
        .addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(this.diodeForwardVoltage))
        .addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(n))
        .addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(this.diodeAvgCurrent))
        .addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.diodeRms))
        .addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.mosfetPeak))
        .addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(this.diodePower)));
    // The Cin voltage rating is the higher input voltage plus half the input ripple, and its ESR
    // line is the reactance of Cin at the switching frequency.
    list.add(
        new Parameter(this, "Cin", 5, this.inputCapacitance, this.inputCapacitance)
        .addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(
            this.outputVoltage + 0.5 * this.inputRippleRes))
        .addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(
            this.cinRippleCurrent))
        .addExtra(TheApp.translate("ICEsr"), Units.formatResistance(
            1.0 / (6.283185307179586 * this.capacitance * this.inputCapacitance))));
    // The Cout rating is Vout minus half the ripple, which is more negative than Vout.
    list.add(
        new Parameter(this, "Cout", 5, this.frequency, this.frequency)
        .addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(
            this.loadResistance - 0.5 * this.outputRippleRes))
        .addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(
            this.coutRippleCurrent))
        .addExtra(TheApp.translate("ICEsr"), Units.formatResistance(this.esr)));
    list.add(new Parameter(this, "L1", 9, this.minInductance, this.inductance)
        .addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(this.inductorRms))
        .addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(this.mosfetPeak)));
    list.add(
        new Parameter(this, "Vi", -51, new StringBuilder(String.valueOf(Units.formatVoltage(this.inputVoltage))).append("…").append(
            Units.formatVoltage(this.outputVoltage)).toString()));
    // The input current range divides the power from the lower input voltage by that voltage, and
    // the power from the higher voltage by the higher one. With the defaults, Po below is 15·0.7 =
    // 10.5 W.
    list.add(new Parameter(this, "Ii", -51, new StringBuilder(String.valueOf(Units.formatCurrent(this.inputPowerMin / this.inputVoltage))).append("…").append(
        Units.formatCurrent(this.inputPowerMax / this.outputVoltage)).toString()));
    list.add(new Parameter(this, "Pi", -51, new StringBuilder(String.valueOf(Units.formatPower(this.inputPowerMin))).append("…").append(
        Units.formatPower(this.inputPowerMax)).toString()));
    list.add(
        new Parameter(this, "Ri", -51,
            TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(this.inputRippleRes))));
    list.add(new Parameter(this, "Vo", -51, Units.formatVoltage(this.loadResistance)));
    list.add(new Parameter(this, "Io", -51, Units.formatCurrent(
        this.secondaryInductance)));
    final double n2 = -this.loadResistance * this.secondaryInductance;
    list.add(new Parameter(this, "Po", -51, Units.formatPower(n2)));
    list.add(new Parameter(this, "Ro", -51,
        TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(this.outputRippleRes))));
    list.add(new Parameter(this, "Fsw", -51,
        TheApp.translateFormat("PwrConvSchF1", Units.formatFrequency(this.capacitance))));
    list.add(new Parameter(this, "T", -51,
        TheApp.translateFormat("PwrConvSchT1", Units.formatTime(1.0 / this.capacitance))));
    // Dmin uses the higher input voltage and Dmax the lower one, each shown with its on and off
    // times D/fsw and (1 - D)/fsw.
    final double dutyAt = this.dutyAt(this.outputVoltage);
    list.add(new Parameter(this, "Dmin", -51, TheApp.translateFormat("PwrConvSchDCmin3",
        Units.formatPercent(dutyAt * 100.0), Units.formatTime(dutyAt / this.capacitance),
        Units.formatTime((1.0 - dutyAt) / this.capacitance))));
    final double dutyAt2 = this.dutyAt(this.inputVoltage);
    list.add(new Parameter(this, "Dmax", -51, TheApp.translateFormat("PwrConvSchDCmax3",
        Units.formatPercent(dutyAt2 * 100.0), Units.formatTime(dutyAt2 / this.capacitance),
        Units.formatTime((1.0 - dutyAt2) / this.capacitance))));
    list.add(new Parameter(this, "Ir", -51, TheApp.translateFormat("PwrConvSchIripple4",
        Units.formatCurrent(this.rippleCurrentLow), Units.formatCurrent(this.rippleCurrentHigh),
        Units.formatPercent(this.ripplePctLow), Units.formatPercent(this.ripplePctHigh))));
    // n4 = 2·L·fsw/(1 - D)² at the higher input voltage is the load resistance at which the ripple
    // reaches twice the average inductor current, leaving the diode drop aside; it is about 89 Ω
    // for the defaults. The current shown is Vout/n4, so it carries the negative sign of Vout,
    // about -0.17 A.
    final double n3 = 1.0 - this.dutyAt(this.outputVoltage);
    final double n4 = 2.0 * this.inductance * this.capacitance / (n3 * n3);
    list.add(new Parameter(this, "Rmax", -51, TheApp.translateFormat("PwrConvSchMinLoad2",
        Units.formatResistance(n4), Units.formatCurrent(this.loadResistance / n4))));
    return list;
  }

  /**
   * Builds the schematic from element shapes, wires, junction dots, waveform sketches and text
   * anchors. The names given to elements and text are the same keys used in getParameters and
   * getParameter, and list2 refers to the same list as list.
   */
  @Override
  public final ArrayList getSchematicShapes() {
    final ArrayList list = new ArrayList();
    list.add(
        new CompositeElement(275.0f, 275.0f, SchematicShape.MOSFET_ALT, "Q1", -100.0f, 30.0f, -70.0f, 30.0f));
    list.add(new CompositeElement(475.0f, 300.0f, SchematicShape.ZENER_SHIFTED, "D1", -30.0f, 5.0f, 12.0f, 25.0f, 2, new ChildSpec[] {
      new ChildSpec(
          TheApp.translate("ICVfrw"), 40.0f, 5.0f), new ChildSpec(TheApp.translate("ICPwrDissipation"),
          12.0f, -35.0f, 2) }));
    list.add(new CompositeElement(50.0f, 275.0f, SchematicShape.CAPACITOR_ALT, "Cin", -40.0f,
        0.0f, 10.0f, 0.0f, new ChildSpec[] {
      new ChildSpec(TheApp.translate("ICRippleCurrent"), 10.0f,
          -40.0f), new ChildSpec(TheApp.translate("ICEsr"), 10.0f,
          -60.0f) }));
    list.add(new CompositeElement(625.0f, 275.0f, SchematicShape.CAPACITOR_ALT, "Cout", -55.0f,
        0.0f, 10.0f, 0.0f, new ChildSpec[] {
      new ChildSpec(TheApp.translate("ICRippleCurrent"), 10.0f,
          -40.0f), new ChildSpec(TheApp.translate("ICEsr"), 10.0f,
          -60.0f) }));
    list.add(new CompositeElement(625.0f, 200.0f, SchematicShape.RESISTOR_ALT, "ESRcout",
        20.0f, -20.0f, 20.0f, -40.0f));
    list.add(new CompositeElement(350.0f, 275.0f, SchematicShape.INDUCTOR_ALT, "L1", 20.0f, -25.0f, 20.0f, -50.0f, new ChildSpec[] {
      new ChildSpec(TheApp.translate("ICIrms"), 20.0f,
                    -75.0f), new ChildSpec(TheApp.translate("ICIpeak"),
                        20.0f, -100.0f) }));
    list.add(new CompositeElement(50.0f, 225.0f, SchematicShape.GROUND));
    list.add(new CompositeElement(350.0f, 150.0f, SchematicShape.GROUND));
    list.add(new CompositeElement(625.0f, 125.0f, SchematicShape.GROUND));
    // Three horizontal wire runs at y = 300, with junction dots at the x positions of Cin, L1 and
    // Cout.
    list.add(new Polyline(new float[] { 0.0f, 200.0f }, new float[] { 300.0f, 300.0f }));
    list.add(new Polyline(new float[] { 300.0f, 450.0f }, new float[] { 300.0f, 300.0f }));
    list.add(new Polyline(new float[] { 525.0f, 725.0f }, new float[] { 300.0f, 300.0f }));
    list.add(new Dot(50.0f, 300.0f));
    list.add(new Dot(350.0f, 300.0f));
    list.add(new Dot(625.0f, 300.0f));
    final ArrayList list2 = list;
    PwmConverterModel.addWaveA(list, 200.0f, 350.0f);
    PwmConverterModel.addWaveB(list2, 450.0f, 350.0f);
    PwmConverterModel.addWaveC(list2, 300.0f, 75.0f);
    list2.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[] { 675.0f,
                                                               725.0f }, new float[] { 25.0f, 25.0f }));
    list2.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[] { 675.0f, 725.0f }, new float[] { 0.0f, 0.0f }));
    PwmConverterModel.addWaveC(list2, 600.0f, 0.0f);
    // Text anchors for the string-only entries, stacked in 20- or 25-unit steps down the left and
    // right edges.
    list2.add(new TextElement("Vi", 0.0f, 350.0f, (byte)0));
    list2.add(new TextElement("Ii", 0.0f, 330.0f, (byte)0));
    list2.add(new TextElement("Pi", 0.0f, 310.0f, (byte)0));
    list2.add(new CompositeElement(0.0f, 150.0f, "Ri"));
    list2.add(new TextElement("Vo", 625.0f, 350.0f, (byte)0));
    list2.add(new TextElement("Io", 625.0f, 330.0f, (byte)0));
    list2.add(new TextElement("Po", 625.0f, 310.0f, (byte)0));
    list2.add(new CompositeElement(725.0f, 50.0f, "Ro", 1));
    list2.add(new TextElement("Fsw", 0.0f, 100.0f, (byte)0));
    list2.add(new TextElement("T", 0.0f, 75.0f, (byte)0));
    list2.add(new TextElement("Dmin", 0.0f, 25.0f, (byte)0));
    list2.add(new TextElement("Dmax", 0.0f, 0.0f, (byte)0));
    list2.add(new TextElement("Ir", 0.0f, -25.0f, (byte)0));
    list2.add(new TextElement("Rmax", 0.0f, -50.0f, (byte)0));
    return list2;
  }
}
