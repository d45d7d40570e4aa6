/*
 * Sizes a flyback converter and models its small-signal response. calculate copies the entered
 * values into shared fields. computeParts then picks the turn ratio and minimum inductance for the
 * selected mode, and computeDerived runs computeCurrents at both ends of the input-voltage range
 * to collect worst-case currents, ripple, power and capacitor values. applyParameter checks a
 * single part value entered by the user, stores it and recomputes the values that depend on it.
 * getPoleFrequencies, getZeroFrequencies and solve turn the same fields into poles, zeros and
 * complex responses, and getParameters and getSchematicShapes build the labelled part list and
 * drawing. Every switch on mode needs calculate to have run first, because mode starts as null.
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
 * Package-private and final. Instances are built only through the no-argument constructor below,
 * which binds the model to Topology.FlybackBasic.
 */
final
class FlybackBasicModel
    extends PwmConverterModel
{
    /**
     * Operating mode read from the "M" entry by calculate. It selects the branch taken in nearly
     * every method below, and switching on it while it is still null throws a
     * NullPointerException.
     */
    private
    FlybackMode	mode = null;

    /**
     * Working values shared by the compute steps. computeDerived zeroes the current, ripple and
     * power group before each pass, while d1Ratio keeps 0.5 until a "D1" value is applied. The
     * ...Sec fields and inputPowerMax hold copies of the first computeCurrents pass; the plain
     * fields keep the second.
     */
    private
    double	dImaxRatio = 0, dcRatio = 0, d1Ratio = 0.5, inputResistance = 0, outputResistance = 0,
		ampFactor = 0, secondaryFactor = 0, turnRatioMin = 0, turnRatio = 0, lMin = 0, primaryInductance2 = 0,
		ripple1 = 0, ripple1Pct = 0, ripple1Sec = 0, ripple1SecPct = 0, ripple2 = 0, ripple2Sec = 0,
		primaryRms = 0, primaryPeak = 0, rippleAtMaxRms = 0,
		secondaryAvg = 0, secondaryRms = 0, secondaryPeak = 0,
		dissipation = 0, cinRippleMax = 0, coutRippleMax = 0,
		inputPower = 0, inputPowerMax = 0;

    /**
     * Registers the eight user inputs in the inherited state map. Each key is read back under the
     * same name in calculate.
     */
    FlybackBasicModel()
    {
	super( Topology.FlybackBasic );
	ValueMap	params = getState();
	params.put( "Vinmin", new PropertyItem( "PwrInVinMin", "37", 0.1, 800 ) );
	params.put( "Vinmax", new PropertyItem( "PwrInVinMax", "57", 0.1, 800 ) );
	params.put( "Vout", new PropertyItem( "PwrInVout", "5", 0.1, 800 ) );
	params.put( "Iout", new PropertyItem( "PwrInIout", "2", 0.001, 500 ) );
	// The mode entry offers every FlybackMode constant as a choice and starts at DCM.
	params.put( "M", new PropertyItem( "PwrConvInFlybackMode",
	    FlybackMode.DCM, FlybackMode.values() ) );
	// Entered in kilo units: calculate multiplies it by 1000 before storing it in capacitance, so
	// the default 200 becomes 200000.
	params.put( "Fsw", new PropertyItem( "PwrConvInFswK", "200", 10, 10000 ) );
	// dImax and DC are percentages that calculate divides by 100. dImax is used only when sizing
	// the CCM inductance.
	params.put( "dImax", new PropertyItem( "PwrConvInDImax1", "40", 1, 200 ) );
	params.put( "DC", new PropertyItem( "PwrConvInDCmax", "50", 1, 99 ) );
    }

    /**
     * Returns the duty ratio at input voltage vin for the current mode, using turnRatio, d1Ratio
     * and loadResistance (the "Vout" entry). The DCM/default branch also reads ampFactor, so its
     * result depends on the last computeCurrents call.
     */
    private
    double	dutyCycle( double vin )
    {
	switch( mode ) {
	case BM:
	case CCM:
	    // With k = (d1Ratio + loadResistance) * turnRatio, D = k / (k + vin). With the defaults in
	    // CCM, turnRatio is 37*0.5/(5.5*0.5) = 6.727 and k = 37. At vin = 37 that gives D = 0.5,
	    // which equals the DC entry by construction. At vin = 57 it gives 37/94 = 0.394.
	    double	dwsTerm = (d1Ratio + loadResistance) * turnRatio;
	    return dwsTerm / (dwsTerm + vin);
	case TM:
	    // TM duty depends only on vin, turnRatio and loadResistance, not on inductance or
	    // frequency.
	    return 1 / (Math.sqrt( 8 ) * vin / (turnRatio * Math.PI * loadResistance) + 1);
	default:
	    // DCM, and any mode without its own case, lands here. The duty grows with the square root
	    // of the inductance, load current and ampFactor product and falls as 1/vin.
	    dwsTerm = d1Ratio + loadResistance;
	    return Math.sqrt( (dwsTerm + dwsTerm) * secondaryInductance * primaryInductance2 * ampFactor ) / vin;
	}
    }

    /**
     * Computes iout*(loadResistance + d1Ratio)/vin. With defaults iout = 2, loadResistance = 5,
     * d1Ratio = 0.5 and vin = 37, this is 11/37 = 0.297. Callers pass secondaryInductance, which
     * holds the "Iout" entry, as iout.
     */
    private
    double	ratioFactor( double vin, double iout )
    {
	return iout * (loadResistance + d1Ratio) / vin;
    }

    /**
     * Divides the primary inductance by the squared turn ratio. With turnRatio 6.727 that is a
     * factor of about 45.25.
     */
    private
    double	reflectedInductance()
    {
	return primaryInductance2 / (turnRatio * turnRatio);
    }

    /**
     * Adds the reflected term (loadResistance + d1Ratio) * turnRatio to outputVoltage, the larger
     * input voltage after calculate. With defaults this is 57 + 37 = 94, shown as the Q1 voltage
     * rating.
     */
    private
    double	reflectedVmax()
    {
	return outputVoltage + (loadResistance + d1Ratio) * turnRatio;
    }

    /**
     * Computes 1/(2π · ampFactor · frequency). computeDerived and the "Ro" path of applyParameter
     * store the result in esr, so it must run after frequency is updated.
     */
    private
    double	resonantFreq()
    {
	return 1 / (2 * Math.PI * ampFactor * frequency);
    }

    /**
     * Passes capacitance, loadResistance and primaryInductance2 to the inherited applyParams and
     * returns its result.
     */
    @Override
    public
    PwmSettings	derive( PwmSettings response )
	    throws CircuitException
    {
	return applyParams( response, capacitance, loadResistance, primaryInductance2 );
    }

    /**
     * The names returned here match, in count and order, the arrays from getPoleFrequencies for
     * the same mode and enabled flag: two poles only for DCM with enabled false, one otherwise.
     */
    @Override
    public
    String[]	getPoleNames()
    {
	switch( mode ) {
	case DCM:
	    if( enabled ) {
		return new String[] { "Fp" };
	    } else {
		return new String[] { "Fp1", "Fp2" };
	    }
	default:
	    if( enabled ) {
		return new String[] { "Fdp" };
	    } else {
		return new String[] { "Fp" };
	    }
	}
    }

    /**
     * Returns pole frequencies using the duty at inputVoltage, the low end of the input range. dr1
     * is loadResistance plus d1Ratio.
     */
    @Override
    public
    double[]	getPoleFrequencies()
    {
	double	vin = inputVoltage;
	double	dc1 = dutyCycle( vin );
	double	dr1 = loadResistance + d1Ratio;

	switch( mode ) {
	case DCM:
	    // First DCM pole. solve uses 2π times this value as wz2.
	    double	fp1 = secondaryInductance / (Math.PI * frequency * dr1);
	    if( enabled ) {
		return new double[] { fp1 };
	    } else {
		// fp2 matches xlg3 in solve, and the returned ampFactor*fp2²/π is wp1 from solve divided
		// by 2π.
		double	fp2 = 1 / (dc1 * (1 + inputVoltage / (dr1 * turnRatio)));
		return new double[] { fp1, ampFactor * fp2 * fp2 / Math.PI };
	    }
	default:
	    if( enabled ) {
		// Single pole for the non-DCM modes when enabled is set. It scales with (1 - D) times
		// turnRatio and inversely with the square root of frequency times primaryInductance2.
		return new double[] { (1 - dc1) * turnRatio / (2 * Math.PI * Math.sqrt( frequency * primaryInductance2 )) };
	    } else {
		// Builds the same coefficient chain as the non-enabled BM/CCM/TM branch of solve, but with
		// ampFactor as vrt1 and dr1 in time3. The pole is the constant coefficient alx5 divided by
		// the first-order coefficient blxq5, then divided by 2π to give hertz.
		double	vrt1 = ampFactor;
		double	time1 = slopeCompensation * loadResistance * turnRatio / (primaryInductance2 * transconductance);
		double	time2 = vin / (primaryInductance2 * transconductance);
		double	time3 = turnRatio * turnRatio * dr1 / secondaryInductance;
		double	time5 = frequency / (turnRatio * turnRatio);
		double	index = secondaryInductance / ((1 - dc1) * turnRatio);
		double	ixul = vin + dr1 * turnRatio + d1Ratio;
		double	wnx = 1 / (primaryInductance2 * Math.PI * Math.PI * vrt1 * vrt1);
		double	wnx5 = ((1 - dc1) * time1 / time2 + 0.5 - dc1) / (vrt1 * primaryInductance2);
		double	p1 = index / ixul - wnx5 * dc1;
		double	p5 = dc1 * wnx5 - dc1 * (1 - dc1) / (vrt1 * 2 * primaryInductance2);
		double	dtnp5 = dc1 * (p5 - index / ixul);
		double	alx5 = -dtnp5 - wnx5 + p5 - p1 - 1 / time3;
		double	blxq5 = -time5 - wnx - wnx5 * dtnp5 * primaryInductance2
		    - wnx5 * primaryInductance2 / time3 - p1 * p5 * primaryInductance2;
		return new double[] { alx5 / (blxq5 * 2 * Math.PI) };
	    }
	}
    }

    /**
     * Two zeros: the output-capacitor ESR zero and the right half-plane zero. The order matches
     * getZeroFrequencies.
     */
    @Override
    public
    String[]	getZeroNames()
    {
	return new String[] { "Fz.esr", "Frhpz" };
    }

    @Override
    public
    double[]	getZeroFrequencies()
    {
	double[]	values = new double[2];
	// ESR zero from the frequency and esr fields. It is in hertz and equals the fsw term in solve
	// divided by 2π.
	values[0] = 1 / (2 * Math.PI * frequency * esr);
	switch( mode ) {
	case DCM:
	    values[1] = turnRatio * inputVoltage / (secondaryInductance * 2
		* Math.PI * (1 + loadResistance * turnRatio / inputVoltage)
		* primaryInductance2);
	    break;
	default:
	    // Non-DCM right half-plane zero, evaluated at the low input voltage through
	    // dutyCycle(inputVoltage).
	    values[1] = inputVoltage * (1 - dutyCycle( inputVoltage )) * turnRatio
		/ (2 * Math.PI * primaryInductance2 * secondaryInductance);
	}
	return values;
    }

    /**
     * Fills results[i] with the complex response at freqs[i] and returns the same array. results
     * must be at least as long as freqs. Each frequency is first turned into ω = 2πf, and every
     * branch multiplies a gain km by an ESR factor (1 + jω/fsw).
     */
    @Override
    public
    Complex[]	solve( double[] freqs,  Complex[] results )
    {
	switch( mode ) {
	case DCM:
	    if( enabled ) {
		double	vin = inputVoltage;
		double	ys = loadResistance + d1Ratio;
		// fsw is the ESR zero in rad/s. It is 2π times the hertz value from getZeroFrequencies.
		double	fsw = 1 / (frequency * esr);
		double	km = vin * Math.sqrt( ys / ((primaryInductance2 + primaryInductance2)
		    * ampFactor * secondaryInductance) ) / rampVoltage;
		// wz2 is 2π times fp1 from getPoleFrequencies, so the plot and the pole list agree.
		double	wz2 = 2 * secondaryInductance / (frequency * loadResistance);
		for( int i=0, n=freqs.length; i<n; ++i ) {
		    double	w = 2 * Math.PI * freqs[i];
		    results[i] = Complex.divide( new Complex( km, km * w / fsw ),
			new Complex( 1, w / wz2 ));
		}
	    } else {
		double	vin = inputVoltage;
		double	duty = dutyCycle( vin );
		double	vrt1 = ampFactor;
		double	ys = loadResistance + d1Ratio;
		double	fsw = 1 / (frequency * esr);
		double	time1 = slopeCompensation * loadResistance * turnRatio / (primaryInductance2 * transconductance);
		double	time2 = vin / (primaryInductance2 * transconductance);
		// The gain here divides by time2 + time1, built from vin, slopeCompensation,
		// loadResistance and turnRatio, where the enabled branch divides by rampVoltage.
		double	km = vin * Math.sqrt( ys * vrt1 / ((primaryInductance2
		    + primaryInductance2) * secondaryInductance) ) / (time2 + time1);
		double	wz2 = 2 * secondaryInductance / (frequency * ys);
		double	xlg3 = 1 / (duty * (1 + vin / (ys * turnRatio)));
		double	wp1 = 2 * vrt1 * xlg3 * xlg3;
		// right half-plane zero
		double	wzl = -(turnRatio * vin / (secondaryInductance
		    * (1 + loadResistance * turnRatio / vin) * primaryInductance2));
		for( int i=0, n=freqs.length; i<n; ++i ) {
		    double	w = 2 * Math.PI * freqs[i];
		    // Response = km(1 + jω/fsw)(1 + jω/wzl) / ((1 + jω/wz2)(1 + jω/wp1)).
		    results[i] = Complex.divide(
			Complex.multiply( new Complex( km, km * w / fsw ), new Complex( 1, w / wzl )),
			Complex.multiply( new Complex( 1, w / wz2 ), new Complex( 1, w / wp1 )));
		}
	    }
	    break;
	case BM:
	case CCM:
	case TM:
	    if( enabled ) {
		double	vin = inputVoltage;
		double	dc = dutyCycle( vin );
		double	fsw = 1 / (frequency * esr);
		double	p1l = loadResistance / secondaryInductance;
		// (dc - 1)² keeps km positive. wz1 below carries one (dc - 1) factor and is therefore
		// negative for duties under 1, which puts its zero in the right half-plane.
		double	km = vin / ((dc - 1) * (dc - 1) * turnRatio * rampVoltage);
		double	wz1 = secondaryInductance * primaryInductance2 / ((dc - 1) * vin * turnRatio);
		double	cx3 = primaryInductance2 / (p1l * (dc - 1) * (dc - 1) * turnRatio * turnRatio);
		double	dx3 = primaryInductance2 * frequency / ((dc - 1) * (dc - 1) * turnRatio * turnRatio);
		for( int i=0, n=freqs.length; i<n; ++i ) {
		    double	w = 2 * Math.PI * freqs[i];
		    Complex	numerator = Complex.multiply( new Complex( km,
			    km * w / fsw ), new Complex( 1, wz1 * w ));
		    // Second-order denominator 1 + s·cx3 + s²·dx3 evaluated at s = jω, where s² becomes
		    // -ω².
		    Complex	denominator = new Complex( 1 - w * w * dx3, w * cx3 );
		    results[i] = Complex.divide( numerator, denominator );
		}
	    } else {
		double	vin = inputVoltage;
		// The non-enabled path builds a cubic denominator and a quadratic numerator. Its
		// intermediate terms match getPoleFrequencies except that capacitance replaces ampFactor
		// and loadResistance replaces dr1 in the time-constant term.
		double	time1 = slopeCompensation * loadResistance * turnRatio / (primaryInductance2 * transconductance);
		double	time2 = vin / (primaryInductance2 * transconductance);
		double	dc = dutyCycle( vin );
		double	fsw = 1 / (frequency * esr);
		double	p1l = turnRatio * turnRatio * loadResistance / secondaryInductance;
		double	time4 = frequency / (turnRatio * turnRatio);
		double	indez = transconductance / turnRatio;
		double	index = secondaryInductance / ((1 - dc) * turnRatio);
		double	ixul = vin + loadResistance * turnRatio + d1Ratio;
		double	wnx = 1 / (primaryInductance2 * Math.PI * Math.PI * capacitance * capacitance);
		double	wnx5 = ((1 - dc) * time1 / time2 + 0.5 - dc) / (capacitance * primaryInductance2);
		double	p1 = index / ixul - wnx5 * dc;
		double	p5 = dc * wnx5 - dc * (1 - dc) / (2 * capacitance * primaryInductance2);
		double	dtnp5 = dc * (p5 - index / ixul);
		// numerator and denominator polynomial coefficients in w
		double	dcIndez = indez * dc;
		double	numConst = dcIndez - indez;
		double	numS = dcIndez * wnx5 * primaryInductance2 + indez * p1 * primaryInductance2;
		double	numS2 = dcIndez * wnx * primaryInductance2;
		double	denConst = -dtnp5 - wnx5 + p5 - p1 - 1 / p1l;
		double	denS = -time4 - wnx - wnx5 * dtnp5 * primaryInductance2
		    - wnx5 * primaryInductance2 / p1l - p1 * p5 * primaryInductance2;
		double	denS2 = -wnx5 * time4 * primaryInductance2 - dtnp5 * wnx * primaryInductance2
		    - wnx * primaryInductance2 / p1l;
		double	denS3 = -wnx * time4 * primaryInductance2;
		for( int i=0, n=freqs.length; i<n; ++i ) {
		    double	w = 2 * Math.PI * freqs[i];
		    double	w2 = w * w;
		    Complex	esrTerm = new Complex( 1, w / fsw );
		    // Evaluating c0 + c1·s + c2·s² + c3·s³ at s = jω gives real part c0 - ω²c2 and
		    // imaginary part ωc1 - ω³c3, which is how numerator and denominator are assembled
		    // here.
		    Complex	numerator = new Complex( numConst - w2 * numS2, w * numS );
		    Complex	denominator = new Complex( denConst - w2 * denS2,
			w * denS - w * w2 * denS3 );
		    results[i] = Complex.divide( Complex.multiply( esrTerm, numerator ), denominator );
		}
	    }
	    break;
	default:
	    // Any mode not listed above gets a flat response of 1 + 0j at every frequency.
	    for( int i=0, n=freqs.length; i<n; ++i )
		results[i] = new Complex( 1, 0 );
	}
	return results;
    }

    /**
     * Builds a single Parameter descriptor for one part name from the current fields. Names not
     * listed return null. preset is not consulted. The numeric kinds and labels match those used
     * for the same parts in getParameters.
     */
    @Override
    public
    Parameter	getParameter( String name, boolean preset )
    {
	switch( name ) {
	case "ESRcout":
	    return new Parameter( this, name, 1, esr, esr );
	case "D1":
	    return new Parameter( this, name, -12,
		    d1Ratio, d1Ratio );
	case "L1":
	    int	kind;
	    // The L1 kind depends only on mode: 8 for BM and TM, 9 for CCM, 10 otherwise.
	    // getParameters uses the same mapping.
	    switch( mode ) {
	    case BM:
	    case TM:
		kind = 8;
		break;
	    case CCM:
		kind = 9;
		break;
	    default:
		kind = 10;
	    }
	    // The minimum inductance and the inductance currently in use are passed separately, so the
	    // two can differ after an "L1" value is applied.
	    return new Parameter( this, name, kind, lMin, primaryInductance2 );
	case "Q1":
	    return new Parameter( this, name, -50, "nFET" )
		.addExtra( TheApp.translate( "ICVmax" ), Units.formatVoltage( reflectedVmax() ) )
		.addExtra( TheApp.translate( "ICIrms" ), Units.formatCurrent( primaryRms ) )
		.addExtra( TheApp.translate( "ICIpeak" ), Units.formatCurrent( primaryPeak ) )
		.addExtra( TheApp.translate( "ICIrippleAtMaxRMS" ), Units.formatCurrent( rippleAtMaxRms ) );
	case "Ri":
	    return new Parameter( this, name, -12, inputResistance, inputResistance );
	case "Ro":
	    return new Parameter( this, name, -12, outputResistance, outputResistance );
	case "TR":
	    return new Parameter( this, name, -42, turnRatioMin, turnRatio );
	case "Cin":
	    return new Parameter( this, name, 5, inputCapacitance, inputCapacitance );
	case "Cout":
	    // The Cout descriptor takes its value from the frequency field, which computeDerived and
	    // applyParameter fill for the output capacitor.
	    return new Parameter( this, name, 5, frequency, frequency );
	}
	return null;
    }

    /**
     * Only copies inputs into fields; no sizing happens until computeParts. "Vinmin" and "Vinmax"
     * go to inputVoltage and outputVoltage, "Vout" to loadResistance, "Iout" to
     * secondaryInductance, and the switching frequency in hertz to capacitance.
     */
    @Override
    public
    void	calculate( ValueMap params )
	    throws CircuitException
    {
	mode = (FlybackMode) params.getObject( "M" );
	inputVoltage = params.getDouble( "Vinmin" );
	outputVoltage = params.getDouble( "Vinmax" );
	loadResistance = params.getDouble( "Vout" );
	secondaryInductance = params.getDouble( "Iout" );
	dImaxRatio = params.getDouble( "dImax" ) / 100;
	dcRatio = params.getDouble( "DC" ) / 100;
	// With the default 200 this stores 200000, and later code treats 1/capacitance as the
	// switching period.
	capacitance = 1000 * params.getDouble( "Fsw" );

	// Both default to 1% of their voltage: 0.37 for the smaller input entry (37) and 0.05 for Vout
	// (5). The minimum is taken before the swap, so the entry order does not matter.
	inputResistance = 0.01 * Math.min( inputVoltage, outputVoltage );
	outputResistance = 0.01 * loadResistance;

	// After this swap inputVoltage is never greater than outputVoltage. The rest of the class
	// treats inputVoltage as the low end (maximum duty) and outputVoltage as the high end (minimum
	// duty).
	if( inputVoltage > outputVoltage ) {
	    double	vtemp = inputVoltage;
	    inputVoltage = outputVoltage;
	    outputVoltage = vtemp;
	}
    }

    @Override
    public
    void	updateValues( double[] ivalues, double[] ovalues )
    {
    }

    // Evaluates winding and capacitor currents at one input voltage and load current,
    // keeping the running maxima.
    private
    void	computeCurrents( double vin, double ys )
    {
	// ys is the load current (callers pass secondaryInductance). dd is ratioFactor for this point.
	// The switch sets vrt1 as the switching frequency for the pass, time1 as on-time, time3 as the
	// rest of the active period and time2 as any idle interval.
	double	dd = ratioFactor( vin, ys );
	double	vrt1, time1, time2, time3, duty;
	boolean	continuous = false;

	// In TM the frequency is not fixed: vrt1 = vin·D²/(2·L·dd), and the period splits only into
	// on-time and off-time.
	switch( mode ) {
	case TM:
	    duty = dutyCycle( vin );
	    vrt1 = vin * duty * duty / (dd * 2 * primaryInductance2);
	    time1 = duty / vrt1;
	    time3 = 1 / vrt1 - time1;
	    time2 = 0;
	    break;
	default:
	    // Fixed-frequency modes use the switching frequency stored in capacitance and the same
	    // duty formula as dutyCycle's BM/CCM branch.
	    vrt1 = capacitance;
	    double	rt1 = (d1Ratio + loadResistance) * turnRatio;
	    duty = rt1 / (rt1 + vin);
	    // Compares the current rise over one on-time, vin·D/(f·L), with twice dd/D. A rise smaller
	    // than that means the current never returns to zero, so the pass is treated as continuous.
	    // computeInputRatio applies the same test.
	    if( vin * duty / (vrt1 * primaryInductance2) < dd / duty + dd / duty ) {
		time1 = duty / vrt1;
		time3 = 1 / vrt1 - time1;
		time2 = 0;
		continuous = true;
	    } else {
		// In the discontinuous case the on-time comes from the energy balance instead of the duty.
		// time3 stretches it by 1/D - 1, and time2 takes whatever remains of the period.
		time1 = Math.sqrt( ys * 2 * primaryInductance2 * (loadResistance + d1Ratio) / (vrt1 * vin * vin) );
		time3 = time1 / duty - time1;
		time2 = 1 / vrt1 - time1 - time3;
	    }
	}

	double	ipStart, ipPeak, ipsq, isStart, isPeak, alpha1, is2sq;
	if( continuous ) {
	    // Continuous currents are trapezoids. The start level is the average primary current over
	    // the on-time minus half the rise, and the secondary values are the primary values scaled
	    // by turnRatio.
	    double	rise = vin * time1 / primaryInductance2;
	    ipStart = dd / (time1 * vrt1) - rise * 0.5;
	    ipPeak = rise + ipStart;
	    ipsq = Math.sqrt( vrt1 * time1 * computeSpread( ipStart, ipPeak ) );
	    isStart = ipStart * turnRatio;
	    isPeak = (rise + ipStart) * turnRatio;
	    alpha1 = time3 * vrt1 * (isStart + 0.5 * (isPeak - isStart));
	    is2sq = Math.sqrt( time3 * vrt1 * computeSpread( isPeak, isStart ) );
	} else {
	    // Discontinuous currents are triangles from zero, so each RMS value is peak ·
	    // sqrt(conduction fraction / 3) and the secondary average is half the peak times its
	    // conduction fraction.
	    ipStart = 0;
	    ipPeak = vin * time1 / primaryInductance2;
	    ipsq = ipPeak * Math.sqrt( time1 * vrt1 / 3 );
	    isStart = 0;
	    isPeak = ipPeak * turnRatio;
	    alpha1 = isPeak * 0.5 * time3 * vrt1;
	    is2sq = isPeak * Math.sqrt( time3 * vrt1 / 3 );
	}
	// The input-capacitor and output-capacitor RMS values combine each interval's current (dd
	// minus the primary current on the input side, the secondary current minus ys on the output
	// side) weighted by its share of the period.
	double	ds2 = dd - ipPeak;
	double	negIout = -ys;
	double	isPeakNet = isPeak - ys;
	double	ds2sq, outRippleRms;
	if( continuous ) {
	    ds2sq = Math.sqrt( vrt1 * (time1 * computeSpread( ds2, dd - ipStart )
		+ time3 * dd * dd) );
	    outRippleRms = Math.sqrt( vrt1 * (time1 * negIout * negIout
		+ time3 * computeSpread( isStart - ys, isPeakNet )) );
	} else {
	    ds2sq = Math.sqrt( vrt1 * (time1 * computeSpread( ds2, dd )
		+ (time3 + time2) * dd * dd) );
	    outRippleRms = Math.sqrt( vrt1 * ((time1 + time2) * negIout * negIout
		+ time3 * computeSpread( -ys, isPeakNet )) );
	}
	// Diode loss is the forward drop d1Ratio times the average secondary current. Input power adds
	// it to the output product loadResistance · ys.
	double	diodeLoss = d1Ratio * alpha1;
	double	pin = loadResistance * ys + diodeLoss;
	// The ripple figures and inputPower are overwritten on every call rather than kept as maxima,
	// which is why computeDerived copies them after the first pass.
	ripple1 = ipPeak - ipStart;
	ripple1Pct = 200 * ripple1 / (ipPeak + ipStart);
	ripple2 = isPeak - isStart;
	// The strict comparison records rippleAtMaxRms only together with a new RMS maximum, so it
	// always belongs to the pass with the highest primary RMS.
	if( primaryRms < ipsq ) {
	    primaryRms = ipsq;
	    rippleAtMaxRms = ipPeak - ipStart;
	}
	primaryPeak = Math.max( primaryPeak, ipPeak );
	secondaryAvg = Math.max( secondaryAvg, alpha1 );
	secondaryRms = Math.max( secondaryRms, is2sq );
	secondaryPeak = Math.max( secondaryPeak, isPeak );
	dissipation = Math.max( dissipation, diodeLoss );
	cinRippleMax = Math.max( cinRippleMax, ds2sq );
	coutRippleMax = Math.max( coutRippleMax, outRippleRms );
	inputPower = pin;
	// The frequency of this pass is kept in ampFactor. dutyCycle's DCM branch, resonantFreq,
	// computeInputRatio's TM branch and the TM frequency display all read it.
	ampFactor = vrt1;
    }

    /**
     * Zeroes every maximum first, so that results from an earlier inductance or turn ratio cannot
     * survive. Then it runs computeCurrents at outputVoltage (minimum duty) and at inputVoltage
     * (maximum duty), so the plain fields and ampFactor end up describing the low-input point.
     */
    private
    void	computeDerived()
    {
	primaryRms = primaryPeak = rippleAtMaxRms =
	    secondaryAvg = secondaryRms = secondaryPeak =
	    dissipation =
	    cinRippleMax = coutRippleMax =
	    inputPowerMax = inputPower =
	    ampFactor = secondaryFactor = ripple1 = ripple1Pct =
	    ripple1Sec = ripple1SecPct = ripple2 = ripple2Sec = 0;
	// The first pass is at the high input voltage. Its ripple, input power and frequency are saved
	// into the ...Sec fields, inputPowerMax and secondaryFactor before the second pass overwrites
	// them.
	computeCurrents( outputVoltage, secondaryInductance );
	ripple1Sec = ripple1;
	ripple1SecPct = ripple1Pct;
	ripple2Sec = ripple2;
	inputPowerMax = inputPower;
	secondaryFactor = ampFactor;
	computeCurrents( inputVoltage, secondaryInductance );
	// dc is the duty divided by the pass frequency, so it is the on-time in seconds at the low
	// input voltage. inputCapacitance comes from this charge-like term divided by the allowed
	// input ripple in inputResistance.
	double	dc = dutyCycle( inputVoltage ) / ampFactor;
	inputCapacitance = dc * ratioFactor( inputVoltage, secondaryInductance )
	    / inputResistance;

	switch( mode ) {
	case DCM:
	    double	ys = loadResistance + d1Ratio;
	    double	ae = 2 * ampFactor * ys * secondaryInductance
		* reflectedInductance();
	    double	x = Math.sqrt( ae ) / ys;
	    // DCM output capacitance comes from the reflected inductance and the allowed output ripple
	    // in outputResistance, through the intermediate x. Other modes use on-time times load
	    // current divided by that ripple.
	    frequency = (x - 2) * (x - 2) * secondaryInductance / (4 * ampFactor * outputResistance);
	    break;
	default:
	    frequency = dc * secondaryInductance / outputResistance;
	}
	// Must follow the frequency update, since resonantFreq reads frequency.
	esr = resonantFreq();
    }

    /**
     * Derives turnRatio and its lower bound turnRatioMin from the DC entry, and the minimum
     * inductance lMin, for the current mode. Then it resets primaryInductance2 to lMin, discarding
     * any inductance applied earlier, and recomputes everything in computeDerived.
     */
    @Override
    public
    void	computeParts( double[] ivalues, double[] ovalues )
    {
	switch( mode ) {
	case DCM:
	    // With defaults (DCM, inputVoltage 37, DC 0.5, loadResistance 5, d1Ratio 0.5, switching
	    // frequency 200000): turnRatio = 37·0.5/5.5/0.5 = 6.727. lMin =
	    // 0.5·37·37·0.5/(5.5·2·2·200000) = 342.25/4400000, about 77.8 µH.
	    turnRatio = turnRatioMin = inputVoltage * dcRatio
		    / (loadResistance + d1Ratio) / (1 - dcRatio);
	    lMin = (dcRatio * inputVoltage * inputVoltage * dcRatio)
	    / ((loadResistance + d1Ratio) * 2 * secondaryInductance * capacitance);
	    break;
	case BM:
	    // BM sizes both values from the midpoint of the input range instead of the low end.
	    double	vbus = 0.5 * (outputVoltage + inputVoltage);
	    turnRatio = turnRatioMin = vbus / (loadResistance + d1Ratio);
	    lMin = vbus * vbus / (8 * (loadResistance + d1Ratio) * secondaryInductance
		* capacitance);
	    break;
	case CCM:
	    turnRatio = turnRatioMin = (inputVoltage * dcRatio)
		/ ((loadResistance + d1Ratio) * (1 - dcRatio));
	    // dutyCycle reads turnRatio, so the assignment just above must come first. The CCM
	    // inductance grows as the allowed ripple fraction dImaxRatio shrinks.
	    double	dut1 = dutyCycle( outputVoltage );
	    lMin = outputVoltage * dut1 * dut1
		/ (dImaxRatio * ratioFactor( outputVoltage, secondaryInductance )
		* capacitance);
	    break;
	case TM:
	    turnRatio = turnRatioMin = Math.sqrt( 8 ) * dcRatio * inputVoltage
		/ (Math.PI * loadResistance * (1 - dcRatio));
	    lMin = dcRatio * dcRatio * inputVoltage
		/ (2 * ratioFactor( inputVoltage, secondaryInductance ) * capacitance);
	    break;
	}
	primaryInductance2 = lMin;
	computeDerived();
    }

    /**
     * Returns the on-time at the low input voltage with the current inductance, using the same
     * continuity test and formulas as computeCurrents. Unlike that method, it leaves the stored
     * maxima untouched, so applyParameter can reuse it when resizing capacitors.
     */
    private
    double	computeInputRatio()
    {
	double	ys = secondaryInductance;
	double	vin = inputVoltage;
	double	forwardRatio;
	switch( mode ) {
	case TM:
	    forwardRatio = dutyCycle( vin ) / ampFactor;
	    break;
	default:
	    double	dc1 = dutyCycle( vin );
	    double	vrt1 = vin * dc1;
	    double	trt1 = ratioFactor( vin, ys ) / dc1;
	    if( vrt1 / (capacitance * primaryInductance2) < trt1 + trt1 ) {
		forwardRatio = dc1 / capacitance;
	    } else {
		forwardRatio = Math.sqrt( ys * 2 * primaryInductance2 * (loadResistance + d1Ratio)
		    / (capacitance * vin * vin) );
	    }
	}
	return forwardRatio;
    }

    @Override
    public
    void	applyParameter( String name, double value, double[] ivalues, double[] ovalues )
		throws CircuitException
    {
	// Zero and negative values are rejected for every name before any case is tried.
	if( value <= 0 ) {
	    throw new CircuitException( TheApp.translateFormat( "SchExInvalidVal2", name,
		Units.formatGeneral( value ) ) );
	}
	double	dwsTerm;
	switch( name ) {
	case "L1":
	    // Allowed inductance depends on mode: DCM accepts at most lMin, BM and TM accept 0.5 to
	    // 1.5 times lMin, CCM accepts at least lMin. For the DCM default of about 77.8 µH, 100 µH
	    // is rejected while 60 µH is accepted.
	    switch( mode ) {
	    case DCM:
		if( value > lMin ) {
		    throw new CircuitException( TheApp.translateFormat( "SchExMustNotGreaterThan1",
			Units.formatInductanceSpaced( lMin ) ) );
		}
		break;
	    case BM:
	    case TM:
		if( value < 0.5 * lMin ) {
		    throw new CircuitException( TheApp.translateFormat( "SchExMustNotLessThan1",
			Units.formatInductanceSpaced( 0.5 * lMin ) ) );
		} else if( value > 1.5 * lMin ) {
		    throw new CircuitException( TheApp.translateFormat( "SchExMustNotGreaterThan1",
			Units.formatInductanceSpaced( 1.5 * lMin ) ) );
		}
		break;
	    case CCM:
		if( value < lMin ) {
		    throw new CircuitException( TheApp.translateFormat( "SchExMustNotLessThan1",
			Units.formatInductanceSpaced( lMin ) ) );
		}
	    }
	    // Only the inductance changes here. Turn ratio and lMin stay, and computeDerived
	    // recomputes all currents and capacitors.
	    primaryInductance2 = value;
	    computeDerived();
	    break;
	case "Ri":
	    // The allowed input ripple must stay below half of inputVoltage. The capacitor is then
	    // resized with the same on-time-based relation that computeDerived uses.
	    if( value >= 0.5 * inputVoltage ) {
		throw new CircuitException( TheApp.translateFormat( "SchExMustLessThan1",
		    Units.formatVoltage( 0.5 * inputVoltage ) ) );
	    }
	    inputResistance = value;
	    dwsTerm = computeInputRatio();
	    inputCapacitance = dwsTerm * ratioFactor( inputVoltage, secondaryInductance ) / inputResistance;
	    break;
	case "Ro":
	    if( value >= 0.5 * loadResistance ) {
		throw new CircuitException( TheApp.translateFormat( "SchExMustLessThan1",
		    Units.formatVoltage( 0.5 * loadResistance ) ) );
	    }
	    outputResistance = value;
	    // The output capacitance is recomputed from the new allowed ripple, and esr follows
	    // through resonantFreq.
	    switch( mode ) {
	    case DCM:
		double	ys = loadResistance + d1Ratio;
		double	ae = 2 * ampFactor * ys * secondaryInductance
		    * reflectedInductance();
		double	x = Math.sqrt( ae ) / ys;
		frequency = (x - 2) * (x - 2) * secondaryInductance / (4 * ampFactor * outputResistance);
		esr = resonantFreq();
		break;
	    default:
		dwsTerm = computeInputRatio();
		frequency = dwsTerm * secondaryInductance / outputResistance;
		esr = resonantFreq();
	    }
	    break;
	case "Cin":
	    inputCapacitance = value;
	    dwsTerm = computeInputRatio();
	    // The inverse of the "Ri" case: a chosen input capacitance fixes the resulting input
	    // ripple.
	    inputResistance = dwsTerm * ratioFactor( inputVoltage, secondaryInductance ) / inputCapacitance;
	    break;
	case "Cout":
	    frequency = value;
	    switch( mode ) {
	    case DCM:
		double	ys = loadResistance + d1Ratio;
		double	ae = 2 * ampFactor * ys * secondaryInductance
		    * reflectedInductance();
		double	x = Math.sqrt( ae ) / ys;
		// The inverse of the "Ro" case: a chosen output capacitance fixes the resulting output
		// ripple.
		outputResistance = (x - 2) * (x - 2) * secondaryInductance / (4 * frequency * ampFactor);
		break;
	    default:
		dwsTerm = computeInputRatio();
		outputResistance = dwsTerm * secondaryInductance / value;
	    }
	    break;
	case "ESRcout":
	    esr = value;
	    break;
	case "D1":
	    // The diode drop must be below 3. A change re-runs computeParts, which also resets
	    // turnRatio and primaryInductance2 to their computed minima.
	    if( value >= 3 ) {
		throw new CircuitException( TheApp.translateFormat( "SchExMustLessThan1",
		    Units.formatVoltage( 3 ) ) );
	    }
	    d1Ratio = value;
	    computeParts( ivalues, ovalues );
	    break;
	case "TR":
	    // The turn ratio may only go down from turnRatioMin to half of it. The inductance is kept
	    // and only the currents are recomputed.
	    if( value < 0.5 * turnRatioMin ) {
		throw new CircuitException( TheApp.translateFormat( "SchExMustNotLessThan1",
		    Units.formatGeneral( 0.5 * turnRatioMin ) ) );
	    } else if( value > turnRatioMin ) {
		throw new CircuitException( TheApp.translateFormat( "SchExMustNotGreaterThan1",
		    Units.formatGeneral( turnRatioMin ) ) );
	    }
	    turnRatio = value;
	    computeDerived();
	    break;
	// Names without a case are accepted silently once they pass the positivity check.
	default:
	}
    }

    @Override
    public
    void	setParameter( String param, double x )
		throws CircuitException
    {
	// Direct parameter setting is always refused. Changes go through applyParameter instead.
	throw new CircuitException();
    }

    /**
     * Builds the display list in a fixed order: part entries first (Q1, D1, Cin, Cout, L1), then
     * text entries whose names match the TextElement and CompositeElement labels placed in
     * getSchematicShapes.
     */
    @Override
    public
    ArrayList	getParameters()
    {
	ArrayList	items = new ArrayList();
	double	vmax = reflectedVmax();
	String	voltage = Units.formatVoltage( vmax );
	String	peakRms = Units.formatCurrent( primaryRms );
	String	peakPeak = Units.formatCurrent( primaryPeak );
	// Short labels read "voltage/RMS-or-average current/peak current", built from the same values
	// as the extras below.
	String	shortLabel = new StringBuilder( voltage ).append( '/' ).append( peakRms )
	    .append( '/' ).append( peakPeak ).toString();
	items.add( new Parameter( this, "Q1", 48, shortLabel )
	    .addExtra( TheApp.translate( "ICVmax" ), Units.formatVoltage( vmax ) )
	    .addExtra( TheApp.translate( "ICIrms" ), Units.formatCurrent( primaryRms ) )
	    .addExtra( TheApp.translate( "ICIpeak" ), Units.formatCurrent( primaryPeak ) )
	    .addExtra( TheApp.translate( "ICIrippleAtMaxRMS" ), Units.formatCurrent( rippleAtMaxRms ) ) );
	// Diode reverse voltage is the output side plus the high input voltage divided by the turn
	// ratio. With defaults that is 5.5 + 57/6.727, about 13.97.
	vmax = d1Ratio + loadResistance + outputVoltage / turnRatio;
	voltage = Units.formatVoltage( vmax );
	peakRms = Units.formatCurrent( secondaryAvg );
	peakPeak = Units.formatCurrent( secondaryPeak );
	shortLabel = new StringBuilder( voltage ).append( '/' ).append( peakRms ).append( '/' )
	    .append( peakPeak ).toString();
	items.add( new Parameter( this, "D1", 45, shortLabel )
	    .addExtra( TheApp.translate( "ICVfrw" ), Units.formatVoltage( d1Ratio ) )
	    .addExtra( TheApp.translate( "ICVrev" ), Units.formatVoltage( vmax ) )
	    .addExtra( TheApp.translate( "ICIavg" ), Units.formatCurrent( secondaryAvg ) )
	    .addExtra( TheApp.translate( "ICIrms" ), Units.formatCurrent( secondaryRms ) )
	    .addExtra( TheApp.translate( "ICIpeak" ), Units.formatCurrent( secondaryPeak ) )
	    .addExtra( TheApp.translate( "ICPwrDissipation" ), Units.formatPower( dissipation ) ) );
	// The Cin voltage rating adds half the allowed input ripple to the high input voltage. Its ESR
	// figure uses ampFactor, the low-input-pass frequency.
	items.add( new Parameter( this, "Cin", 5,
		inputCapacitance, inputCapacitance )
	    .addExtra( TheApp.translate( "ICVmax" ), Units.formatVoltage( outputVoltage + 0.5 * inputResistance ) )
	    .addExtra( TheApp.translate( "ICRippleCurrent" ), Units.formatCurrent( cinRippleMax ) )
	    .addExtra( TheApp.translate( "ICEsr" ), Units.formatResistance( 1 / (2
		* Math.PI * ampFactor * inputCapacitance) ) ) );
	items.add( new Parameter( this, "Cout", 5, frequency, frequency )
	    .addExtra( TheApp.translate( "ICVmax" ), Units.formatVoltage( loadResistance + 0.5 * outputResistance ) )
	    .addExtra( TheApp.translate( "ICRippleCurrent" ), Units.formatCurrent( coutRippleMax ) )
	    .addExtra( TheApp.translate( "ICEsr" ), Units.formatResistance( esr ) ) );
	int	capLabel;
	switch( mode ) {
	case BM:
	case TM:
	    capLabel = 8;
	    break;
	case CCM:
	    capLabel = 9;
	    break;
	default:
	    capLabel = 10;
	}
	items.add( new Parameter( this, "L1", capLabel, lMin, primaryInductance2 )
	    .addExtra( TheApp.translate( "ICLratios" ), new StringBuilder(
		Units.formatGeneral( turnRatio ) ).append( ":1" ).toString() )
	    .addExtra( TheApp.translate( "ICLwp" ), Units.formatInductance( primaryInductance2 ) )
	    .addExtra( TheApp.translate( "ICIrmsWp" ), Units.formatCurrent( primaryRms ) )
	    .addExtra( TheApp.translate( "ICIpeakWp" ), Units.formatCurrent( primaryPeak ) )
	    .addExtra( TheApp.translate( "ICLws" ), Units.formatInductance( reflectedInductance() ) )
	    .addExtra( TheApp.translate( "ICIrmsWs" ), Units.formatCurrent( secondaryRms ) )
	    .addExtra( TheApp.translate( "ICIpeakWs" ), Units.formatCurrent( secondaryPeak ) ) );
	items.add( new Parameter( this, "TR", -51,
	    TheApp.translateFormat( "PwrConvSchInTurnRatio1", Units.formatGeneral( turnRatio ) ) ) );
	// Ranges are written low…high with the ellipsis character. Input current divides each pass's
	// input power by its own input voltage, so the low-voltage figure comes first.
	items.add( new Parameter( this, "Vi", -51,
	    new StringBuilder( Units.formatVoltage( inputVoltage ) ).append( '\u2026' )
	    .append( Units.formatVoltage( outputVoltage ) ).toString() ) );
	items.add( new Parameter( this, "Ii", -51,
	    new StringBuilder( Units.formatCurrent( inputPower / inputVoltage ) ).append( '\u2026' )
	    .append( Units.formatCurrent( inputPowerMax / outputVoltage ) ).toString() ) );
	items.add( new Parameter( this, "Pi", -51,
	    new StringBuilder( Units.formatPower( inputPower ) ).append( '\u2026' )
	    .append( Units.formatPower( inputPowerMax ) ).toString() ) );
	items.add( new Parameter( this, "Ri", -51,
		TheApp.translateFormat( "PwrConvSchInVripple1", Units.formatVoltage( inputResistance ) ) ) );
	items.add( new Parameter( this, "Vo", -51, Units.formatVoltage( loadResistance ) ) );
	items.add( new Parameter( this, "Io", -51, Units.formatCurrent( secondaryInductance ) ) );
	items.add( new Parameter( this, "Po", -51, Units.formatPower( loadResistance * secondaryInductance ) ) );
	items.add( new Parameter( this, "Ro", -51,
		TheApp.translateFormat( "PwrConvSchInVripple1", Units.formatVoltage( outputResistance ) ) ) );
	// Fixed-frequency modes show the single frequency and period from capacitance. TM shows both
	// pass frequencies: ampFactor from the low-input pass and secondaryFactor from the high-input
	// pass. Other modes add no entry here.
	switch( mode ) {
	case DCM:
	case BM:
	case CCM:
	    items.add( new Parameter( this, "Fsw", -51,
		TheApp.translateFormat( "PwrConvSchF1", Units.formatFrequency( capacitance ) ) ) );
	    items.add( new Parameter( this, "T", -51,
		TheApp.translateFormat( "PwrConvSchT1", Units.formatTime( 1 / capacitance ) ) ) );
	    break;
	case TM:
	    items.add( new Parameter( this, "Fsw", -51,
		TheApp.translateFormat( "PwrConvSchF2", Units.formatFrequency( ampFactor ),
		    Units.formatFrequency( secondaryFactor ) ) ) );
	    items.add( new Parameter( this, "T", -51,
		TheApp.translateFormat( "PwrConvSchT2", Units.formatTime( 1 / ampFactor ),
		    Units.formatTime( 1 / secondaryFactor ) ) ) );
	}
	// Minimum duty is taken at the high input voltage and maximum duty at the low one. The on-time
	// and off-time are both derived from the fixed period 1/capacitance.
	double	dc = dutyCycle( outputVoltage );
	items.add( new Parameter( this, "Dmin", -51,
	    TheApp.translateFormat( "PwrConvSchDCmin3", Units.formatPercent( 100 * dc ), Units.formatTime( dc / capacitance ),
	    Units.formatTime( (1 - dc) / capacitance ) ) ) );
	dc = dutyCycle( inputVoltage );
	items.add( new Parameter( this, "Dmax", -51,
	    TheApp.translateFormat( "PwrConvSchDCmax3", Units.formatPercent( 100 * dc ), Units.formatTime( dc / capacitance ),
	    Units.formatTime( (1 - dc) / capacitance ) ) ) );
	items.add( new Parameter( this, "Ir1", -51,
	    TheApp.translateFormat( "PwrConvSchW1Iripple4", Units.formatCurrent( ripple1 ), Units.formatCurrent( ripple1Sec ),
	    Units.formatPercent( ripple1Pct ), Units.formatPercent( ripple1SecPct ) ) ) );
	items.add( new Parameter( this, "Ir2", -51,
	    TheApp.translateFormat( "PwrConvSchW2Iripple2", Units.formatCurrent( ripple2 ), Units.formatCurrent( ripple2Sec ) ) ) );
	// Only BM and CCM fill this text. Every other mode, including the break-less fall-through into
	// default, adds an entry with an empty string.
	String	loadRmax = "";
	switch( mode ) {
	case BM:
	case CCM:
	    double	urak = (turnRatio * (d1Ratio + loadResistance) + outputVoltage)
		/ (turnRatio * outputVoltage);
	    double	ys = 2 * capacitance * primaryInductance2
		* loadResistance * urak * urak
		/ (d1Ratio + loadResistance);
	    loadRmax = TheApp.translateFormat( "PwrConvSchMinLoad2", Units.formatResistance( ys ),
		    Units.formatCurrent( loadResistance / ys ) );
	default:
	}
	items.add( new Parameter( this, "Rmax", -51, loadRmax ) );
	return items;
    }

    /**
     * Returns the drawing as absolute-coordinate children: the part symbols keyed by the names
     * used in getParameter and getParameters, then wires, junction dots, the inherited waveform
     * markers and text slots for the display entries.
     */
    @Override
    public
    ArrayList	getSchematicShapes()
    {
	ArrayList	children;
	(children = new ArrayList()).add(
		new CompositeElement( 250, 125, SchematicShape.MOSFET, "Q1", 35, 25, 35, 0 )
	);
	children.add(
		new CompositeElement( 475, 300, SchematicShape.ZENER, "D1", -30, 5, 10, 25, 2,
		    new ChildSpec[] {
			new ChildSpec( TheApp.translate( "ICVfrw" ), 40, 5 ),
			new ChildSpec( TheApp.translate( "ICPwrDissipation" ), 12, -35, 2 ),
		    }
		)
	);
	children.add(
		new CompositeElement( 50, 275, SchematicShape.CAPACITOR_ALT, "Cin", -40, 0, 10, 0,
		    new ChildSpec[] {
			new ChildSpec( TheApp.translate( "ICRippleCurrent" ), 10, -40 ),
			new ChildSpec( TheApp.translate( "ICEsr" ), 10, -60 ),
		    }
		)
	);
	children.add(
		new CompositeElement( 625, 275, SchematicShape.CAPACITOR_ALT, "Cout", -50, 0, 10, 0,
		    new ChildSpec[] {
			new ChildSpec( TheApp.translate( "ICRippleCurrent" ), 10, -40 ),
			new ChildSpec( TheApp.translate( "ICEsr" ), 10, -60 ),
		    }
		)
	);
	children.add(
		new CompositeElement( 625, 200, SchematicShape.RESISTOR_ALT, "ESRcout", 20, -20, 20, -40 )
	);
	children.add(
		new CompositeElement( 300, 300, SchematicShape.TRANSFORMER_VERTICAL, "L1", 12, 10, -10, -25, 1,
		    new ChildSpec[] {
			new ChildSpec( TheApp.translate( "ICIrmsWp" ), -15, -50, 1 ),
			new ChildSpec( TheApp.translate( "ICIpeakWp" ), -15, -70, 1 ),
		    }
		)
	);
	children.add(
	    new CompositeElement( 50.0f, 225.0f, SchematicShape.GROUND )
	);
	children.add(
	    new CompositeElement( 275.0f, 100.0f, SchematicShape.GROUND )
	);
	children.add(
	    new CompositeElement( 625.0f, 125.0f, SchematicShape.EARTH )
	);
	children.add(
		new Polyline( new float[] { 0, 275 }, new float[] { 300, 300 } )
	);
	children.add(
		new Polyline( new float[] { 375, 450 }, new float[] { 300, 300 } )
	);
	children.add(
		new Polyline( new float[] { 525, 725 }, new float[] { 300, 300 } )
	);
	children.add(
		new Polyline( new float[] { 375, 600, 600, 625 }, new float[] { 200, 200, 125, 125 } )
	);
	children.add(
		new Dot( 50.0f, 300.0f )
	);
	children.add(
		new Dot( 625.0f, 125.0f )
	);
	children.add(
		new Dot( 625.0f, 300.0f )
	);
	addWaveA( children, 200, 350 );
	addWaveB( children, 350, 350 );
	addWaveA( children, 325, 75 );
	children.add(
		new Polyline( SchematicShape.CONTRAST_COLOR, new float[] { 675, 725 }, new float[] { 25, 25 } )
	);
	children.add(
		new Polyline( SchematicShape.CONTRAST_COLOR, new float[] { 675, 725 }, new float[] { 0, 0 } )
	);
	addWaveC( children, 600, 0 );
	// The highlight rectangle spans x 365–545 and y 215–255, framing the TR label placed at (375,
	// 225) just below.
	children.add(
		new Polyline( SchematicShape.HIGHLIGHT, 0.1f, new float[] { 365, 365, 545, 545, 365 },
		new float[] { 215, 255, 255, 215, 215 } )
	);
	children.add(
		new CompositeElement( 375, 225, "TR" )
	);
	// Each text slot is keyed by a name that getParameters fills. Input values are stacked at x =
	// 0 and output values at x = 625.
	children.add(
	    new TextElement( "Vi", 0, 350, (byte) 0 )
	);
	children.add(
	    new TextElement( "Ii", 0, 330, (byte) 0 )
	);
	children.add(
	    new TextElement( "Pi", 0, 310, (byte) 0 )
	);
	children.add(
	    new CompositeElement( 0, 150, "Ri" )
	);
	children.add(
	    new TextElement( "Vo", 625, 350, (byte) 0 )
	);
	children.add(
	    new TextElement( "Io", 625, 330, (byte) 0 )
	);
	children.add(
	    new TextElement( "Po", 625, 310, (byte) 0 )
	);
	children.add(
	    new CompositeElement( 725, 50, "Ro", 1 )
	);
	children.add(
	    new TextElement( "Fsw", 0, 100, (byte) 0 )
	);
	children.add(
	    new TextElement( "T", 0, 75, (byte) 0 )
	);
	children.add(
	    new TextElement( "Dmin", 0, 25, (byte) 0 )
	);
	children.add(
	    new TextElement( "Dmax", 0, 0, (byte) 0 )
	);
	children.add(
	    new TextElement( "Ir1", 0, -25, (byte) 0 )
	);
	children.add(
	    new TextElement( "Ir2", 0, -50, (byte) 0 )
	);
	children.add(
	    new TextElement( "Rmax", 0, -75, (byte) 0 )
	);
	return children;
    }
}
