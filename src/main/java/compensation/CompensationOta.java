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
import java.util.List;
import java.util.Map;

//special case for type I as it uses resistively divided output voltage
final class CompensationOta extends Schematic
{
	private double freqBoost = 0; //fboost = unity voltage gain frequency thru compensation amplifier
	/**
	 * Linear gain wanted at freqBoost; calculate() converts it from the dB entry.
	 */
	private double gainBoost = 0;

	/**
	 * Stored in siemens; calculate() scales the microsiemens entry by 1e-6.
	 */
	private double transconductance = .0001;

	private double refVoltage = 0, outputVoltage = 0;

	/**
	 * Each Value field holds the computed ideal and each Actual field holds what is used after
	 * series rounding; the calculations use the Actual fields.
	 */
	private double rfb1Value = 4e6, rfb1Actual = 4e6;
	private double rfb2Value = 25e3, rfb2Actual = 25e3;

	/**
	 * Negative until updateC1() or setParameter() assigns a real capacitance.
	 */
	private double c1Value = -1, c1Actual = -1;

	/**
	 * Frequency where the integrator gain reaches 1: gm·Rfb2/(2π·C1·(Rfb1+Rfb2)), the divider
	 * ratio times gm over 2πC1.
	 */
	private double computeFp()
	{
		return (transconductance*rfb2Actual)/(2*Math.PI*c1Actual*(rfb1Actual+rfb2Actual));
	}

	/**
	 * Gain magnitude of the same integrator evaluated at freqBoost, i.e. computeFp()/freqBoost.
	 */
	private double computeLoopA()
	{
		return (transconductance*rfb2Actual)/(2*Math.PI*freqBoost*c1Actual*(rfb1Actual+rfb2Actual));
	}

	private boolean hasValidVoltages()
	{
		return (refVoltage > 0 && outputVoltage > 0);
	}

	//initialize state (from state, not config file!)
	CompensationOta()
	{
		super(CompensationType.CompensationOTATypeI);
		ValueMap s = getState();
		s.put("Vo", new PropertyItem("CtrInVout","15",.1,2000));
		s.put("Vr", new PropertyItem("CtrInVref","2.5",.001,2000));
		s.put("T", new PropertyItem("CtrInTransconductance",Units.formatGeneral(100),1.,10000.));
		s.put("F", new PropertyItem("CtrInFreqBoost","20",1.,1.e6));
		s.put("GainDb", new PropertyItem("CtrInGainBoostDb","-25",-60.,120.));
		s.put("Gain", new PropertyItem("CtrInGainBoost","0.05623",.001 ,1e6));
	}

	@Override
	public final Map getExtraData(Object updateId, Object changedValue)
	{
		// Keeps the linear and dB gain fields in step while one is edited; a non-positive or
		// unparsable linear gain blanks the dB field because its logarithm is undefined.
		if (updateId.equals("Gain"))
		{
			Map<String, Object> r = new HashMap<String, Object>(1);
			try
			{
				double value = Units.parseValue(changedValue.toString());
				if (value > 0)
					r.put("GainDb", Units.formatGeneral(Units.toDecibels(value)));
				else
					r.put("GainDb", "");
			}
			catch (NumberFormatException nfe)
			{
				r.put("GainDb", "");
			}
			return r;
		}
		else if (updateId.equals("GainDb"))
		{
			Map<String, Object> r = new HashMap<String, Object>(1);
			try
			{
				r.put("Gain", Units.formatGeneral(Units.fromDecibels(Units.parseValue(changedValue.toString()))));
			}
			catch (NumberFormatException nfe)
			{
				r.put("Gain", "");
			}
			return r;
		}
		// Any other field needs no companion update.
		return null;
	}

