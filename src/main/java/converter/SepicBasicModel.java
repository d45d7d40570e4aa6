/*
 * Sizes a SEPIC converter and models its small-signal response, with the two inductors treated as
 * coupled (K set to 0.99 by calculate, editable later) or uncoupled. calculate must run first: it
 * copies the user inputs into inherited fields, several of which hold other quantities than their
 * names say. computeParts then derives L1, L2, Cdc, Cout and its ESR and calls resetStats, which
 * runs updateCurrentStats at the highest and then the lowest input voltage and keeps worst-case
 * stresses in instance fields. getParameter, getParameters and getSchematicShapes read that shared
 * state for display, while applyParameter validates one edit, stores it and recomputes what
 * depends on it. getPoleFrequencies, getZeroFrequencies and solve evaluate the transfer function
 * from the same fields, with formulas chosen by the inherited enabled flag.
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
 * Inherited fields are reused with other meanings, as calculate shows: inputVoltage and
 * outputVoltage hold the lowest and highest input voltage, loadResistance the output voltage,
 * secondaryInductance the output current, capacitance the switching frequency in hertz, frequency
 * the output capacitance, esr that capacitor's ESR, inputCapacitance Cin, and inputResistance and
 * outputResistance the allowed input and output ripple voltages.
 */
final class SepicBasicModel extends PwmConverterModel
{
    // Basic SEPIC converter with coupled or uncoupled inductors.
    private SepicInductorCoupling couplingMode = SepicInductorCoupling.Coupled;
    
    // Configuration.
    private double dImaxL1Ratio = 0, dImaxL2Ratio = 0, diodeVf = 0.5, inputResistance = 0, outputResistance = 0, couplingK = 0;
    
    // Minimum and chosen component values.
    private double l1Min = 0, l1Inductance = 0, l2Min = 0, l2Inductance = 0;
    /**
     * cdcMin is the charge-based minimum from updateEsrBound; cdcCap is the chosen value, and
     * every path that sets it keeps it at or above cdcMin.
     */
    private double cdcMin = 0, cdcCap = 0;
    
    // Worst-case stress values.
    private double il1Rms = 0, il1Peak = 0, il1Ripple = 0, il1RippleVmax = 0;
    /**
     * The ripple fields hold the ripple of the last updateCurrentStats call, which resetStats
     * makes the lowest-input one; the RippleVmax copies keep the value from the highest-input
     * call.
     */
    private double il2Rms = 0, il2Peak = 0, il2Ripple = 0, il2RippleVmax = 0;
    /**
     * q1Ripple is the switch current swing at whichever operating point gave the largest q1Irms,
     * not the largest swing seen.
     */
    private double q1Irms = 0, q1Ipeak = 0, q1Ripple = 0, q1Vmax = 0;
    /**
     * Diode average current, RMS current and conduction loss, each the maximum over the operating
     * points run.
     */
    private double d1Avg = 0, d1Rms = 0, d1Power = 0;
    /**
     * RMS ripple currents of the input, coupling and output capacitors, each a running maximum.
     */
    private double cinRippleRms = 0, cdcRippleRms = 0, coutRippleRms = 0;
    /**
     * totalPower is overwritten on each stats call and ends at the lowest input; totalPowerMax is
     * the copy taken after the highest-input call. Both are output power plus diode loss.
     */
    private double cdcVmax = 0, totalPower = 0, totalPowerMax = 0;
    
    /**
     * Registers the user inputs under the keys that calculate reads back, each with a text
     * default, and the coupling choice as an entry listing every SepicInductorCoupling value.
     */
    SepicBasicModel()
    {
        super(Topology.SepicBasic);
        
        final ValueMap m = getState();
        
        m.put("Vinmin", new PropertyItem("PwrInVinMin", "8", 1/10.0, 500));
        m.put("Vinmax", new PropertyItem("PwrInVinMax", "18", 1/10.0, 500));
        m.put("Vout", new PropertyItem("PwrInVout", "12", 1/10.0, 500));
        m.put("Iout", new PropertyItem("PwrInIout", "1", 1/1000.0, 500));
        m.put("L", new PropertyItem("PwrConvInSepicL", SepicInductorCoupling.Coupled, SepicInductorCoupling.values()));
        m.put("Fsw", new PropertyItem("PwrConvInFswK", "500", 10, 10000));
        m.put("dImaxL1", new PropertyItem("PwrConvInDImax1", "25", 1, 200));
        m.put("dImaxL2", new PropertyItem("PwrConvInDImax2", "25", 1, 200));
    }
    
    /**
     * Continuous-mode duty cycle D = (Vout+Vf)/(Vin+Vout+Vf), with loadResistance as the output
     * voltage. With Vout=12 and Vf=0.5, Vin=8 gives 12.5/20.5 ≈ 0.61 and Vin=18 gives 12.5/30.5 ≈
     * 0.41, so the lowest input voltage gives the largest duty.
     */
    private double dutyCycle(final double v)
    {
        return (loadResistance+diodeVf)/(v+loadResistance+diodeVf);
    }
    
    // Input-side current for the given input voltage and output current.
    private double loadRatio(final double v, final double i)
    {
        // Balances input and output power including the diode drop: Iout·(Vout+Vf)/Vin, so 1 A at
        // Vin=8 gives 12.5/8 ≈ 1.56 A.
        return i*(loadResistance+diodeVf)/v;
    }
    
    /**
     * Output voltage times output current, 12 W with the defaults.
     */
    private double outputPower()
    {
        return loadResistance*secondaryInductance;
    }
    
    /**
     * Reactance of the output capacitor at the switching frequency, 1/(2π·Fsw·Cout); computeParts
     * and the Ro edit store it as the ESR.
     */
    private double outputReactance()
    {
        return 1.0/(2.0*Math.PI*capacitance*frequency);
    }
    
    /**
     * Right-half-plane zero in hertz; M is the mutual inductance K·√(L1·L2).
     */
    private double rightHalfPlaneZero()
    {
        final double vin = inputVoltage, dc = dutyCycle(vin);
        final double m = couplingK*Math.sqrt(l1Inductance*l2Inductance);
        
        if (enabled)
            return (dc-1)*vin*vin/(2*Math.PI*secondaryInductance*((dc-1)*m-dc*l1Inductance)*(vin-(dc-1)*diodeVf));
        
        // When enabled is false, (L1+M) and (L2+M) are combined in parallel, and the result equals
        // -num0/(2π·num1) of solve's numerator: the bracket below is num1/rR and
        // transconductance-h is num0/rR. Local c, c_2 and c_3 play the parts of solve's c_2, c_3
        // and c_5.
        final double l_1_2 = l1Inductance+m, l_2_2 = l2Inductance+m;
        final double l_1_2_2 = l_1_2*l_2_2/(l_1_2+l_2_2);
        final double ioY = (slopeCompensation*loadResistance)/(l_1_2_2*transconductance), vinY = vin/(l_1_2_2*transconductance);
        final double a = secondaryInductance+loadRatio(vin, secondaryInductance), b = loadResistance+vin+diodeVf, c = ((1-dc)*ioY/vinY+0.5-dc)/(capacitance*l_1_2_2);
        final double c_2 = a/b-c*dc, c_3 = dc*c-dc*(1-dc)/(2*capacitance*l_1_2_2);
        final double e = dc*(c_3-a/b);
        final double h = transconductance*dc;
        
        return 1.0/((transconductance*e*l1Inductance-transconductance*e*m-h*c*m-h*c_3*l1Inductance+h*c_3*m-transconductance*c_2*m)*-(2*Math.PI)/(transconductance-h));
    }
    
