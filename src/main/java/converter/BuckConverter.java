/*
 * Sizes the parts of a buck DC-DC converter from the entered voltage, current, frequency and
 * ripple limits, then reports part ratings, the small-signal poles, zeros and frequency response,
 * and a schematic. calculate reads the state map into inherited fields, and computeParts derives
 * the inductor and capacitors from them. applyParameter lets one part be overridden and recomputes
 * what depends on it. getParameters and getSchematicShapes present the results. Inherited fields
 * carry the design quantities: inputVoltage and outputVoltage hold the lower and higher input
 * voltages, loadResistance the output voltage, secondaryInductance the output current, capacitance
 * the switching frequency in Hz, and frequency the output capacitance.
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

/**
 * Buck DC to DC converter.
 */
final class BuckConverter extends PwmConverterModel {

    private double rippleRatio, diodeDrop;  // ratio of ripple current to max. load current, voltage drop on flyback diode
    /**
     * Ripple voltages start as 1% of their rail in calculate. minInductance is the computed
     * inductor value, which a user-entered L1 may not go below.
     */
    private double inRippleVoltage, outRippleVoltage, minInductance, inductance;

    BuckConverter() {
        super(Topology.BuckBasic);
        rippleRatio = 0;
        diodeDrop = 0.5;
        inRippleVoltage = 0;
        outRippleVoltage = 0;
        minInductance = 0;
        inductance = 0;
        // Registers the user inputs with their default text and allowed range. calculate reads
        // them back by these same keys.
        ValueMap st = getState();
        st.put("Vinmin", new PropertyItem("PwrInVinMin", "10", 0.1, 500));
        st.put("Vinmax", new PropertyItem("PwrInVinMax", "36", 0.1, 500));
        st.put("Vout", new PropertyItem("PwrInVout", "5", 0.1, 500));
        st.put("Iout", new PropertyItem("PwrInIout", "10", 0.001, 500));
        st.put("Fsw", new PropertyItem("PwrConvInFswK", "300", 10, 10000)); // 10kHz..10MHz
        st.put("dImax", new PropertyItem("PwrConvInDImax1", "20", 1, 200));
    }

    /**
     * Duty cycle for input voltage in, counting the diode drop as part of the output. With the
     * defaults Vout 5 V and drop 0.5 V, 10 V gives 5.5/10.5 ≈ 0.52 and 36 V gives 5.5/36.5 ≈ 0.15.
     */
    private double dutyCycle(double in) {
        return (loadResistance + diodeDrop) / (in + diodeDrop);
    }

    /**
     * Peak-to-peak inductor ripple, (Vin − Vout)·D/(fsw·L). Ripple is largest at the highest
     * input, which is why most callers pass outputVoltage.
     */
    private double inductorRippleCurrent(double in) {
        return (in - loadResistance) * dutyCycle(in) / (capacitance * inductance);
    }

    /**
     * Switch and inductor peak: output current plus half the ripple at the highest input.
     */
    private double peakCurrent() {
        return secondaryInductance + 0.5 * inductorRippleCurrent(outputVoltage);
    }

    /**
     * Feeds the trough and peak currents, with the trough clamped at zero, into computeSpread. The
     * result is weighted by the duty cycle at the lowest input, where the switch conducts longest,
     * and then square-rooted.
     */
    private double rmsCurrent() {
        double diL = inductorRippleCurrent(inputVoltage);
        return Math.sqrt(computeSpread(Math.max(0, secondaryInductance - 0.5 * diL), secondaryInductance + 0.5 * diL) * dutyCycle(inputVoltage));
    }

    private double maxRippleCurrent() {
        return inductorRippleCurrent(outputVoltage);
    }

    /**
     * Blocking voltage across the switch: the highest input plus the diode drop.
     */
    private double maxSwitchVoltage() {
        return outputVoltage + diodeDrop;
    }

    /**
     * Diode carries the output current during the off fraction 1 − D.
     */
    private double diodeCurrent(double in) {
        return secondaryInductance * (1 - dutyCycle(in));
    }