	//update C1 values based on fp/fboost, gain, c1
	private void updateC1(double cArray[])
	{
		// Solves the gain equation for C1 so the gain at freqBoost equals gainBoost. With the
		// defaults gm=1e-4, Rfb1=125k and Rfb2=25k (ratio 1/6), F=20 and -25 dB (0.05623): C1 =
		// 1.667e-5/(2π·1.1246) ≈ 2.36 µF before rounding.
		double divisor = freqBoost * gainBoost;
		c1Value = (transconductance * rfb2Actual)/(divisor * 2 * Math.PI * (rfb1Actual+rfb2Actual));
		c1Actual = ESeries.roundToSeries(c1Value,cArray);
	}

//superclass overridden methods

	@Override
	public final String[]getPoleNames()
	{
		return new String[]{"Fp"};
	}

	@Override
	public final double[] getPoleFrequencies()
	{
		return new double[]{computeFp()};
	}

	@Override
	public final String[] getZeroNames()
	{
		return new String[0];
	}

	@Override
	public final double[] getZeroFrequencies()
	{
		return new double[0];
	}

	@Override
	public final Complex[] solve(double f[], Complex result[])
	{
		// Inverse of the integrator constant, so each point is 1/(j·f·normalizedF) and its
		// magnitude is Fp/f.
		double normalizedF = 2*Math.PI*c1Actual*(rfb2Actual+rfb1Actual)/(transconductance*rfb2Actual);
		for (int i = 0, l = f.length; i < l; i++)
			result[i] = Complex.reciprocal(new Complex(0,f[i]*normalizedF)); //S^-1 formula
		return result;
	}

	@Override
	public final Parameter getParameter(String param, boolean forUI)
	{
		switch(param)
		{
			case "ifc":
				return new Parameter(this, param, -20, freqBoost, freqBoost);
			case "ifp":
				double fPole = computeFp();
				return new Parameter(this, param, -20, fPole, fPole);
			case "A":
				double gain = computeLoopA();
				return new Parameter(this, param, -31, gain, gain);
			case "C1":
				return new Parameter(this, param, 4, c1Value, c1Actual);
			case "Rfb1":
				return new Parameter(this, param, 1, rfb1Value, rfb1Actual);
			case "Rfb2":
				return new Parameter(this, param, 1, rfb2Value, rfb2Actual);
			case "U1":
				// The amplifier is only listed for the UI; other callers get null for it.
				if (forUI)
					return new Parameter(this, param, -16, transconductance, transconductance);
				return null;
		}
		return null;
	}

	@Override
	public final void calculate(ValueMap params) throws CircuitException
	{
		// Must run before computeParts(), which sizes parts from these fields.
		outputVoltage =  params.getRangedDouble("Vo");
		refVoltage = params.getRangedDouble("Vr");
		freqBoost = params.getDouble("F");
		gainBoost = Units.fromDecibels(params.getDouble("GainDb"));
		// The transconductance entry is in microsiemens, so the default of 100 becomes 1e-4 S.
		transconductance = params.getDouble("T")*1e-6;
	}

	@Override
	public final void updateValues(double rArray[], double cArray[])
	{
		// Re-rounds the stored ideal values to new series without recomputing them.
		c1Actual = ESeries.roundToSeries(c1Value,cArray);
		rfb1Actual = ESeries.roundToSeries(rfb1Value,rArray);
		rfb2Actual = ESeries.roundToSeries(rfb2Value,rArray);
	}

	@Override
	public final void computeParts(double rArray[], double cArray[])
	{
		// The divider ratio Vo/Vr−1 must be positive, so an output not above the reference leaves
		// the resistors unchanged; C1 is still recomputed.
		if (hasValidVoltages() && outputVoltage > refVoltage) //only compute Rfbx values if Vo and Vr are valid
		{
			//generate Rfbx values if rArray[] == null
			if (rArray == null)
			{
				// Exact values with Rfb2 fixed at 25 k; Vo=15 and Vr=2.5 give Rfb1 = 25k·(6−1) =
				// 125 k.
				rfb1Value = rfb1Actual = 25e3*((outputVoltage/refVoltage)-1);
				rfb2Value = rfb2Actual = 25e3;
			}
			else
			{
				// Takes the first candidate from findClosestValues() for the ratio with a 25 k
				// base; the ideal Rfb1 is kept next to its series value.
				List<?> possibleValues = findClosestValues((outputVoltage/refVoltage)-1, 25e3, rArray);
				RatioPoint bestValue = (RatioPoint)possibleValues.get(0);
				rfb1Value = bestValue.required;
				rfb1Actual = bestValue.actual;
				rfb2Value = rfb2Actual = bestValue.base;
			}
		}
		//compute C1 value
		updateC1(cArray);
	}

