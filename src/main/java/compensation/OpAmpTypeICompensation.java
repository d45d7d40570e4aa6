/*
 * Designs a pure-integrator compensator around an op amp with a feedback divider. calculate stores
 * the output voltage, reference voltage, boost frequency and boost gain from the state map.
 * computeParts then sizes the divider resistors Rfb1/Rfb2 and the integrator capacitor C1, and the
 * remaining methods report, edit and draw the result. Each part keeps a nominal (ideal) value and
 * an actual value rounded to the supplied series, and all reported frequencies are derived from
 * rfb1Actual and c1Actual. calculate must run before computeParts, because computeParts reads the
 * voltages, boostFreq and gainBoostLinear that calculate stores.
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
import drawing.CompositeElement;
import drawing.Dot;
import drawing.Polyline;
import drawing.SchematicShape;
import drawing.TextElement;
import gui.TheApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class OpAmpTypeICompensation extends Schematic {

    private double outputVoltage;   // Programmed output voltage
    private double refVoltage;      // Programmed reference voltage
    private double rfb1Nominal;     // Ideal R1 value
    private double c1Nominal;       // Ideal C1 value
    private double rfb1Actual;      // Rounded R1 value
    private double rfb2Nominal;     // Ideal R2 value
    /**
     * boostFreq is the frequency at which the integrator gain should equal gainBoostLinear, which
     * is a linear ratio converted from GainDb in calculate.
     */
    private double boostFreq;
    private double gainBoostLinear;
    private double c1Actual;        // Rounded C1 value
    private double rfb2Actual;      // Rounded R2 value

    OpAmpTypeICompensation() {
        
        super(CompensationType.CompensationOpAmpTypeI);
        
        outputVoltage = 0;
        refVoltage = 0;
        boostFreq = 0;
        gainBoostLinear = 0;
        // Rfb1 starts at 10k, while Rfb2 and C1 start at -1 until computeParts sizes them;
        // getParameters leaves Rfb2 out while rfb2Actual is not positive.
        rfb1Nominal = 10e3;
        rfb1Actual = rfb1Nominal;
        rfb2Nominal = -1;
        rfb2Actual = -1;
        c1Nominal = -1;
        c1Actual = -1;
        
        ValueMap p = getState();
        // Gain and GainDb hold the same setting in two forms and are kept in step by getExtraData;
        // the defaults 3.162 and 10 dB describe the same gain.
        p.put("Vo",    new PropertyItem("CtrInVout",        "15"  ,   0.1,       2e3));
        p.put("Vr",    new PropertyItem("CtrInVref",        "2.5" , 1.0e-3,      2e3));
        p.put("F",     new PropertyItem("CtrInFreqBoost",   "5000",   1.0,       1e6));
        p.put("GainDb",new PropertyItem("CtrInGainBoostDb", "10" , -60.0,   120.0  ));
        p.put("Gain",  new PropertyItem("CtrInGainBoost",   "3.162",1.0e-3,    1e6));
    
    }
    
    @Override
    public final Map getExtraData( Object id, Object value ) {
        Map m;
        // Returns the companion field to refresh when one gain field is edited, or null for any
        // other id.
        if( id.equals("Gain") ) {
            m = new HashMap(1);
            try {
                double a = Units.parseValue(value.toString());
                // A zero or negative gain has no decibel form, so it is sent to the catch and
                // GainDb is blanked.
                if( a > 0 )
                    m.put("GainDb", Units.formatGeneral(Units.toDecibels(a)));
                else throw new NumberFormatException();
            } catch(NumberFormatException e) {
                m.put("GainDb", "");
            }
        } else if( id.equals("GainDb") ) {
            m = new HashMap(1);
            try {
                // Text that does not parse blanks Gain instead of leaving a stale number.
                m.put("Gain", Units.formatGeneral(Units.fromDecibels(Units.parseValue(value.toString()))));
            } catch(NumberFormatException e) {
                m.put("Gain", "");
            }
        } else return null;
        return m;
    }
    
    

    final private boolean hasVoltages() {
        // The divider ratio Vo/Vr is only meaningful with both voltages positive; the callers also
        // require Vo > Vr so that Vo/Vr - 1 stays positive.
        return refVoltage > 0 && outputVoltage > 0;
    }

    /**
     * Frequency where the integrator gain 1/(2πfRC) falls to 1; for 50k and 201 pF this is about
     * 15.8 kHz.
     */
    final private double poleFrequency() { return 1.0 / ( 2 * Math.PI * rfb1Actual * c1Actual ); }
    /**
     * Equals the integrator gain at boostFreq. With C1 sized by computeParts it comes back to
     * about gainBoostLinear: 50k, 201 pF and 5 kHz give about 3.17.
     */
    final private double boostedPoleFrequency() { return 1.0 / ( 2 * Math.PI * boostFreq * rfb1Actual * c1Actual ); }

    @Override
    public final String[] getPoleNames() { return new String[]{"Fp"}; }
    @Override
    public final double[] getPoleFrequencies() { return new double[]{poleFrequency()}; }
    @Override
    public final String[] getZeroNames() { return new String[0]; }
    @Override
    public final double[] getZeroFrequencies() { return new double[0]; }
    
    @Override
    public final Complex[] solve( final double[] freq, final Complex[] vals ) {
        // w0 holds 2πRC rather than an angular frequency, so each result is 1/(j·f·2πRC), falling
        // 20 dB per decade with a constant -90° phase. The caller's vals array is filled and
        // returned, so it must be at least as long as freq.
        final double w0 = 2 * Math.PI * c1Actual * rfb1Actual;
        for( int k=0, l=freq.length; k < l; k++ )
            vals[k] = Complex.reciprocal( new Complex(0,freq[k]*w0) );
        return vals;
    }
    
    @Override
    public final Parameter getParameter( String n, boolean edit ) {
        switch(n) {
            case "C1":  return new Parameter(this,n,4,   c1Nominal,c1Actual);
            case "Rfb1":return new Parameter(this,n,1,rfb1Nominal,rfb1Actual);
            case "Rfb2":return new Parameter(this,n,1,rfb2Nominal,rfb2Actual);
            case "fc":  return new Parameter(this,n,-20, boostFreq, boostFreq);
            case "fp": {
                double d = poleFrequency();
                return new Parameter(this,n,-20, d, d);
            }
            case "A": {
                double d = boostedPoleFrequency();
                return new Parameter(this,n,-31, d, d);
            }
        }
        return null;
    }

    @Override
    final public void calculate(ValueMap p) throws CircuitException {
        outputVoltage = p.getRangedDouble("Vo");
        refVoltage    = p.getRangedDouble("Vr");
        // The boost gain is read from GainDb, not Gain, so the decibel field is the one that
        // counts.
        boostFreq = p.getDouble("F");
        gainBoostLinear =Units.fromDecibels(p.getDouble("GainDb"));
    }

    @Override
    final public void updateValues( double[] resValues, double[] capValues ) {
        // Re-rounds the stored nominal values when the E series changes, leaving the nominal
        // values intact.
        c1Actual  = ESeries.roundToSeries( c1Nominal,  capValues );
        rfb1Actual= ESeries.roundToSeries( rfb1Nominal,resValues );
        rfb2Actual= ESeries.roundToSeries( rfb2Nominal,resValues );
    }

    @Override
    final public void computeParts( double[] resValues, double[] capValues ) {
        // When Vo does not exceed Vr, the divider is left as it was, but C1 is still re-sized from
        // the current Rfb1.
        if( hasVoltages() && outputVoltage > refVoltage ) {
            if( resValues == null ) {
                rfb2Actual = rfb2Nominal = 10000;
                // Rfb2 is fixed at 10k and Rfb1 sets the ratio: Vo 15 V and Vr 2.5 V give 10k × (6
                // - 1) = 50k.
                rfb1Actual = rfb1Nominal = 10000 * (outputVoltage/refVoltage - 1);
            } else {
                // The first match keeps Rfb2 at its base value; its required value becomes Rfb1's
                // nominal and its rounded value Rfb1's actual.
                final RatioPoint rp = (RatioPoint)findClosestValues( outputVoltage/refVoltage - 1, 10000, resValues ).get(0);
                rfb2Actual = rfb2Nominal = rp.base;
                rfb1Actual = rp.actual;
                rfb1Nominal= rp.required;
            }
        }
        // C1 is sized from the rounded Rfb1 so that the gain at boostFreq equals gainBoostLinear.
        // With 5 kHz, 3.162 and 50k this gives about 201 pF.
        c1Nominal = 1 / (2 * Math.PI * boostFreq * gainBoostLinear * rfb1Actual );
        c1Actual  = ESeries.roundToSeries( c1Nominal, capValues );
    }

   /** Apply a new value to a component
    * @param id parameter identifier
    * @param v the adjusted value
    * @param resValues resistor series
    * @param capValues capacitor series
    * @throws CircuitException if the value is not positive
    */
    @Override
    final public void applyParameter( String id, double v, double[] resValues, double[] capValues ) throws CircuitException {
        // A non-positive value is rejected before any field changes.
        if( v <= 0 ) throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2",id,Units.formatGeneral(v)));
        switch( id ) {
            // A new C1 re-sizes Rfb1 to keep the boost gain, then re-sizes Rfb2 to keep the output
            // voltage ratio. Ids not matched here change nothing.
            case "C1":   c1Actual=c1Nominal=v;
                         rfb1Actual= ESeries.roundToSeries(rfb1Nominal = 1 / (2 * Math.PI * boostFreq * gainBoostLinear* v), resValues );
                         if( hasVoltages() && outputVoltage > refVoltage ) {
                             rfb2Actual= ESeries.roundToSeries(rfb2Nominal = rfb1Actual/(outputVoltage/refVoltage - 1), resValues);
                         }
                         break;
            case "Rfb1": rfb1Actual=rfb1Nominal=v;
                         c1Actual  = ESeries.roundToSeries(c1Nominal = 1 / (2 * Math.PI *boostFreq * gainBoostLinear * v), capValues );
                         if( hasVoltages() && outputVoltage > refVoltage ) {
                             rfb2Actual= ESeries.roundToSeries(rfb2Nominal = rfb1Actual/(outputVoltage/refVoltage - 1), resValues);
                         }
                         break;
            // A new Rfb2 moves Rfb1 to hold the ratio, and C1 follows Rfb1; without valid voltages
            // only Rfb2 changes.
            case "Rfb2": rfb2Actual=rfb2Nominal=v;
                         if( hasVoltages() && outputVoltage > refVoltage ) {
                             rfb1Actual= ESeries.roundToSeries(rfb1Nominal = (outputVoltage/refVoltage - 1) * rfb2Actual, resValues );
                             c1Actual = ESeries.roundToSeries(c1Nominal = 1 / (2 * Math.PI * boostFreq * gainBoostLinear * rfb1Actual), capValues );
                         }
                         break;
        }
    }

    @Override
    final public void setParameter( String id, double v ) throws CircuitException {
        // Unlike applyParameter, values are stored unrounded, with actual equal to nominal.
        if( v <= 0 ) throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2",id,Units.formatGeneral(v)));
        switch( id ) {
            case "C1":  c1Actual = c1Nominal = v; break; 
            case "Rfb1":rfb1Actual = rfb1Nominal = v; break;
            case "Rfb2":rfb2Actual = rfb2Nominal = v; break;
            // Changing the boost frequency or gain keeps Rfb1 and re-sizes C1, using the newly
            // stored value.
            case "fc":  boostFreq = v;
                        c1Actual = c1Nominal = 1 / (2 * Math.PI * gainBoostLinear*boostFreq * rfb1Actual);
                        break;
            case "A": gainBoostLinear = v;
                        c1Actual = c1Nominal = 1 / (2 * Math.PI * gainBoostLinear*boostFreq * rfb1Actual);
                        break;
            // Sets C1 so that the unity-gain frequency lands at v with the current Rfb1, for
            // example 15.8 kHz with 50k gives about 201 pF.
            case "fp":  c1Actual = c1Nominal = 1 / (2 * Math.PI * v * rfb1Actual);
                        break;
        }
    }

    @Override
    final public ArrayList getValueLabels() {
        ArrayList<Parameter> a = new ArrayList();
        // The ids cf and pf match the TextElements in getPlotShapes. The A label shows
        // boostedPoleFrequency both as a ratio and in decibels.
        a.add(new Parameter(this,"cf", -51, Units.formatFrequency(boostFreq)) );
        a.add(new Parameter(this,"pf", -51, Units.formatFrequency(poleFrequency())) );
        final double f = boostedPoleFrequency();
        a.add(new Parameter(this,"A", -51, ">" + TheApp.translateFormat("CtrCompSchA2", Units.formatGeneral(f),Units.formatGeneral(Units.toDecibels(f)))) );
        
        return a;        
    }

    @Override
    final public ArrayList getParameters() {
        final ArrayList<Parameter> a = new ArrayList();
        a.add(new Parameter(this,"Rfb1",1,rfb1Nominal,rfb1Actual));
        if( rfb2Actual > 0 )
            a.add(new Parameter(this,"Rfb2",1,rfb2Nominal,rfb2Actual));
        a.add(new Parameter(this,"C1", 4,   c1Nominal,  c1Actual  ));
        final double p = poleFrequency();
        // The minimum op-amp gain-bandwidth is set at 100 times the unity-gain frequency, for
        // example 15.8 kHz gives 1.58 MHz.
        a.add(new Parameter(this,"U1", 49,        TheApp.translate("LblOA"))
                  .addExtra(TheApp.translate("ICMinGBW"), Units.formatFrequency(p * 100)));
        // Without valid voltages, Vref is shown by name instead of a value.
        if( hasVoltages() ) {
            a.add(new Parameter(this,"Vref",-51, Units.formatVoltage(refVoltage)));
            // Vout is computed from the rounded divider, so it shows the error that rounding adds.
            if( outputVoltage > refVoltage )
                a.add(new Parameter(this,"Vout",-51, Units.formatVoltage(refVoltage*(rfb1Actual/rfb2Actual+1))));
        } else a.add(new Parameter(this,"Vref",-51, "Vref"));
        return a;
    }

    @Override
    final public ArrayList getPlotShapes() {
        final ArrayList a = new ArrayList();
        // The two double-arrow polylines frame the plot and mark the boost frequency, and the
        // accent polyline traces the gain curve.
        a.add(new ArrowPolyline( SchematicShape.CONTRAST_COLOR, new float[]{
                450,450,875
            }, new float[]{
                275,100,100
            }).setArrows(2,2));

        a.add(new Polyline(SchematicShape.ACCENT,new float[]{
                450, 500, 850
            }, new float[]{
                250, 250, 75
            }));

        a.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f, new float[]{
                675,675
            }, new float[]{
                100,162
            }).setArrows(2,2));
        // These element ids match names that getParameter serves, so their labels show the current
        // values.
        a.add(new CompositeElement(800, 110, "fp", ">fp", 2));
        a.add(new CompositeElement(675, 185, "fc", ">fboost", 2));
        a.add(new CompositeElement(675,  50, "A", 2));

        a.add(new TextElement("cf",675, 75));
        a.add(new TextElement("pf",800, 75));
        
        return a;
    }

    @Override
    final public ArrayList getSchematicShapes() {
        final ArrayList a = new ArrayList();
        // The element ids U1, Rfb1, Rfb2, C1 and Vout match the entries built in getParameters.
        a.add(new CompositeElement(200, 150,SchematicShape.OP_AMP, "U1", 40, -10, "OpAmp", 40, -100));
        a.add(new CompositeElement( 50, 275,SchematicShape.RESISTOR_ALT, "Rfb1", 20, -20, 20, -40));
        a.add(new CompositeElement( 50, 175,SchematicShape.RESISTOR_ALT, "Rfb2", 20, -20, 20, -40));
        a.add(new CompositeElement(200, 200,SchematicShape.CAPACITOR, "C1", -25, 10, 25,10));

        a.add(new CompositeElement(50,300,SchematicShape.SUPPLY,SchematicShape.SUPPLY_COLOR,"Vout",10,0));
        a.add(new CompositeElement(50,100,SchematicShape.EARTH));

        a.add(new Polyline(new float[]{
                100,150
            }, new float[]{
                75,75
            }));

        a.add(new Polyline(new float[]{
                50,175
            }, new float[]{
                200,200
            }));
        a.add(new Polyline(new float[]{
                150,150
            }, new float[]{
                125,200
            }));
        a.add(new Polyline(new float[]{
                250,350,350,425
            }, new float[]{
                200,200,100,100
            }));

        // The dots mark the wire junctions at the divider tap, the inverting node and the output.
        a.add(new Dot(50,200));
        a.add(new Dot(150,200));
        a.add(new Dot(350,100));

        // The Vref label id matches the Vref parameter, which shows either the voltage or its
        // name.
        a.add(new TextElement("Vref",100,85, (byte)0));
        a.add(new TextElement(375,110,"Verr"));
        
        return a;
    }
	
}