    private double diodePower(double in) {
        return diodeCurrent(in) * diodeDrop;
    }

    /**
     * Uses capacitance as the switching frequency and frequency as the output capacitance, so this
     * is 1/(2π·fsw·Cout). With the default design it gives about 0.032 Ω.
     */
    private double capReactance() {   // capacitor reactance at switching frequency
        return 1 / (2 * Math.PI * capacitance * frequency);
    }

    /**
     * Output power Vout·Iout plus the diode loss at input in. Switch losses are not included.
     */
    private double inputPower(double in) {
        return secondaryInductance * loadResistance + diodePower(in);
    }

    @Override
    public final PwmSettings derive(final PwmSettings fr) throws CircuitException {
        return applyParams(fr, capacitance, loadResistance, inductance);
    }

    @Override
    public final String[] getPoleNames() {
        // Each branch returns one name, matching the single frequency from getPoleFrequencies.
        if (enabled) {
            return new String[]{"Fdp"};
        } else {
            return new String[]{"Fp"};
        }
    }

    @Override
    public final double[] getPoleFrequencies() {
        if (enabled) {
            // LC resonance of the inductor with the output capacitor (held in frequency).
            return new double[]{1 / (2 * Math.PI * Math.sqrt(inductance * frequency))};
        } else {
            // Evaluated at the lowest input. It uses slopeCompensation and transconductance to
            // build the same denominator coefficients that solve uses in this branch. The reported
            // frequency is B/(2π·C).
            double in = inputVoltage, dutyCycle = dutyCycle(in);
            double a = this.slopeCompensation * loadResistance / (inductance * transconductance);
            double b = (in - loadResistance - diodeDrop) / (inductance * transconductance);
            double m = loadResistance / secondaryInductance;
            double w2 = 1 / (inductance * Math.PI * Math.PI * capacitance * capacitance);
            double alfa = ((1 - dutyCycle) * a / b + 0.5 - dutyCycle) / (capacitance * inductance);
            // denominator coefficients
            double B = alfa * m + 1;
            double C = frequency * m + w2 * m + alfa * inductance;
            return new double[]{1 / (C * 2 * Math.PI / B)};
        }
    }

    @Override
    public final String[] getZeroNames() {
        return new String[]{"Fz.esr"};
    }

    @Override
    public final double[] getZeroFrequencies() {
        // ESR zero of the output capacitor, 1/(2π·Cout·ESR), in Hz.
        return new double[]{1 / (2 * Math.PI * frequency * esr)};
    }

    @Override
    public final Complex[] solve(final double[] frequencies, final Complex[] r) {
        if (enabled) {
            double in = inputVoltage;
            // Angular ESR-zero frequency 1/(Cout·ESR), compared directly with ω = 2πf below.
            double Fz2 = 1 / (frequency * esr);
            double a = in / rampVoltage;
            // L·Iout/Vout, which is L divided by the load resistance Vout/Iout. This makes the
            // denominator the damped LC term 1 − ω²LC + jωL/R.
            double b = inductance * secondaryInductance / loadResistance;
            double d = inductance * frequency;
            int i = 0;
            for (double f : frequencies) {
                final double w = 2 * Math.PI * f;
                r[i] = Complex.divide(new Complex(a, a * w / Fz2), new Complex(1 - w * w * d, w * b));
                i++;
            }

            return r;
        } else {
            // Third-order model at the lowest input. Gain A and the ESR zero form the numerator,
            // and B through E are the coefficients of the cubic denominator in jω.
            double in = inputVoltage;
            double dutyCycle = dutyCycle(in);
            double a = this.slopeCompensation * loadResistance / (inductance * transconductance);
            double b = (in - loadResistance - diodeDrop) / (inductance * transconductance);
            double Fz2 = 1 / (frequency * esr);
            double m = loadResistance / secondaryInductance;
            double w2 = 1 / (inductance * Math.PI * Math.PI * capacitance * capacitance);
            double alfa = ((1 - dutyCycle) * a / b + 0.5 - dutyCycle) / (capacitance * inductance);
            double A = transconductance * m;
            double B = 1 + alfa * m;
            double C = frequency * m + w2 * m + alfa * inductance;
            double D = alfa * frequency * inductance * m + w2 * inductance;
            double E = w2 * frequency * inductance * m;
            int i = 0;
            for (double f : frequencies) {
                final double w = 2 * Math.PI * f;
                final double w2f = w * w;
                r[i] = Complex.divide(Complex.multiply(new Complex(A, 0), new Complex(1, w / Fz2)), new Complex(B - w2f * D, w * C - w * w2f * E));
                i++;
            }
            return r;
        }
    }