	//used for manually adjusting Rfb*/C1
	@Override
	public final void applyParameter(String param, double value, double rArray[], double cArray[]) throws CircuitException
	{
		// Rejects zero and negative values before any field changes.
		if (value <= 0)
			throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", param, Units.formatGeneral(value)));

		switch (param)
		{
			case "Rfb1":
				rfb1Value = value;
				rfb1Actual = value;
				//then round Rfb2 to provide 'manual' values of them
				if (hasValidVoltages() && outputVoltage > refVoltage)
				{
					// Recomputes the other divider resistor so the output voltage is held, then
					// rounds it to the series. C1 is re-derived afterwards because the divider
					// ratio in the gain has changed.
					rfb2Value = rfb1Actual/((outputVoltage/refVoltage)-1);
					rfb2Actual = ESeries.roundToSeries(rfb2Value,rArray);
				}
				updateC1(cArray);
				break;
			case "Rfb2":
				rfb2Value = value;
				rfb2Actual = value;
				if (hasValidVoltages() && outputVoltage > refVoltage)
				{
					rfb1Value = rfb2Actual * ((outputVoltage/refVoltage)-1);
					rfb1Actual = ESeries.roundToSeries(rfb1Value,rArray);
				}
				updateC1(cArray);
				break;
			case "C1":
				// C1 follows from the gain and frequency targets, so it can't be set here.
				throw new CircuitException(TheApp.translateFormat("SchExNotSupported"));
		}
	}

	@Override
	public final void setParameter(String param, double value) throws CircuitException
	{
		if (value <= 0)
			throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", param, Units.formatGeneral(value)));
		switch (param)
		{
			case "C1":
				// Sets the value exactly, with no series rounding; the frequency and gain cases
				// below recompute C1 from their targets the same way.
				c1Actual = c1Value = value;
				break;
			case "Rfb1":
				rfb1Value = rfb1Actual = value;
				break;
			case "Rfb2":
				rfb2Value = rfb2Actual = value;
				break;
			case "U1":
				transconductance = value;
				break;
			case "ifc":
				freqBoost = value;
				c1Actual = c1Value = (transconductance * rfb2Actual) / (2 * Math.PI * freqBoost * gainBoost * (rfb1Actual + rfb2Actual));
				break;
			case "ifp":
				// Chooses C1 so computeFp() returns the given value, without changing freqBoost or
				// gainBoost.
				c1Actual = c1Value = (transconductance * rfb2Actual) / (2 * Math.PI * value * (rfb1Actual+rfb2Actual));
				break;
			case "A":
				gainBoost = value;
				c1Actual = c1Value = (transconductance * rfb2Actual) / (2 * Math.PI * freqBoost * gainBoost * (rfb1Actual+rfb2Actual));
				break;
		}
	}

	@Override
	public final ArrayList getValueLabels()
	{
		ArrayList<Parameter> r = new ArrayList<Parameter>();
		r.add(new Parameter(this, "cf", -51,Units.formatFrequency(freqBoost)));
		double fPole = computeFp();
		r.add(new Parameter(this, "pf", -51, Units.formatFrequency(fPole)));
		double gain = computeLoopA();
		// The gain label shows the loop gain at freqBoost both as a ratio and in dB.
		r.add(new Parameter(this, "A", -51, ">" + TheApp.translateFormat("CtrCompSchA2", Units.formatGeneral(gain), Units.formatGeneral(Units.toDecibels(gain)))));
		return r;
	}