    /**
     * Passes the switching frequency, the output voltage and the parallel combination of L1+M and
     * L2+M to applyParams, the same effective inductance the formulas for enabled false use.
     */
    @Override public final PwmSettings derive(final PwmSettings r) throws CircuitException
    {
        final double m = couplingK*Math.sqrt(l1Inductance*l2Inductance);
        final double l_1_2 = l1Inductance+m, l_2_2 = l2Inductance+m;
        final double l_1_2_2 = l_1_2*l_2_2/(l_1_2+l_2_2);
        
        return applyParams(r, capacitance, loadResistance, l_1_2_2);
    }
    
    /**
     * Names line up one for one with getPoleFrequencies: a single entry only when enabled is set
     * and K is at least 1, two otherwise.
     */
    @Override public final String[] getPoleNames()
    {
        if (enabled)
        {
            if (couplingK >= 1)
                return new String[] { "Fdp" };
            
            return new String[] { "Fp1", "Fdp2" };
        }
        
        return new String[] { "Fp1", "Fdp2" };
    }
    
    @Override public final double[] getPoleFrequencies()
    {
        final double vin = inputVoltage;
        final double m = couplingK*Math.sqrt(l1Inductance*l2Inductance);
        final double dc = dutyCycle(vin);
        
        if (enabled)
        {
            final double dcS = dc*dc, dc_2 = 1-dc, dc_2S = dc_2*dc_2;
            final double k_2 = 1-couplingK*couplingK;
            // wn_p is 1/√gTerm, the same expression solve uses as its ω² denominator coefficient,
            // so 1-ω²·gTerm vanishes at wn_p.
            final double wn_p = 1/Math.sqrt((dc_2S*(frequency+cdcCap)*l2Inductance-((frequency+cdcCap)*dcS-(frequency+2*cdcCap)*dc+cdcCap)*2*m-(2*cdcCap*dc-(frequency+cdcCap)*dcS-cdcCap)*l1Inductance)/dc_2S);
            final double wp1_p;
            
            // At K=1 the factor k_2 is zero, which makes the square root below zero and the second
            // pole infinite, so only the first is returned.
            if (couplingK >= 1)
                return new double[] { wn_p/(2*Math.PI) };
            else
                wp1_p = 1/(wn_p*Math.sqrt(k_2*cdcCap*frequency*l1Inductance*l2Inductance/dc_2S));
            
            return new double[] { wn_p/(2*Math.PI), wp1_p/(2*Math.PI) };
        }
        
        // When enabled is false, the two poles come from solve's denominator: n, j and i equal
        // den0, den1 and den3 there, giving a low pole at den0/(2π·den1) and a higher one at
        // √(den1/den3)/(2π).
        final double l_1_2 = l1Inductance+m, l_2_2 = l2Inductance+m;
        final double l_1_2_2 = l_1_2*l_2_2/(l_1_2+l_2_2);
        final double ioY = (slopeCompensation*loadResistance)/(l_1_2_2*transconductance), vinY = vin/(l_1_2_2*transconductance), rR = loadResistance/secondaryInductance;
        final double a = secondaryInductance+loadRatio(vin, secondaryInductance), b = loadResistance+vin+diodeVf, c = 1/(l_1_2_2*Math.PI*Math.PI*capacitance*capacitance), c_2 = ((1-dc)*ioY/vinY+0.5-dc)/(capacitance*l_1_2_2);
        final double c_3 = a/b-c_2*dc, c_5 = dc*c_2-dc*(1-dc)/(2*capacitance*l_1_2_2);
        final double e = dc*(c_5-a/b);
        final double n = (e+c_2-c_5+c_3)*rR+1;
        final double j = (frequency+c+(c_2*e+c_3*c_5)*l1Inductance)*rR+e*(l2Inductance+l1Inductance-m*2)+c_2*l2Inductance+(c_3-c_5)*(l2Inductance-m);
        final double i = ((frequency*cdcCap+c*cdcCap)*(l2Inductance+l1Inductance-m*2)+(c_2*e+c_3*c_5)*(cdcCap+frequency)*(l1Inductance*l2Inductance-m*m)+c*frequency*l2Inductance)*rR+(c_2*cdcCap+e*c)*(l1Inductance*l2Inductance-m*m);
        
        final double wp1_p, wp2_p;
        
        wp1_p = n/(j*(2*Math.PI));
        wp2_p = 1/((2*Math.PI)*Math.sqrt(i/j));
        
        return new double[] { wp1_p, wp2_p };
    }
    
    /**
     * Counts match getZeroFrequencies in both branches: two zeros when K is at least 1, three
     * otherwise.
     */
    @Override public final String[] getZeroNames()
    {
        if (enabled)
        {
            if (couplingK >= 1)
                return new String[] { "Fz.esr", "Frhpz" };
            
            return new String[] { "Fz.esr", "Fdz", "Frhpz" };
        }
        
        if (couplingK >= 1)
            return new String[] { "Fz.esr", "Frhpz" };
        
        return new String[] { "Fz.esr", "Fdz", "Frhpz" };
    }
    