    @Override
    public final Parameter getParameter(final String name, final boolean common) {
        switch (name) {
            case "Cin":
                // The number arguments are passed through unchanged to Parameter. Two-value forms
                // pass the minimum first and the current value second, as L1 does with
                // minInductance and inductance.
                return new Parameter(this, name, 5, inputCapacitance, inputCapacitance);
            case "Ri":
                return new Parameter(this, name, TheApp.translate("PwrLblRippleV"), inRippleVoltage, inRippleVoltage);
            case "Cout":
                // Cout is stored in frequency.
                return new Parameter(this, name, 5, frequency, frequency);
            case "Ro":
                return new Parameter(this, name, TheApp.translate("PwrLblRippleV"), outRippleVoltage, outRippleVoltage);
            case "ESRcout":
                return new Parameter(this, name, 1, esr, esr);
            case "L1":
                return new Parameter(this, name, 9, minInductance, inductance);
            case "D1":
                return new Parameter(this, name, -12, diodeDrop, diodeDrop);
            case "Q1":
                return new Parameter(this, name, -50, "FET").
                        addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(maxSwitchVoltage())).
                        addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(rmsCurrent())).
                        addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakCurrent())).
                        addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(maxRippleCurrent()));
        }
        return null;
    }

    @Override
    public final void calculate(final ValueMap st) throws CircuitException {
        inputVoltage = st.getDouble("Vinmin");
        outputVoltage = st.getDouble("Vinmax");
        loadResistance = st.getDouble("Vout");
        secondaryInductance = st.getDouble("Iout");
        rippleRatio = st.getDouble("dImax") / 100; //       Internally it's ratio
        // The entered value is in kHz; it is stored in capacitance as Hz.
        capacitance = 1000 * st.getDouble("Fsw");   // kHz to Hz
        inRippleVoltage = 0.01 * Math.min(inputVoltage, outputVoltage);
        outRippleVoltage = 0.01 * loadResistance;

        // Lets the two input limits be entered in either order. Afterwards inputVoltage is the
        // lower one and outputVoltage the higher.
        if (inputVoltage > outputVoltage) { // swap input voltages
            final double tmp = inputVoltage;
            inputVoltage = outputVoltage;
            outputVoltage = tmp;
        }
        // The lowest input minus the diode drop must exceed the output. With the defaults, 10 −
        // 0.5 = 9.5 > 5, so the design is accepted.
        if (inputVoltage - diodeDrop <= loadResistance) {
            throw new CircuitException(TheApp.translateFormat("PwrExVoutMustBeLess1", Units.formatVoltage(inputVoltage - diodeDrop)));
        }
    }

    @Override
    public final void updateValues(final double[] state, final double[] voltages) {
    }

    @Override
    public final void computeParts(final double[] voltages, final double[] currents) {
        double in = outputVoltage, dutyCycle = dutyCycle(in);
        // inductor
        inductance = (in - loadResistance) * dutyCycle / (capacitance * rippleRatio * secondaryInductance);
        // Records the computed inductance as the floor that applyParameter enforces for L1.
        minInductance = inductance;
        // output capacitor
        frequency = inductorRippleCurrent(in) / (8 * capacitance * outRippleVoltage);
        // input capacitor
        inputCapacitance = secondaryInductance * dutyCycle(inputVoltage) / (inRippleVoltage * capacitance);
        // ESR is set equal to the output capacitor's reactance at the switching frequency.
        esr = capReactance();
    }

    @Override
    public final void applyParameter(final String name, final double value, final double[] voltages, final double[] currents) throws CircuitException {
        if (value <= 0) {
            throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", name, Units.formatGeneral(value)));
        }

        switch (name) {
            case "Cin":
                inputCapacitance = value;
                inRippleVoltage = secondaryInductance * dutyCycle(inputVoltage) / (inputCapacitance * capacitance);
                break;
            case "Ri":
                // Each ripple voltage must stay below half of its rail: the lowest input for Ri,
                // the output voltage for Ro.
                if (value >= 0.5 * inputVoltage) {
                    throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(0.5 * inputVoltage)));
                }
                inRippleVoltage = value;
                inputCapacitance = secondaryInductance * dutyCycle(inputVoltage) / (inRippleVoltage * capacitance);
                break;
            case "Cout":
                frequency = value;
                outRippleVoltage = inductorRippleCurrent(outputVoltage) / (8 * capacitance * frequency);
                break;
            case "Ro":
                if (value >= 0.5 * loadResistance) {
                    throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(0.5 * loadResistance)));
                }
                outRippleVoltage = value;
                frequency = inductorRippleCurrent(outputVoltage) / (8 * capacitance * outRippleVoltage);
                esr = capReactance();
                break;
            case "ESRcout":
                esr = value;
                break;
            case "L1":
                // The inductor may be raised but not lowered below the computed value. Less ripple
                // then shrinks Cout. Cin is recomputed at the highest input with an extra term for
                // the inductor ripple.
                if (value < minInductance) {
                    throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(minInductance)));
                }
                inductance = value;
                double diL = inductorRippleCurrent(outputVoltage);
                frequency = diL / (8 * capacitance * outRippleVoltage);
                inputCapacitance = secondaryInductance * dutyCycle(outputVoltage) / (25 * inRippleVoltage * capacitance) + diL / (4 * inRippleVoltage * capacitance);
                esr = capReactance();
                break;
            case "D1":
                // Applies the same rule as calculate with the new drop. computeParts then resizes
                // every part, which resets L1 and any other overrides.
                if (inputVoltage - value <= loadResistance) {
                    throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(inputVoltage - loadResistance)));
                }
                diodeDrop = value;
                computeParts(voltages, currents);
                break;
        }
    }

    @Override
    public final void setParameter(final String name, final double value) throws CircuitException {
        // Always throws, so setting a parameter by name is not supported here.
        throw new CircuitException();
    }

    @Override
    public final ArrayList getParameters() {
        final ArrayList<Parameter> ts = new ArrayList<>();
        final double i = rmsCurrent();
        final double i2 = peakCurrent();
        ts.add(new Parameter(this, "Q1", 48, Units.formatVoltage(outputVoltage + diodeDrop) + "/" + Units.formatCurrent(i) + "/" + Units.formatCurrent(i2)).
                addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(maxSwitchVoltage())).
                addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(i)).
                addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakCurrent())).
                addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(maxRippleCurrent())));
        // Diode average and RMS use the off fraction at the highest input. The RMS term is a
        // trapezoid: sqrt((1−D)(I² + ΔI²/12)).
        ts.add(new Parameter(this, "D1", 45, Units.formatVoltage(outputVoltage + diodeDrop) + "/" + Units.formatCurrent(diodeCurrent(outputVoltage)) + "/" + Units.formatCurrent(i2)).
                addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(diodeDrop)).
                addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(outputVoltage + diodeDrop)).
                addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(diodeCurrent(outputVoltage))).
                addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(Math.sqrt((1 - dutyCycle(outputVoltage)) * (12 * secondaryInductance * secondaryInductance + maxRippleCurrent() * maxRippleCurrent())) / (2 * Math.sqrt(3)))).
                addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(i2)).
                addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(diodePower(outputVoltage))));
        // Ripple current is Iout·sqrt(Vout·(Vin−Vout))/Vin, which is Iout·sqrt(D(1−D)) without the
        // diode. The ESR figure is Cin's reactance at the switching frequency.
        ts.add(new Parameter(this, "Cin", 5, inputCapacitance, inputCapacitance).
                addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(outputVoltage + 0.5 * inRippleVoltage)).
                addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(secondaryInductance * Math.sqrt(loadResistance * (inputVoltage - loadResistance)) / inputVoltage)).
                addExtra(TheApp.translate("ICEsr"), Units.formatResistance(1 / (2 * Math.PI * capacitance * inputCapacitance))));
        // RMS of a triangular ripple is ΔI/√12 = ΔI/(2√3).
        ts.add(new Parameter(this, "Cout", 5, frequency, frequency).
                addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(loadResistance + 0.5 * outRippleVoltage)).
                addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(inductorRippleCurrent(outputVoltage) / (2 * Math.sqrt(3)))).
                addExtra(TheApp.translate("ICEsr"), Units.formatResistance(esr)));
        // Inductor RMS is sqrt(I² + ΔI²/12), the DC output current plus the triangular ripple.
        ts.add(new Parameter(this, "L1", 9, minInductance, inductance).
                addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(Math.sqrt(12 * secondaryInductance * secondaryInductance + maxRippleCurrent() * maxRippleCurrent()) / (2 * Math.sqrt(3)))).
                addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(peakCurrent())));
        ts.add(new Parameter(this, "Vi", -51, Units.formatVoltage(inputVoltage) + "…" + Units.formatVoltage(outputVoltage)));
        // Input power at each input extreme, divided by that voltage to give the input current
        // range.
        final double i3 = inputPower(inputVoltage);
        final double i4 = inputPower(outputVoltage);
        ts.add(new Parameter(this, "Ii", -51, Units.formatCurrent(i3 / inputVoltage) + "…" + Units.formatCurrent(i4 / outputVoltage)));
        ts.add(new Parameter(this, "Pi", -51, Units.formatPower(i3) + "…" + Units.formatPower(i4)));
        ts.add(new Parameter(this, "Ri", -51, TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(inRippleVoltage))));
        ts.add(new Parameter(this, "Vo", -51, Units.formatVoltage(loadResistance)));
        ts.add(new Parameter(this, "Io", -51, Units.formatCurrent(secondaryInductance)));
        ts.add(new Parameter(this, "Po", -51, Units.formatPower(loadResistance * secondaryInductance)));
        ts.add(new Parameter(this, "Ro", -51, TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(outRippleVoltage))));
        // Switching frequency and period; capacitance holds the frequency in Hz.
        ts.add(new Parameter(this, "Fsw", -51, TheApp.translateFormat("PwrConvSchF1", Units.formatFrequency(capacitance))));
        ts.add(new Parameter(this, "T", -51, TheApp.translateFormat("PwrConvSchT1", Units.formatTime(1 / capacitance))));
        // The highest input gives the minimum duty cycle and the lowest input gives the maximum.
        // Each is reported with its on and off times per period.
        final double i5 = dutyCycle(outputVoltage);
        ts.add(new Parameter(this, "Dmin", -51, TheApp.translateFormat("PwrConvSchDCmin3",
                Units.formatPercent(100 * i5), Units.formatTime(i5 / capacitance), Units.formatTime((1 - i5) / capacitance))));
        final double i6 = dutyCycle(inputVoltage);
        ts.add(new Parameter(this, "Dmax", -51, TheApp.translateFormat("PwrConvSchDCmax3",
                Units.formatPercent(100 * i6), Units.formatTime(i6 / capacitance), Units.formatTime((1 - i6) / capacitance))));
        final double i7 = inductorRippleCurrent(inputVoltage);
        final double i8 = inductorRippleCurrent(outputVoltage);
        ts.add(new Parameter(this, "Ir", -51, TheApp.translateFormat("PwrConvSchIripple4", Units.formatCurrent(i7),
                Units.formatCurrent(i8), Units.formatPercent(100 * i7 / secondaryInductance), Units.formatPercent(100 * i8 / secondaryInductance))));
        // 2·L·fsw/(1 − D) at the highest input is the buck boundary load resistance between
        // continuous and discontinuous conduction. Vout divided by it gives the matching minimum
        // load current.
        final double i9 = 2 * inductance * capacitance / (1 - dutyCycle(outputVoltage));
        ts.add(new Parameter(this, "Rmax", -51, TheApp.translateFormat("PwrConvSchMinLoad2", Units.formatResistance(i9), Units.formatCurrent(loadResistance / i9))));
        return ts;
    }

    @Override
    public final ArrayList getSchematicShapes() {
        final ArrayList elm = new ArrayList<>();
        elm.add(new CompositeElement(275, 275, SchematicShape.MOSFET_ALT, "Q1", -50, -25, -70, 35)); //Q1
        elm.add(new CompositeElement(350, 175, SchematicShape.ZENER_FLIPPED, "D1", 25, 0, 25, -20, //D1
                new ChildSpec[]{new ChildSpec(TheApp.translate("ICVfrw"), 25, -40), new ChildSpec(TheApp.translate("ICPwrDissipation"), 25, -60)}));
        elm.add(new CompositeElement(50, 275, SchematicShape.CAPACITOR_ALT, "Cin", -40, 0, 10, 0, //Cin
                new ChildSpec[]{new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40), new ChildSpec(TheApp.translate("ICEsr"), 10, -60)}));
        elm.add(new CompositeElement(625, 275, SchematicShape.CAPACITOR_ALT, "Cout", -55, 0, 10, 0, //Cout
                new ChildSpec[]{new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40), new ChildSpec(TheApp.translate("ICEsr"), 10, -60)}));
        elm.add(new CompositeElement(625, 200, SchematicShape.RESISTOR_ALT, "ESRcout", 20, -20, 20, -40)); //ESRcout
        elm.add(new CompositeElement(450, 300, SchematicShape.INDUCTOR, "L1", 0, 20, 30, 20, //L1
                new ChildSpec[]{new ChildSpec(TheApp.translate("ICIrms"), 0, -30), new ChildSpec(TheApp.translate("ICIpeak"), 0, -50)}));
        elm.add(new CompositeElement(50, 225, SchematicShape.GROUND));
        elm.add(new CompositeElement(350, 125, SchematicShape.GROUND));
        elm.add(new CompositeElement(625, 125, SchematicShape.GROUND));
        // wires
        elm.add(new Polyline(new float[]{0, 200}, new float[]{300, 300}));
        elm.add(new Polyline(new float[]{300, 425}, new float[]{300, 300}));
        elm.add(new Polyline(new float[]{350, 350}, new float[]{200, 300}));
        elm.add(new Polyline(new float[]{575, 725}, new float[]{300, 300}));
        // dots
        elm.add(new Dot(50, 300));
        elm.add(new Dot(350, 300));
        elm.add(new Dot(625, 300));
        // waves
        addWaveA(elm, 200, 350);
        addWaveB(elm, 200, 125);
        addWaveC(elm, 450, 350);
        elm.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[]{675, 725}, new float[]{25, 25}));
        elm.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[]{675, 725}, new float[]{0, 0}));
        addWaveC(elm, 600, 0);
        // labels
        elm.add(new TextElement("Vi", 0, 350, (byte) 0));
        elm.add(new TextElement("Ii", 0, 330, (byte) 0));
        elm.add(new TextElement("Pi", 0, 310, (byte) 0));
        elm.add(new CompositeElement(0, 150, "Ri"));
        elm.add(new TextElement("Vo", 625, 350, (byte) 0));
        elm.add(new TextElement("Io", 625, 330, (byte) 0));
        elm.add(new TextElement("Po", 625, 310, (byte) 0));
        elm.add(new CompositeElement(725, 50, "Ro", 1));
        elm.add(new TextElement("Fsw", 0, 100, (byte) 0));
        elm.add(new TextElement("T", 0, 75, (byte) 0));
        elm.add(new TextElement("Dmin", 0, 25, (byte) 0));
        elm.add(new TextElement("Dmax", 0, 0, (byte) 0));
        elm.add(new TextElement("Ir", 0, -25, (byte) 0));
        elm.add(new TextElement("Rmax", 0, -50, (byte) 0));
        return elm;
    }

}