	@Override
	public final ArrayList getParameters()
	{
		ArrayList<Parameter> r = new ArrayList<>();
		r.add(new Parameter(this, "Rfb1", 1, rfb1Value, rfb1Actual));
		r.add(new Parameter(this, "Rfb2", 1, rfb2Value, rfb2Actual));
		r.add(new Parameter(this, "C1", 4, c1Value, c1Actual));
		r.add(new Parameter(this, "U1", 49, TheApp.translate("LblOTA")).addExtra(TheApp.translate("ICTransconductance"), Units.formatConductance(transconductance)));
		//Vref and Vout are text values
		if (hasValidVoltages())
		{
			r.add(new Parameter(this, "Vref", -51, Units.formatVoltage(refVoltage)));
			// Output voltage that the rounded divider actually gives, Vref·(Rfb1/Rfb2+1), so it
			// can differ from the entered Vo.
			double outV = refVoltage * ((rfb1Actual/rfb2Actual)+1);
			if (outputVoltage > refVoltage)
				r.add(new Parameter(this, "Vout", -51, Units.formatVoltage(outV)));
		}
		else
			r.add(new Parameter(this, "Vref", -51, "Vref"));
		return r;
	}

	@Override
	public final ArrayList getPlotShapes()
	{
		ArrayList<Object> r = new ArrayList<>();
		// Plot sketch of the −1 slope gain line crossing the axis at fp, with a marker at fboost
		// for the gain there; the labels use the ids that getParameter() and setParameter()
		// handle.
		r.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR,new float[]{450,450,875},new float[]{275,100,100}).setArrows(2,2));
		r.add(new Polyline(SchematicShape.ACCENT, new float[]{450,500,850},new float[]{250,250,75}));
		r.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f,new float[]{675,675},new float[]{100,162}).setArrows(2,2));
		//place labels
		r.add(new CompositeElement(800, 110, "ifp", ">fp", 2));
		r.add(new CompositeElement(675, 185, "ifc", ">fboost", 2));
		r.add(new CompositeElement(675, 50, "A", 2));
		r.add(new TextElement("cf",675, 75));
		r.add(new TextElement("pf",800, 75));
		return r;
	}

	@Override
	public final ArrayList getSchematicShapes()
	{
		ArrayList<Object> r = new ArrayList<>();

		// Schematic layout: the OTA, the Rfb1/Rfb2 divider from Vout to ground with its tap taken
		// as Vref, and C1 from the amplifier output (Verr) to ground.
		r.add(new CompositeElement(200, SchematicShape.TRANSCONDUCTANCE_AMP, "U1", "OTA", new ChildSpec[]{
			new ChildSpec(TheApp.translate("ICTransconductance"), 40, -120)
		}));
		r.add(new CompositeElement(50, 275, SchematicShape.RESISTOR_ALT, "Rfb1",20,-20,20,-40));
		r.add(new CompositeElement(50, 175, SchematicShape.RESISTOR_ALT, "Rfb2",20,-50,20,-70));
		r.add(new CompositeElement(350, 150, SchematicShape.CAPACITOR_ALT, "C1", 10,0,10,-40));
		r.add(new CompositeElement(50, 300, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vout", 10, 0));

		r.add(new CompositeElement(50, 100, SchematicShape.EARTH));
		r.add(new CompositeElement(350, 100, SchematicShape.EARTH));

		r.add(new Polyline(new float[]{100, 150}, new float[]{150, 150}));
		r.add(new Polyline(new float[]{50, 175}, new float[]{200, 200}));
		r.add(new Polyline(new float[]{350, 425}, new float[]{175, 175}));
		r.add(new Dot(50, 200));
		r.add(new Dot(350, 175));
		r.add(new TextElement("Vref", 100, 160, (byte) 0));
		r.add(new TextElement(375, 185, "Verr"));

		return r;
	}
}