    @Override public final double[] getZeroFrequencies()
    {
        final double vin = inputVoltage, k = couplingK;
        // ESR zero of the output capacitor, 1/(2π·Cout·ESR).
        final double wz_1 = 1/(2*Math.PI*frequency*esr);
        
        if (enabled)
        {
            // At K=1 the (1-k·k) factor in wz_p_2 would be zero and divide by zero, so the
            // coupling zero is left out and only the ESR and right-half-plane zeros are returned.
            if (couplingK >= 1)
            {
                final double wz_1_2 = rightHalfPlaneZero();
                
                return new double[] { 1/(2*Math.PI*frequency*esr), wz_1_2 };
            }
            
            final double dc = dutyCycle(vin);
            final double wz_p_2 = Math.sqrt((1-dc)*k*Math.sqrt(l2Inductance)+dc*Math.sqrt(l1Inductance))/(2*Math.PI*Math.sqrt(cdcCap*l2Inductance*(1-k*k)*Math.sqrt(l1Inductance)));
            
            return new double[] { wz_1, wz_p_2, rightHalfPlaneZero() };
        }
        
        if (couplingK >= 1)
            return new double[] { wz_1, rightHalfPlaneZero() };
        
        // The coupling zero comes from solve's numerator: n and p are num1/rR and num3/rR, so the
        // zero sits at √(num1/num3)/(2π).
        final double m = couplingK*Math.sqrt(l1Inductance*l2Inductance);
        final double l_1_2 = l1Inductance+m, l_2_2 = l2Inductance+m;
        final double l_1_2_2 = l_1_2*l_2_2/(l_1_2+l_2_2);
        final double ioY = (slopeCompensation*loadResistance)/(l_1_2_2*transconductance), vinY = vin/(l_1_2_2*transconductance);
        final double dc = dutyCycle(vin);
        final double a = secondaryInductance+loadRatio(vin, secondaryInductance), b = loadResistance+vin+diodeVf, c = ((1-dc)*ioY/vinY+0.5-dc)/(capacitance*l_1_2_2);
        final double c_2 = a/b-c*dc, c_3 = dc*c-dc*(1-dc)/(2*capacitance*l_1_2_2);
        final double e = dc*(c_3-a/b);
        final double h = transconductance*dc;
        final double n = (transconductance*e-h*c_3)*(l1Inductance-m)-(h*c+transconductance*c_2)*m;
        final double p = (h*c+transconductance*c_2)*cdcCap*(m*m-l1Inductance*l2Inductance);
        
        return new double[] { wz_1, 1/((2*Math.PI)*Math.sqrt(p/n)), rightHalfPlaneZero() };
    }
    
    /**
     * Fills r[i] with the complex transfer function at f[i] hertz (ω = 2πf) and returns r; r must
     * hold at least f.length entries, and an empty f leaves it untouched. Each value is
     * first·second/third, with first carrying the ESR zero.
     */
    @Override public final Complex[] solve(final double[] f, final Complex[] r)
    {
        if (enabled)
        {
            final double vin = inputVoltage;
            final double m = couplingK*Math.sqrt(l1Inductance*l2Inductance);
            final double rR = loadResistance/secondaryInductance;
            final double dc = dutyCycle(vin);
            final double dcS = dc*dc, dc_2 = dc-1, dc_2S = dc_2*dc_2;
            final double k_2 = 1-couplingK*couplingK;
            
            // dc_2 is D-1, so dc_2S is (1-D)². esrC_o is the gain Vin/((1-D)²·Vramp) and esrW is
            // 1/(Cout·ESR), so first becomes gain·(1 + jω·Cout·ESR).
            final double esrC_o = vin/(dc_2S*rampVoltage), esrW = 1/(frequency*esr), cTerm = cdcCap*(l2Inductance-m*2+l1Inductance), dTerm = -k_2*cdcCap*l1Inductance*l2Inductance*secondaryInductance*(vin-dc_2*diodeVf)/(-dc_2*vin*vin);
            // gTerm is the expression whose inverse square root getPoleFrequencies reports as
            // wn_p.
            final double eTerm = (secondaryInductance*(dc*l1Inductance-dc_2*m)*(vin-dc_2*diodeVf)/(dc_2*vin*vin)), fTerm = (dcS*l1Inductance+dc_2S*l2Inductance-dc*2*dc_2*m)/(dc_2S*rR), gTerm = (dc_2S*(frequency+cdcCap)*l2Inductance-((frequency+cdcCap)*dcS-(frequency+2*cdcCap)*dc+cdcCap)*2*m-(2*cdcCap*dc-(frequency+cdcCap)*dcS-cdcCap)*l1Inductance)/dc_2S;
            final double hTerm = k_2*cdcCap*l1Inductance*l2Inductance/(dc_2S*rR), iTerm = k_2*cdcCap*frequency*l1Inductance*l2Inductance/dc_2S;
            
            for (int i = 0, l = f.length; i < l; i++)
            {
                final double w = 2*Math.PI*f[i], wSq = w*w;
                // Real parts take the even powers of s=jω and imaginary parts the odd ones, so ω²
                // terms subtract and ω⁴ terms add.
                final Complex first = new Complex(esrC_o, esrC_o*w/esrW), second = new Complex(1-wSq*cTerm, w*eTerm-w*wSq*dTerm);
                final Complex third = new Complex(1-wSq*gTerm+wSq*wSq*iTerm, w*fTerm-w*wSq*hTerm);
                
                r[i] = Complex.divide(Complex.multiply(first, second), third);
            }
            
            return r;
        }
        
        final double vin = inputVoltage;
        final double m = couplingK*Math.sqrt(l1Inductance*l2Inductance);
        final double l_1_2 = l1Inductance+m, l_2_2 = l2Inductance+m;
        final double l_1_2_2 = l_1_2*l_2_2/(l_1_2+l_2_2);
        final double ioY = (slopeCompensation*loadResistance)/(l_1_2_2*transconductance), vinY = vin/(l_1_2_2*transconductance), dc = dutyCycle(vin);
        // esrC_o here is 1/(Cout·ESR), so first below is 1 + jω·Cout·ESR with unit gain; at f=0
        // the result is num0/den0.
        final double esrC_o = 1/(frequency*esr), rR = loadResistance/secondaryInductance;
        final double a = secondaryInductance+loadRatio(vin, secondaryInductance), b = loadResistance+vin+diodeVf, c = 1/(l_1_2_2*Math.PI*Math.PI*capacitance*capacitance), c_2 = ((1-dc)*ioY/vinY+0.5-dc)/(capacitance*l_1_2_2);
        final double c_3 = a/b-c_2*dc, c_5 = dc*c_2-dc*(1-dc)/(2*capacitance*l_1_2_2);
        final double e = dc*(c_5-a/b);
        final double lDc = transconductance*dc;
        // lSum is L1+L2-2M and lDet is L1·L2-M² = (1-K²)·L1·L2, which is zero at K=1.
        final double lSum = l2Inductance+l1Inductance-m*2, lDet = l1Inductance*l2Inductance-m*m;
        
        // Numerator polynomial coefficients.
        final double num0 = (transconductance-lDc)*rR;
        final double num1 = ((transconductance*e-lDc*c_5)*(l1Inductance-m)-(lDc*c_2+transconductance*c_3)*m)*rR;
        final double num2 = (lDc*cdcCap*(m*2-l2Inductance-l1Inductance)+transconductance*cdcCap*lSum-lDc*c*m)*rR;
        final double num3 = (lDc*c_2+transconductance*c_3)*cdcCap*(m*m-l1Inductance*l2Inductance)*rR;
        final double num4 = lDc*c*cdcCap*(m*m-l1Inductance*l2Inductance)*rR;
        
        // Denominator polynomial coefficients.
        final double den0 = (e+c_2-c_5+c_3)*rR+1;
        final double den1 = (frequency+c+(c_2*e+c_3*c_5)*l1Inductance)*rR+e*lSum+c_2*l2Inductance+(c_3-c_5)*(l2Inductance-m);
        final double den2 = (((e+c_2-c_5+c_3)*cdcCap+e*frequency)*lSum+frequency*(c_2*l2Inductance+(c_3-c_5)*(l2Inductance-m))+e*c*l1Inductance)*rR+cdcCap*lSum+c*l2Inductance+(c_2*e+c_3*c_5)*lDet;
        final double den3 = ((frequency*cdcCap+c*cdcCap)*lSum+(c_2*e+c_3*c_5)*(cdcCap+frequency)*lDet+c*frequency*l2Inductance)*rR+(c_2*cdcCap+e*c)*lDet;
        final double den4 = ((c_2*frequency*cdcCap+e*c*cdcCap+e*c*frequency)*rR+c*cdcCap)*lDet;
        final double den5 = c*frequency*cdcCap*lDet*rR;
        
        for (int i2 = 0, l = f.length; i2 < l; i2++)
        {
            final double w = (2*Math.PI)*f[i2];
            final double wSq = w*w;
            final Complex first, second, third;
            
            first = new Complex(1, w/esrC_o);
            // With s = jω, s² = -ω², s³ = -jω³, s⁴ = ω⁴ and s⁵ = jω⁵, which gives the alternating
            // signs; the denominator reaches fifth order while the numerator stops at fourth.
            second = new Complex(num0-wSq*num2+wSq*wSq*num4, w*num1-w*wSq*num3);
            third = new Complex(den0-wSq*den2+wSq*wSq*den4, w*den1-w*wSq*den3+w*wSq*wSq*den5);
            
            r[i2] = Complex.divide(Complex.multiply(first, second), third);
        }
        
        return r;
    }
    
    /**
     * Looks up one component by id for display; unknown ids give null. Cdc, L1 and L2 pass the
     * computed minimum and the chosen value, other entries pass the same value twice; Cout reports
     * the frequency field, which holds the output capacitance.
     */
    @Override public final Parameter getParameter(final String id, final boolean internal)
    {
        switch (id)
        {
        case "ESRcout":
            return new Parameter(this, id, 1, esr, esr);
        case "Cin":
            return new Parameter(this, id, 5, inputCapacitance, inputCapacitance);
        case "Cdc":
            return new Parameter(this, id, 5, cdcMin, cdcCap);
        case "Cout":
            return new Parameter(this, id, 5, frequency, frequency);
        case "L1":
            return new Parameter(this, id, 9, l1Min, l1Inductance);
        case "Q1":
            return new Parameter(this, id, -50, "nFET").addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(q1Vmax)).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(q1Irms)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(q1Ipeak)).addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(q1Ripple));
        case "Ri":
            return new Parameter(this, id, -12, inputResistance, inputResistance);
        case "Ro":
            return new Parameter(this, id, -12, outputResistance, outputResistance);
        case "D1":
            return new Parameter(this, id, -12, diodeVf, diodeVf);
        case "L2":
            return new Parameter(this, id, 9, l2Min, l2Inductance);
        case "K":
            return new Parameter(this, id, -41, couplingK, couplingK);
        }
        
        return null;
    }
    
    /**
     * Must run before computeParts, which reads every field set here. Percent inputs become
     * fractions (25 → 0.25), and the Fsw entry times 1000 goes into capacitance, which the rest of
     * the code treats as hertz through period = 1/capacitance.
     */
    @Override public final void calculate(final ValueMap m) throws CircuitException
    {
        couplingMode = (SepicInductorCoupling)m.getObject("L");
        inputVoltage = m.getDouble("Vinmin");
        outputVoltage = m.getDouble("Vinmax");
        loadResistance = m.getDouble("Vout");
        secondaryInductance = m.getDouble("Iout");
        dImaxL1Ratio = m.getDouble("dImaxL1")/100.0;
        dImaxL2Ratio = m.getDouble("dImaxL2")/100.0;
        capacitance = m.getDouble("Fsw")*1000;
        // Allowed ripple voltages are 1% of the lower input voltage and of the output voltage,
        // 0.08 V and 0.12 V with the defaults; the min gives the right value even before the swap
        // below.
        inputResistance = Math.min(inputVoltage, outputVoltage)*0.01;
        outputResistance = loadResistance*0.01;
        
        // Swaps so that inputVoltage is the lowest and outputVoltage the highest input voltage
        // even when they are entered reversed; later code assumes that order.
        if (inputVoltage > outputVoltage)
        {
            final double v_q1 = inputVoltage;
            
            inputVoltage = outputVoltage;
            outputVoltage = v_q1;
        }
        
        // Any mode other than Uncoupled is handled as coupled: both ripple ratios fall to the
        // tighter one (25% and 40% give 25% for both) and K becomes 0.99.
        switch (couplingMode)
        {
        case Uncoupled:
            couplingK = 0;
            break;
        default:
            dImaxL1Ratio = dImaxL2Ratio = Math.min(dImaxL1Ratio, dImaxL2Ratio);
            
            couplingK = 0.99;
            break;
        }
    }
    
    @Override public final void updateValues(final double n[], final double i[])
    {
    }
    
    /**
     * Computes currents and stresses at one input voltage inv and output current ioutv and merges
     * them into the worst-case fields, mostly with Math.max so that repeated calls keep the
     * largest value. Effective inductances are L1+M and L2+M.
     */
    private void updateCurrentStats(final double inv, final double ioutv)
    {
        final double m = couplingK*Math.sqrt(l1Inductance*l2Inductance);
        final double l_1_2 = l1Inductance+m, l_2_2 = l2Inductance+m;
        final double period = 1/capacitance;
        final double loadRatio = loadRatio(inv, ioutv);
        
        // Ramp times for discontinuous operation; fall back to continuous mode when they fill the period.
        final double tRamp = Math.sqrt(ioutv*2*l_1_2*l_2_2*capacitance*(loadResistance+diodeVf)*(l_1_2+l_2_2))/(capacitance*(l_1_2+l_2_2));
        // Discontinuous timing: on time tRamp/Vin and off time tRamp/(Vout+Vf), with the rest of
        // the period idle; if the two fill or exceed the period the operation is continuous.
        double tOn = tRamp/inv, tOff = tRamp/(loadResistance+diodeVf), tIdle = period-tOn-tOff;
        final boolean continuous = tIdle <= 0;
        
        if (continuous)
        {
            // At Vin=8 with the defaults, D≈0.61 and T=2 µs give tOn≈1.22 µs and tOff≈0.78 µs.
            tOn = dutyCycle(inv)*period;
            tOff = period-tOn;
            tIdle = 0;
        }
        
        final double il1Delta = inv*tOn/l_1_2;
        // il1Min centres the ripple on the average input current; in continuous mode
        // (tOn+tOff)·Fsw is 1, so il1Min = Iin-ΔI/2. For example 8 V for 1.22 µs across 20 µH
        // gives ΔI≈0.49 A, so Iin=1.56 A spans 1.32 A to 1.81 A.
        final double il1Min = loadRatio-0.5*(tOn+tOff)*capacitance*il1Delta, il1Max = il1Min+il1Delta;
        final double il2Delta = inv*tOn/l_2_2;
        final double il1RmsNow, il2Min, il2Max, il2RmsNow;
        
        if (continuous)
        {
            il1RmsNow = Math.sqrt(computeSpread(il1Min, il1Max));
            il2Min = ioutv-il2Delta*0.5;
            il2Max = il2Min+il2Delta;
            il2RmsNow = Math.sqrt(computeSpread(il2Min, il2Max));
        }
        else
        {
            il1RmsNow = Math.sqrt(capacitance*(il1Min*il1Min*tIdle+(tOn+tOff)*computeSpread(il1Min, il1Max)));
            // L2's floor is the negative of L1's, so the switch sum iSwMin below is zero in
            // discontinuous mode.
            il2Min = -il1Min;
            il2Max = il2Min+il2Delta;
            il2RmsNow = Math.sqrt(capacitance*(il2Min*il2Min*tIdle+(tOn+tOff)*computeSpread(il2Min, il2Max)));
        }
        
        // Switch and diode carry the sum of both inductor currents.
        final double iSwMin = il1Min+il2Min, iSwMax = il1Max+il2Max;
        // Diode average current is the midpoint of the switch ramp times the off fraction; the Q1
        // and D1 RMS values below split the same ramp between the on and off times.
        final double d1AvgNow = tOff*capacitance*0.5*(iSwMax+iSwMin);
        final double q1RmsNow, d1RmsNow;
        
        if (continuous)
        {
            final double swSquare = capacitance*computeSpread(iSwMin, iSwMax);
            
            q1RmsNow = Math.sqrt(tOn*swSquare);
            d1RmsNow = Math.sqrt(tOff*swSquare);
        }
        else
        {
            // With iSwMin at zero each device carries a triangle from zero to iSwMax, whose RMS
            // over a duty fraction t·Fsw is iSwMax·√(t·Fsw/3).
            q1RmsNow = iSwMax*Math.sqrt(tOn*capacitance/3.0);
            d1RmsNow = iSwMax*Math.sqrt(tOff*capacitance/3.0);
        }
        
        // The coupling capacitor charges with the input current for T-tOn, giving ΔV =
        // Iin·(T-tOn)/Cdc; its peak voltage is then inv plus half that ripple.
        final double vCdcRipple = loadRatio*(period-tOn)/cdcCap;
        // Cdc carries L1's ramp minus the switch ramp during tOn, L1's current during tOff and
        // L1's floor while idle.
        final double cdcRms = Math.sqrt(capacitance*(tOn*computeSpread(il1Max-iSwMax, il1Min-iSwMin)+tOff*computeSpread(il1Min, il1Max)+tIdle*il1Min*il1Min));
        final double cinLow = loadRatio-il1Max, cinHigh = loadRatio-il1Min;
        final double cinRms;
        
        if (continuous)
            cinRms = Math.sqrt(computeSpread(cinLow, cinHigh));
        else
            cinRms = Math.sqrt(capacitance*((tOn+tOff)*computeSpread(cinLow, cinHigh)+tIdle*cinHigh*cinHigh));
        
        // The output capacitor supplies the whole output current while the switch is on and takes
        // the diode current minus Iout while it is off.
        final double coutOn = -ioutv, coutHigh = il1Max+il2Max-ioutv, coutLow = il1Min+il2Min-ioutv;
        final double coutRms;
        
        if (continuous)
            coutRms = Math.sqrt(capacitance*(tOn*(coutOn*coutOn)+tOff*computeSpread(coutLow, coutHigh)));
        else
            coutRms = Math.sqrt(capacitance*(tOn*(coutOn*coutOn)+tOff*computeSpread(coutHigh, coutLow)+tIdle*coutLow*coutLow));
        
        il1Rms = Math.max(il1Rms, il1RmsNow);
        il1Peak = Math.max(il1Peak, il1Max);
        il1Ripple = il1Delta;
        il2Rms = Math.max(il2Rms, il2RmsNow);
        il2Peak = Math.max(il2Peak, il2Max);
        il2Ripple = il2Delta;
        cdcRippleRms = Math.max(cdcRippleRms, cdcRms);
        
        final double vCdcMax = inv+vCdcRipple*0.5;
        
        cdcVmax = Math.max(cdcVmax, vCdcMax);
        q1Ipeak = Math.max(q1Ipeak, iSwMax);
        
        // Ripple changes only when the RMS rises, so it belongs to the operating point with the
        // largest switch RMS.
        if (q1Irms < q1RmsNow)
        {
            q1Irms = q1RmsNow;
            q1Ripple = iSwMax-iSwMin;
        }
        
        // Switch voltage peaks at the coupling capacitor's peak plus Vout and Vf.
        q1Vmax = Math.max(q1Vmax, vCdcMax+loadResistance+diodeVf);
        d1Avg = Math.max(d1Avg, d1AvgNow);
        d1Rms = Math.max(d1Rms, d1RmsNow);
        
        final double d1Loss = diodeVf*d1AvgNow;
        
        d1Power = Math.max(d1Power, d1Loss);
        cinRippleRms = Math.max(cinRippleRms, cinRms);
        coutRippleRms = Math.max(coutRippleRms, coutRms);
        // Overwritten rather than maximised; resetStats depends on this to capture both input
        // extremes.
        totalPower = outputPower()+d1Loss;
    }
    
    /**
     * Zeroes every stat so the maxima restart, runs the highest input voltage first and copies its
     * ripple and power into the Vmax fields before the lowest-input run overwrites them. L1, L2
     * and cdcCap must already be set.
     */
    private void resetStats()
    {
        il1Rms = il1Peak = il1Ripple = il1RippleVmax = il2Rms = il2Peak = il2Ripple = il2RippleVmax = 0;
        q1Irms = q1Ipeak = q1Ripple = q1Vmax = d1Avg = d1Rms = d1Power = cinRippleRms = cdcRippleRms = coutRippleRms = cdcVmax = totalPower = totalPowerMax = 0;
        
        updateCurrentStats(outputVoltage, secondaryInductance);
        
        il1RippleVmax = il1Ripple;
        il2RippleVmax = il2Ripple;
        totalPowerMax = totalPower;
        
        updateCurrentStats(inputVoltage, secondaryInductance);
        
        // Cin from the allowed input ripple at the lowest input, Iin·D/(Vripple·Fsw); the defaults
        // give 1.5625·0.61/(0.08·500 kHz) ≈ 23.8 µF.
        inputCapacitance = loadRatio(inputVoltage, secondaryInductance)*dutyCycle(inputVoltage)/(inputResistance*capacitance);
    }
    
    /**
     * Sets cdcMin to 2·(L1+M)·Iout²/Vin² at the lowest input, then raises cdcCap so its reactance
     * is a tenth of an impedance built from 1% of the load resistance Vout/Iout and a leakage
     * reactance 2π·Fsw·(1-K)·M.
     */
    private void updateEsrBound()
    {
        final double m = couplingK*Math.sqrt(l1Inductance*l2Inductance);
        final double l_1_2 = l1Inductance+m;
        
        cdcCap = cdcMin = 2.0*l_1_2*secondaryInductance*secondaryInductance/(inputVoltage*inputVoltage);
        
        final double rLoad = 0.01*loadResistance/secondaryInductance, xLeak = 2.0*Math.PI*(1-couplingK)*m*capacitance, zTotal = Math.sqrt(rLoad*rLoad+xLeak*xLeak);
        
        // The zTotal > 0 check skips the division when both terms are zero. With the defaults and
        // K=0, Z=0.12 Ω gives 10/(2π·500 kHz·0.12) ≈ 26.5 µF.
        if (zTotal > 0)
            cdcCap = Math.max(cdcMin, 10/(2.0*Math.PI*capacitance*zTotal));
    }
    
    /**
     * Sizes parts at the highest input voltage, where duty is lowest. Target effective inductance
     * for a ripple fraction is Vin·D/(Fsw·ratio·Iavg), with the input current for L1 and the
     * output current for L2; 18 V, D≈0.41 and 25% give about 85 µH and 59 µH. n and i are not
     * read.
     */
    @Override public final void computeParts(final double n[], final double i[])
    {
        final double vin = outputVoltage;
        final double dc = dutyCycle(vin);
        final double dciL1 = vin*dc/(capacitance*dImaxL1Ratio*loadRatio(vin, secondaryInductance));
        final double dciL2 = vin*dc/(capacitance*dImaxL2Ratio*secondaryInductance);
        double l1_l, l2_l;
        
        // Coupled mode gives both inductors the larger target, 85 µH in that example; other modes
        // keep the targets separate.
        switch (couplingMode)
        {
        case Coupled:
            l1_l = l2_l = Math.max(dciL1, dciL2);
            break;
        default:
            l1_l = dciL1;
            l2_l = dciL2;
            break;
        }
        
        // Solves for L1 and L2 such that L1+M and L2+M equal the targets, with M=K·√(L1·L2). K=0
        // returns the targets unchanged and K=0.5 with both targets 1 gives 2/3 each. At K=1 the
        // 2K²-2 divisor is zero, so the closed form below is used: equal targets of 85 µH give
        // 42.5 µH each.
        if (couplingK < 1)
        {
            final double m_2 = couplingK*couplingK, l1_l_2 = l1_l*l1_l, l2_l_2 = l2_l*l2_l;
            
            l1Inductance = l1Min = (couplingK*Math.sqrt(m_2*(l2_l_2+l1_l_2)+2*(2-m_2)*l1_l*l2_l)-couplingK*couplingK*l2_l+(m_2-2)*l1_l)/(2*m_2-2);
            l2Inductance = l2Min = (couplingK*Math.sqrt(m_2*(l2_l_2+l1_l_2)+2*(2-m_2)*l1_l*l2_l)+(m_2-2)*l2_l-couplingK*couplingK*l1_l)/(2*m_2-2);
        }
        else
        {
            l1Inductance = l1Min = l1_l*l1_l/(l2_l+l1_l);
            l2Inductance = l2Min = l2_l*l2_l/(l2_l+l1_l);
        }
        
        updateEsrBound();
        
        cdcCap = Math.max(cdcCap, cdcMin);
        // Cout from the allowed output ripple at the lowest input, 2·Iout·D/(Fsw·Vripple); the
        // defaults give 2·0.61/(500 kHz·0.12 V) ≈ 20.3 µF, whose reactance of about 0.016 Ω
        // becomes the ESR.
        frequency = 2*secondaryInductance*dutyCycle(inputVoltage)/(capacitance*outputResistance);
        esr = outputReactance();
        
        resetStats();
    }
    
    /**
     * K is handled first because 0 is a valid coupling; every other id must be positive. K and D1
     * rerun computeParts, which resizes both inductors from their targets.
     */
    @Override public final void applyParameter(final String id, final double i, final double[] n, final double[] m) throws CircuitException
    {
        switch (id)
        {
        case "K":
            if (i < 0)
                throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", "0"));
            if (i > 1)
                throw new CircuitException(TheApp.translateFormat("SchExMustNotGreaterThan1", "1"));
            
            couplingK = i;
            
            computeParts(n, m);
            return;
        }
        
        if (i <= 0)
            throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", id, Units.formatGeneral(i)));
        
        switch (id)
        {
        case "L1":
            if (i < l1Min)
                throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(l1Min)));
            
            // Coupled mode keeps both inductors equal, so editing either sets both; the Cdc bound
            // then follows the new inductance and the stats are rerun.
            switch (couplingMode)
            {
            case Coupled:
                l1Inductance = i;
                l2Inductance = i;
                break;
            case Uncoupled:
                l1Inductance = i;
                break;
            }
            
            updateEsrBound();
            
            cdcCap = Math.max(cdcCap, cdcMin);
            
            resetStats();
            break;
        case "L2":
            if (i < l2Min)
                throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatInductanceSpaced(l2Min)));
            
            switch (couplingMode)
            {
            case Coupled:
                l1Inductance = i;
                l2Inductance = i;
                break;
            case Uncoupled:
                l2Inductance = i;
                break;
            }
            
            updateEsrBound();
            
            cdcCap = Math.max(cdcCap, cdcMin);
            
            resetStats();
            break;
        case "Cdc":
            if (i < cdcMin)
                throw new CircuitException(TheApp.translateFormat("SchExMustNotLessThan1", Units.formatCapacitanceSpaced(cdcMin)));
            
            cdcCap = i;
            break;
        case "Cout":
            // Allowed output ripple becomes 2·Iout·D/(Fsw·Cout) at whichever input extreme gives
            // the larger value; since D falls as Vin rises, that is the lowest input.
            frequency = i;
            outputResistance = 2*Math.max(secondaryInductance*dutyCycle(outputVoltage)/(capacitance*frequency), secondaryInductance*dutyCycle(inputVoltage)/(capacitance*frequency));
            
            break;
        case "Ro":
            // Ripple must stay below half the output voltage; Cout and its ESR are derived from
            // it.
            if (i >= 0.5*loadResistance)
                throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(0.5*loadResistance)));
            
            outputResistance = i;
            frequency = 2*Math.max(secondaryInductance*dutyCycle(outputVoltage)/(capacitance*outputResistance), secondaryInductance*dutyCycle(inputVoltage)/(capacitance*outputResistance));
            esr = outputReactance();
            
            break;
        case "Cin":
            inputCapacitance = i;
            // Inverse of the resetStats formula: the input ripple follows from the chosen Cin.
            inputResistance = loadRatio(inputVoltage, secondaryInductance)*dutyCycle(inputVoltage)/(inputCapacitance*capacitance);
            
            break;
        case "D1":
            // Vf must stay below 3 V; it changes duty and currents, so all parts are resized.
            if (i >= 3)
                throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(3.0)));
            
            diodeVf = i;
            
            computeParts(n, m);
            break;
        case "Ri":
            // Ripple must stay below half the lowest input voltage; Cin is derived from it.
            if (i >= 0.5*inputVoltage)
                throw new CircuitException(TheApp.translateFormat("SchExMustLessThan1", Units.formatVoltage(0.5*inputVoltage)));
            
            inputResistance = i;
            inputCapacitance = loadRatio(inputVoltage, secondaryInductance)*dutyCycle(inputVoltage)/(inputResistance*capacitance);
            
            break;
        case "ESRcout":
            esr = i;
            break;
        }
    }
    
    /**
     * Always throws; edits go through applyParameter.
     */
    @Override public final void setParameter(final String id, final double v) throws CircuitException
    {
        throw new CircuitException();
    }
    
    /**
     * Builds the display list from the stored results, so computeParts or resetStats must have run
     * for the worst-case fields to be current.
     */
    @Override public final ArrayList getParameters()
    {
        final ArrayList inputs = new ArrayList();
        
        inputs.add(new Parameter(this, "Q1", 48, Units.formatVoltage(q1Vmax)+"/"+Units.formatCurrent(q1Irms)+"/"+Units.formatCurrent(q1Ipeak)).addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(q1Vmax)).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(q1Irms)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(q1Ipeak)).addExtra(TheApp.translate("ICIrippleAtMaxRMS"), Units.formatCurrent(q1Ripple)));
        // The diode's reverse voltage and peak current reuse the switch values q1Vmax and q1Ipeak.
        inputs.add(new Parameter(this, "D1", 45, Units.formatVoltage(q1Vmax)+"/"+Units.formatCurrent(d1Avg)+"/"+Units.formatCurrent(q1Ipeak)).addExtra(TheApp.translate("ICVfrw"), Units.formatVoltage(diodeVf)).addExtra(TheApp.translate("ICVrev"), Units.formatVoltage(q1Vmax)).addExtra(TheApp.translate("ICIavg"), Units.formatCurrent(d1Avg)).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(d1Rms)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(q1Ipeak)).addExtra(TheApp.translate("ICPwrDissipation"), Units.formatPower(d1Power)));
        // Cin's voltage rating is the highest input plus half the input ripple; the ESR shown here
        // and for Cdc is the capacitor's reactance at Fsw.
        inputs.add(new Parameter(this, "Cin", 5, inputCapacitance, inputCapacitance).addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(outputVoltage+0.5*inputResistance)).addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(cinRippleRms)).addExtra(TheApp.translate("ICEsr"), Units.formatResistance(1/(2.0*Math.PI*capacitance*inputCapacitance))));
        inputs.add(new Parameter(this, "Cdc", 5, cdcMin, cdcCap).addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(cdcVmax)).addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(cdcRippleRms)).addExtra(TheApp.translate("ICEsr"), Units.formatResistance(1/(2.0*Math.PI*capacitance*cdcCap))));
        inputs.add(new Parameter(this, "Cout", 5, frequency, frequency).addExtra(TheApp.translate("ICVmax"), Units.formatVoltage(loadResistance+0.5*outputResistance)).addExtra(TheApp.translate("ICRippleCurrent"), Units.formatCurrent(coutRippleRms)).addExtra(TheApp.translate("ICEsr"), Units.formatResistance(esr)));
        inputs.add(new Parameter(this, "L1", 9, l1Min, l1Inductance).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(il1Rms)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(il1Peak)));
        inputs.add(new Parameter(this, "L2", 9, l2Min, l2Inductance).addExtra(TheApp.translate("ICIrms"), Units.formatCurrent(il2Rms)).addExtra(TheApp.translate("ICIpeak"), Units.formatCurrent(il2Peak)));
        inputs.add(new Parameter(this, "Vi", -51, Units.formatVoltage(inputVoltage)+"…"+Units.formatVoltage(outputVoltage)));
        // The input current range pairs the lowest-input power with the lowest input and the
        // highest-input power with the highest input.
        inputs.add(new Parameter(this, "Ii", -51, Units.formatCurrent(totalPower/inputVoltage)+"…"+Units.formatCurrent(totalPowerMax/outputVoltage)));
        inputs.add(new Parameter(this, "Pi", -51, Units.formatPower(totalPower)+"…"+Units.formatPower(totalPowerMax)));
        inputs.add(new Parameter(this, "Ri", -51, TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(inputResistance))));
        inputs.add(new Parameter(this, "Vo", -51, Units.formatVoltage(loadResistance)));
        inputs.add(new Parameter(this, "Io", -51, Units.formatCurrent(secondaryInductance)));
        inputs.add(new Parameter(this, "Po", -51, Units.formatPower(outputPower())));
        inputs.add(new Parameter(this, "Ro", -51, TheApp.translateFormat("PwrConvSchInVripple1", Units.formatVoltage(outputResistance))));
        inputs.add(new Parameter(this, "K", -51, TheApp.translateFormat("PwrConvSchInCoupling1", Units.formatGeneral(couplingK))));
        inputs.add(new Parameter(this, "Fsw", -51, TheApp.translateFormat("PwrConvSchF1", Units.formatFrequency(capacitance))));
        inputs.add(new Parameter(this, "T", -51, TheApp.translateFormat("PwrConvSchT1", Units.formatTime(1/capacitance))));
        
        // Minimum duty occurs at the highest input, about 41% with the defaults against 61% at the
        // lowest input, with on and off times D/Fsw and (1-D)/Fsw.
        final double dcMin = dutyCycle(outputVoltage);
        
        inputs.add(new Parameter(this, "Dmin", -51, TheApp.translateFormat("PwrConvSchDCmin3", Units.formatPercent(dcMin*100), Units.formatTime(dcMin/capacitance), Units.formatTime((1-dcMin)/capacitance))));
        
        final double dcMax = dutyCycle(inputVoltage);
        
        inputs.add(new Parameter(this, "Dmax", -51, TheApp.translateFormat("PwrConvSchDCmax3", Units.formatPercent(dcMax*100), Units.formatTime(dcMax/capacitance), Units.formatTime((1-dcMax)/capacitance))));
        // Each ripple is given as a share of the average current at its input extreme: L1 against
        // the input current, L2 against the output current.
        inputs.add(new Parameter(this, "Ir1", -51, "L1 "+TheApp.translateFormat("PwrConvSchIripple4", Units.formatCurrent(il1Ripple), Units.formatCurrent(il1RippleVmax), Units.formatPercent(100*il1Ripple/loadRatio(inputVoltage, secondaryInductance)), Units.formatPercent(100*il1RippleVmax/loadRatio(outputVoltage, secondaryInductance)))));
        inputs.add(new Parameter(this, "Ir2", -51, "L2 "+TheApp.translateFormat("PwrConvSchIripple4", Units.formatCurrent(il2Ripple), Units.formatCurrent(il2RippleVmax), Units.formatPercent(100*il2Ripple/secondaryInductance), Units.formatPercent(100*il2RippleVmax/secondaryInductance))));
        
        // Largest load resistance that still keeps continuous conduction at maximum input voltage.
        final double m = couplingK*Math.sqrt(l1Inductance*l2Inductance);
        final double l_1_2 = l1Inductance+m, l_2_2 = l2Inductance+m;
        // Setting tIdle to zero in updateCurrentStats's timing at the highest input and solving
        // for the output current Vout/R gives this resistance; the current shown beside it is
        // Vout/rMax.
        final double rMax = l_1_2*2*l_2_2*capacitance*loadResistance*(outputVoltage+loadResistance+diodeVf)*(outputVoltage+loadResistance+diodeVf)/((l_2_2+l_1_2)*(loadResistance+diodeVf)*outputVoltage*outputVoltage);
        
        inputs.add(new Parameter(this, "Rmax", -51, TheApp.translateFormat("PwrConvSchMinLoad2", Units.formatResistance(rMax), Units.formatCurrent(loadResistance/rMax))));
        
        return inputs;
    }
    
    /**
     * Returns a fixed schematic layout with no computed values; the element and text ids match the
     * ids that getParameters and getParameter produce.
     */
    @Override public final ArrayList getSchematicShapes()
    {
        final ArrayList drawing = new ArrayList();
        
        drawing.add(new CompositeElement(275, 175, SchematicShape.MOSFET, "Q1", 35, 30, 35, 10));
        drawing.add(new CompositeElement(450, 400, SchematicShape.ZENER, "D1", -30, 5, 10, 25, 2, new ChildSpec[] { new ChildSpec(TheApp.translate("ICVfrw"), 40, 5), new ChildSpec(TheApp.translate("ICPwrDissipation"), 12, -35, 2) }));
        drawing.add(new CompositeElement(50, 275, SchematicShape.CAPACITOR_ALT, "Cin", -40, 0, 10, 0, new ChildSpec[] { new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40), new ChildSpec(TheApp.translate("ICEsr"), 10, -60) }));
        drawing.add(new CompositeElement(300, 375, SchematicShape.CAPACITOR_ALT, "Cdc", 10, 0, 10, -40, new ChildSpec[] { new ChildSpec(TheApp.translate("ICVmax"), 30, -20), new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -60), new ChildSpec(TheApp.translate("ICEsr"), 10, -80) }));
        drawing.add(new CompositeElement(625, 375, SchematicShape.CAPACITOR_ALT, "Cout", -55, 0, 10, 0, new ChildSpec[] { new ChildSpec(TheApp.translate("ICRippleCurrent"), 10, -40), new ChildSpec(TheApp.translate("ICEsr"), 10, -60) }));
        drawing.add(new CompositeElement(625, 300, SchematicShape.RESISTOR_ALT, "ESRcout", 20, -20, 20, -40));
        drawing.add(new CompositeElement(175, 300, SchematicShape.INDUCTOR_FLIPPED, "L1", 0, 20, 30, 20, new ChildSpec[] { new ChildSpec(TheApp.translate("ICIrms"), 0, -25), new ChildSpec(TheApp.translate("ICIpeak"), 0, -45) }));
        drawing.add(new CompositeElement(175, 400, SchematicShape.INDUCTOR_FLIPPED, "L2", 0, 60, 30, 60, new ChildSpec[] { new ChildSpec(TheApp.translate("ICIrms"), 0, 40), new ChildSpec(TheApp.translate("ICIpeak"), 0, 20) }));
        drawing.add(new CompositeElement(50, 225, SchematicShape.GROUND));
        drawing.add(new CompositeElement(150, 400, SchematicShape.GROUND));
        drawing.add(new CompositeElement(300, 150, SchematicShape.GROUND));
        drawing.add(new CompositeElement(625, 225, SchematicShape.GROUND));
        drawing.add(new Polyline(new float[] { 0, 150 }, new float[] { 300, 300 }));
        drawing.add(new Polyline(new float[] { 300, 425 }, new float[] { 400, 400 }));
        drawing.add(new Polyline(new float[] { 300, 300 }, new float[] { 250, 325 }));
        drawing.add(new Polyline(new float[] { 500, 725 }, new float[] { 400, 400 }));
        drawing.add(new Dot(50, 300));
        drawing.add(new Dot(300, 300));
        drawing.add(new Dot(300, 400));
        drawing.add(new Dot(625, 400));
        addWaveC(drawing, 175, 350);
        addWaveB(drawing, 425, 450);
        addWaveA(drawing, 250, 75);
        drawing.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[] { 675, 725 }, new float[] { 125, 125 }));
        drawing.add(new Polyline(SchematicShape.CONTRAST_COLOR, new float[] { 675, 725 }, new float[] { 100, 100 }));
        addWaveC(drawing, 600, 100);
        // Thin highlighted box from (415,290) to (545,330) around the K label placed at (425,300).
        drawing.add(new Polyline(SchematicShape.HIGHLIGHT, 0.1F, new float[] { 415, 415, 545, 545, 415 }, new float[] { 290, 330, 330, 290, 290 }));
        drawing.add(new CompositeElement(425, 300, "K"));
        drawing.add(new TextElement("Vi", 0, 350, (byte) 0));
        drawing.add(new TextElement("Ii", 0, 330, (byte) 0));
        drawing.add(new TextElement("Pi", 0, 310, (byte) 0));
        drawing.add(new CompositeElement(0, 150, "Ri"));
        drawing.add(new TextElement("Vo", 625, 450, (byte) 0));
        drawing.add(new TextElement("Io", 625, 430, (byte) 0));
        drawing.add(new TextElement("Po", 625, 410, (byte) 0));
        drawing.add(new CompositeElement(725, 150, "Ro", 1));
        drawing.add(new TextElement("Fsw", 0, 100, (byte) 0));
        drawing.add(new TextElement("T", 0, 75, (byte) 0));
        drawing.add(new TextElement("Dmin", 0, 25, (byte) 0));
        drawing.add(new TextElement("Dmax", 0, 0, (byte) 0));
        drawing.add(new TextElement("Ir1", 0, -25, (byte) 0));
        drawing.add(new TextElement("Ir2", 0, -50, (byte) 0));
        drawing.add(new TextElement("Rmax", 0, -75, (byte) 0));
        
        return drawing;
    }
}
