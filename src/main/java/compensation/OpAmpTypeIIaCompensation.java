/*
 * Designs a type IIa compensator around an op amp. Rfb1 and C1 form an integral term with
 * frequency 1/(2π·Rfb1·C1), R1 in series with C1 adds a zero at 1/(2π·R1·C1), and an Rfb1/Rfb2
 * divider sets Vout from Vref. calculate copies the form values into fields and computeParts sizes
 * the parts from them; updateValues re-rounds the parts, and applyParameter and setParameter let
 * one value be edited. Each part keeps an ideal value and an actual value rounded to an E-series.
 * solve evaluates the transfer function, and the label, parameter and drawing methods share string
 * keys so their values and shapes line up.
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

final class OpAmpTypeIIaCompensation extends Schematic
{
  /**
   * Design inputs copied from the form by calculate; phase and zeroFreq decide which branch
   * computeParts and applyParameter take.
   */
  private double cutoffFreq, gainBoost, phase, zeroFreq, vout, vref;
  /**
   * Each part pairs an ideal value with an actual one, and -1 marks a part not yet sized. Rfb1
   * starts at 10 kOhm, so sizing still has a value to use when no voltage ratio is given.
   */
  private double c1Ideal, c1, rfb1Ideal, rfb1, rfb2Ideal, rfb2, r1Ideal, r1;

  OpAmpTypeIIaCompensation()
  {
    super( CompensationType.CompensationOpAmpTypeIIa );
    cutoffFreq = gainBoost = phase = zeroFreq = vout = vref = 0.0;
    c1Ideal = -1.0;
    c1 = -1.0;
    rfb1Ideal = 10000.0;
    rfb1 = 10000.0;
    rfb2Ideal = -1.0;
    rfb2 = -1.0;
    r1Ideal = -1.0;
    r1 = -1.0;
    ValueMap vmap = getState();
    // Each entry gives the form key, its label key, default text and two bounds. Gain and GainDb
    // hold the same value in two forms, which getExtraData keeps in step.
    vmap.put( "Vo", new PropertyItem( "CtrInVout", "15", 0.1, 2000.0 ) );
    vmap.put( "Vr", new PropertyItem( "CtrInVref", "2.5", 0.001, 2000.0 ) );
    vmap.put( "F", new PropertyItem( "CtrInFreqBoost", "5000", 1.0, 1000000.0 ) );
    vmap.put( "GainDb", new PropertyItem( "CtrInGainBoostDb", "10", -60.0, 120.0 ) );
    vmap.put( "Gain", new PropertyItem( "CtrInGainBoost", "3.162", 0.001, 1000000.0 ) );
    vmap.put( "P", new PropertyItem( "CtrInPhaseBoost", "25", 1.0, 89.0 ) );
    // P defaults to 25, so the phase branch is taken at first; Z1 only drives the design once P
    // yields zero or less.
    vmap.put( "Z1", new PropertyItem( "CtrInFreqZero1", TheApp.translate( "WzdInAuto" ), 0.1, 1000000.0 ) );
  }

  /**
   * Returns the form fields to overwrite after one key changes. A gain entered in linear or dB
   * form rewrites the other form, and P and Z1 are made exclusive by resetting the other one to
   * the automatic text. Any other key returns null.
   */
  @Override
  public final Map getExtraData( Object oldKey, Object oldValue )
  {
    if ( oldKey.equals( "Gain" ) ) {
      Map map = new HashMap( 1 );
      try {
        double d = Units.parseValue( oldValue.toString() );
        // A zero or negative linear gain has no decibel value, so GainDb is blanked; for example
        // 3.162 becomes about 10 dB.
        if ( d > 0.0 )
          map.put( "GainDb", Units.formatGeneral( Units.toDecibels( d ) ) );
        else
          map.put( "GainDb", "" );
      }
      catch ( NumberFormatException e ) {
        // Unparseable text blanks the linked field rather than leaving a stale number.
        map.put( "GainDb", "" );
      }
      return map;
    }
    else if ( oldKey.equals( "GainDb" ) ) {
      Map map = new HashMap( 1 );
      try {
        map.put( "Gain", Units.formatGeneral( Units.fromDecibels( Units.parseValue( oldValue.toString() ) ) ) );
      }
      catch ( NumberFormatException e ) {
        map.put( "Gain", "" );
      }
      return map;
    }
    else if ( oldKey.equals( "P" ) ) {
      Map map = new HashMap( 1 );
      // Entering a phase target takes control back from an explicit zero frequency.
      map.put( "Z1", TheApp.translate( "WzdInAuto" ) );
      return map;
    }
    else if ( oldKey.equals( "Z1" ) ) {
      Map map = new HashMap( 1 );
      map.put( "P", TheApp.translate( "WzdInAuto" ) );
      return map;
    }
    return null;
  }

  /**
   * True when no positive phase target was entered, which switches sizing to the explicit zero
   * frequency.
   */
  private boolean isPhaseZero()
  {
    return ( phase <= 0.0 );
  }

  /**
   * A ratio needs both voltages positive; callers also require vout above vref before they size
   * the divider.
   */
  private boolean hasVoltageRatio()
  {
    return ( ( vref > 0.0 ) && ( vout > 0.0 ) );
  }

  /**
   * Uses the actual rounded parts; the integral term alone has a gain magnitude of one at this
   * frequency.
   */
  private double poleFreq()
  {
    return 1.0 / ( 6.283185307179586 * rfb1 * c1 );
  }

  /**
   * Zero frequency computed from the actual rounded parts.
   */
  private double zero1Freq()
  {
    return 1.0 / ( 6.283185307179586 * r1 * c1 );
  }

  /**
   * Minimum op-amp gain-bandwidth: the network's gain magnitude at its zero frequency, times that
   * frequency, times 100.
   */
  private double minGbw()
  {
    double d = zero1Freq();
    // Evaluates solve at the single frequency fz1, using a one-element output array.
    return solve( new double[] { d }, new Complex[1] )[0].magnitude() * d * 100.0;
  }

  @Override
  public final String[] getPoleNames()
  {
    return new String[] { "Fp0" };
  }

  @Override
  public final double[] getPoleFrequencies()
  {
    return new double[] { poleFreq() };
  }

  @Override
  public final String[] getZeroNames()
  {
    return new String[] { "Fz1" };
  }

  @Override
  public final double[] getZeroFrequencies()
  {
    return new double[] { zero1Freq() };
  }

  /**
   * Fills cvals with H(f) = -(1 + jωR1C1)/(jωRfb1C1) for each f in fvals, using the actual values.
   * cvals must be at least as long as fvals; it is also returned.
   */
  @Override
  public final Complex[] solve( double[] fvals, Complex[] cvals )
  {
    double d = -( c1 * r1 );
    double d1 = rfb1 * c1;
    for ( int i = 0, n = fvals.length; i < n; i++ ) {
      double d2 = 6.283185307179586 * fvals[i];
      // Numerator -(1 + jωR1C1), built from d = -R1·C1.
      Complex za = new Complex( -1.0, d2 * d );
      Complex zb = new Complex( 0.0, d2 * d1 );
      cvals[i] = Complex.divide( za, zb );
    }
    return cvals;
  }

  /**
   * Looks up one displayed value by key and returns its ideal and actual values. The hash picks a
   * case and equals confirms the key; an unknown key returns null.
   */
  @Override
  public final Parameter getParameter( String key, boolean edit )
  {
    double d;
    switch ( key.hashCode() ) {
      case 2543971: // Rfb1
        if ( !key.equals( "Rfb1" ) )
          break;
        return new Parameter( this, key, 1, rfb1Ideal, rfb1 );
      case 2543972: // Rfb2
        if ( !key.equals( "Rfb2" ) )
          break;
        return new Parameter( this, key, 1, rfb2Ideal, rfb2 );
      case 3261: // fc
        if ( !key.equals( "fc" ) )
          break;
        return new Parameter( this, key, -20, cutoffFreq, cutoffFreq );
      case 2591: // R1
        if ( !key.equals( "R1" ) )
          break;
        return new Parameter( this, key, 1, r1Ideal, r1 );
      case 2126: // C1
        if ( !key.equals( "C1" ) )
          break;
        return new Parameter( this, key, 4, c1Ideal, c1 );
      case 101542: // fp0
        if ( !key.equals( "fp0" ) )
          break;
        // The pole and zero entries have no ideal counterpart, so both slots carry the value
        // computed from the actual parts.
        d = poleFreq();
        return new Parameter( this, key, -20, d, d );
      case 101853: // fz1
        if ( !key.equals( "fz1" ) )
          break;
        d = zero1Freq();
        return new Parameter( this, key, -20, d, d );
    }
    return null;
  }

  /**
   * Copies the form values into fields. GainDb is read and converted back to linear, so Gain
   * itself is never read here.
   */
  @Override
  public final void calculate( ValueMap vmap ) throws CircuitException
  {
    vout = vmap.getRangedDouble( "Vo" );
    vref = vmap.getRangedDouble( "Vr" );
    cutoffFreq = vmap.getDouble( "F" );
    gainBoost = Units.fromDecibels( vmap.getDouble( "GainDb" ) );
    phase = vmap.getRangedDouble( "P" );
    zeroFreq = vmap.getRangedDouble( "Z1" );
    // With no positive phase and no positive zero frequency, neither sizing branch has a target,
    // so the design is rejected.
    if ( ( phase <= 0.0 ) && ( zeroFreq <= 0.0 ) )
      throw new CircuitException( TheApp.translate( "CtrExNoPhaseNoFr" ) );
  }

  /**
   * Re-rounds every ideal value to the given series without recomputing any ideal.
   */
  @Override
  public final void updateValues( double[] rseries, double[] cseries )
  {
    rfb1 = ESeries.roundToSeries( rfb1Ideal, rseries );
    rfb2 = ESeries.roundToSeries( rfb2Ideal, rseries );
    r1 = ESeries.roundToSeries( r1Ideal, rseries );
    c1 = ESeries.roundToSeries( c1Ideal, cseries );
  }

  /**
   * Sizes the parts from the fields set by calculate: first the divider, then C1 from the gain
   * target at fc, then R1 from the zero placement. R1 is computed from the rounded C1, so the zero
   * lands where intended with the part actually used.
   */
  @Override
  public final void computeParts( double[] rseries, double[] cseries )
  {
    // Divider ratio Rfb1/Rfb2 = Vo/Vr - 1. For example, 15 V from 2.5 V gives 5, so with no series
    // Rfb2 = 10 kOhm and Rfb1 = 50 kOhm. Without a ratio above one, the previous Rfb1 is kept.
    if ( hasVoltageRatio() && ( vout > vref ) ) {
      double d = vout / vref - 1.0;
      if ( rseries == null ) {
        rfb2Ideal = rfb2 = 10000.0;
        rfb1Ideal = 10000.0 * d;
        rfb1 = rfb1Ideal;
      }
      else {
        // With a series, the first RatioPoint returned around a 10 kOhm base supplies Rfb2 as its
        // base and Rfb1 as its required and actual values.
        RatioPoint rp = (RatioPoint) findClosestValues( d, 10000.0, rseries ).get( 0 );
        rfb2Ideal = rfb2 = rp.base;
        rfb1Ideal = rp.required;
        rfb1 = rp.actual;
      }
    }
    if ( isPhaseZero() ) {
      // Zero-frequency branch: d2 is the value of 1/(2π·Rfb1·C1) that gives gain G at fc. It comes
      // from G = sqrt(1 + (fc/fz)²)·d2/fc, so d2 = fc·fz·G/sqrt(fz² + fc²).
      double d = zeroFreq * zeroFreq;
      double d1 = cutoffFreq * cutoffFreq;
      double d2 = cutoffFreq * zeroFreq * gainBoost / Math.sqrt( d + d1 );
      c1Ideal = 1.0 / ( d2 * 6.283185307179586 * rfb1 );
      c1 = ESeries.roundToSeries( c1Ideal, cseries );
      r1Ideal = 1.0 / ( 6.283185307179586 * zeroFreq * c1 );
      r1 = ESeries.roundToSeries( r1Ideal, rseries );
    }
    else {
      // Phase branch: the zero sits at fz = fc·tan(90° - P), so its lead at fc is atan(fc/fz) = P.
      // For example, P = 25° and fc = 5 kHz give tan 65° ≈ 2.145 and fz ≈ 10.7 kHz.
      double d = 6.283185307179586 * cutoffFreq;
      double d1 = Math.toRadians( 90.0 - phase );
      double d2 = Math.tan( d1 );
      double d3 = 1.0 / ( d2 * d2 );
      // C1 = sqrt(1 + (fc/fz)²)/(2π·fc·Rfb1·G) makes the gain magnitude at fc equal G; with Rfb1 =
      // 50 kOhm and G = 3.162 this is about 222 pF.
      double d4 = Math.sqrt( 1.0 + d3 ) / ( d * rfb1 * gainBoost );
      c1Ideal = d4;
      c1 = ESeries.roundToSeries( c1Ideal, cseries );
      // R1 uses the rounded C1, so the zero stays at fc·tan(90° - P).
      d4 = 1.0 / ( 6.283185307179586 * cutoffFreq * d2 * c1 );
      r1Ideal = d4;
      r1 = ESeries.roundToSeries( r1Ideal, rseries );
    }
  }

  /**
   * Takes a user-entered value for Rfb1, Rfb2, R1 or C1 and recomputes the other parts so the
   * current design targets still hold. Values at or below zero are rejected, and other keys change
   * nothing.
   */
  @Override
  public final void applyParameter( String key, double value, double[] rseries, double[] cseries ) throws CircuitException
  {
    double d, gb, A, ft2;
    if ( value <= 0.0 )
      throw new CircuitException( TheApp.translateFormat( "SchExInvalidVal2", key, Units.formatGeneral( value ) ) );
    if ( isPhaseZero() ) {
      // The frequency 1/(2π·Rfb1·C1) is taken from the ideal values before any edit. It is held
      // fixed, together with zeroFreq, while the edited part changes.
      ft2 = 1.0 / ( 6.283185307179586 * rfb1Ideal * c1Ideal );
      switch ( key.hashCode() ) {
        case 2543971: // Rfb1
          if ( !key.equals( "Rfb1" ) )
            return;
          rfb1Ideal = value;
          rfb1 = value;
          c1Ideal = 1.0 / ( ft2 * 6.283185307179586 * rfb1 );
          // From fz = 1/(2π·R1·C1) and C1 = 1/(2π·ft2·Rfb1), it follows that R1 = ft2·Rfb1/fz.
          r1Ideal = ft2 * rfb1 / zeroFreq;
          r1 = ESeries.roundToSeries( r1Ideal, rseries );
          c1 = ESeries.roundToSeries( c1Ideal, cseries );
          if ( hasVoltageRatio() && ( vout > vref ) ) {
            // Rfb2 follows so the divider still gives Vo from Vr: Rfb2 = Rfb1/(Vo/Vr - 1).
            rfb2Ideal = rfb1 / ( vout / vref - 1.0 );
            rfb2 = ESeries.roundToSeries( rfb2Ideal, rseries );
          }
          return;
        case 2543972: // Rfb2
          if ( !key.equals( "Rfb2" ) )
            return;
          rfb2Ideal = value;
          rfb2 = value;
          // Without a usable voltage ratio, only Rfb2 itself changes.
          if ( hasVoltageRatio() && ( vout > vref ) ) {
            rfb1Ideal = ( vout / vref - 1.0 ) * rfb2;
            rfb1 = ESeries.roundToSeries( rfb1Ideal, rseries );
            c1Ideal = 1.0 / ( ft2 * 6.283185307179586 * rfb1 );
            c1 = ESeries.roundToSeries( c1Ideal, cseries );
            r1Ideal = ft2 * rfb1 / zeroFreq;
            r1 = ESeries.roundToSeries( r1Ideal, rseries );
          }
          return;
        case 2591: // R1
          if ( !key.equals( "R1" ) )
            return;
          r1Ideal = value;
          r1 = value;
          // The same relation solved for Rfb1: Rfb1 = R1·fz/ft2.
          rfb1Ideal = r1 * zeroFreq / ft2;
          rfb1 = ESeries.roundToSeries( rfb1Ideal, rseries );
          c1Ideal = 1.0 / ( 6.283185307179586 * rfb1 * ft2 );
          c1 = ESeries.roundToSeries( c1Ideal, cseries );
          if ( hasVoltageRatio() && ( vout > vref ) ) {
            rfb2Ideal = rfb1 / ( vout / vref - 1.0 );
            rfb2 = ESeries.roundToSeries( rfb2Ideal, rseries );
          }
          return;
        case 2126: // C1
          if ( !key.equals( "C1" ) )
            return;
          c1Ideal = value;
          c1 = value;
          rfb1Ideal = 1.0 / ( ft2 * 6.283185307179586 * c1 );
          rfb1 = ESeries.roundToSeries( rfb1Ideal, rseries );
          // Here R1 comes directly from the zero frequency and the entered C1.
          r1Ideal = 1.0 / ( 6.283185307179586 * zeroFreq * c1 );
          r1 = ESeries.roundToSeries( r1Ideal, rseries );
          if ( hasVoltageRatio() && ( vout > vref ) ) {
            rfb2Ideal = rfb1 / ( vout / vref - 1.0 );
            rfb2 = ESeries.roundToSeries( rfb2Ideal, rseries );
          }
          return;
      }
    }
    else {
      // Phase branch: gb = tan(90° - P) is the ratio fz/fc, and ft2 = sqrt(1 + 1/gb²) is the
      // zero's magnitude factor at fc, as in computeParts.
      d = 6.283185307179586 * cutoffFreq;
      gb = Math.toRadians( 90.0 - phase );
      gb = Math.tan( gb );
      A = 1.0 / ( gb * gb );
      ft2 = Math.sqrt( 1.0 + A );
      switch ( key.hashCode() ) {
        case 2543971: // Rfb1
          if ( !key.equals( "Rfb1" ) )
            return;
          rfb1Ideal = value;
          rfb1 = value;
          // C1 keeps the gain at fc equal to G for the new Rfb1; R1 is then computed from the
          // rounded C1 to keep the zero placement.
          c1Ideal = ft2 / ( d * rfb1 * gainBoost );
          c1 = ESeries.roundToSeries( c1Ideal, cseries );
          r1Ideal = 1.0 / ( 6.283185307179586 * cutoffFreq * gb * c1 );
          r1 = ESeries.roundToSeries( r1Ideal, rseries );
          if ( hasVoltageRatio() && ( vout > vref ) ) {
            rfb2Ideal = rfb1 / ( vout / vref - 1.0 );
            rfb2 = ESeries.roundToSeries( rfb2Ideal, rseries );
          }
          return;
        case 2543972: // Rfb2
          if ( !key.equals( "Rfb2" ) )
            return;
          rfb2Ideal = value;
          rfb2 = value;
          // With a ratio, Rfb1 and C1 follow the new Rfb2, and the break leads to R1 being
          // recomputed below. Without a ratio, the method returns with only Rfb2 changed.
          if ( hasVoltageRatio() && ( vout > vref ) ) {
            rfb1Ideal = ( vout / vref - 1.0 ) * rfb2;
            rfb1 = ESeries.roundToSeries( rfb1Ideal, rseries );
            c1Ideal = ft2 / ( d * rfb1 * gainBoost );
            c1 = ESeries.roundToSeries( c1Ideal, cseries );
          }
          else {
            return;
          }
          break;
        case 2591: // R1
          if ( !key.equals( "R1" ) )
            return;
          r1Ideal = value;
          r1 = value;
          // The entered R1 fixes C1 for the zero placement, and Rfb1 then restores the gain at fc.
          c1Ideal = 1.0 / ( 6.283185307179586 * cutoffFreq * gb * r1 );
          c1 = ESeries.roundToSeries( c1Ideal, cseries );
          rfb1Ideal = ft2 / ( d * c1 * gainBoost );
          rfb1 = ESeries.roundToSeries( rfb1Ideal, rseries );
          if ( hasVoltageRatio() && ( vout > vref ) ) {
            rfb2Ideal = rfb1 / ( vout / vref - 1.0 );
            rfb2 = ESeries.roundToSeries( rfb2Ideal, rseries );
          }
          return;
        case 2126: // C1
          if ( !key.equals( "C1" ) )
            return;
          c1Ideal = value;
          c1 = value;
          rfb1Ideal = ft2 / ( d * c1 * gainBoost );
          rfb1 = ESeries.roundToSeries( rfb1Ideal, rseries );
          if ( hasVoltageRatio() && ( vout > vref ) ) {
            rfb2Ideal = rfb1 / ( vout / vref - 1.0 );
            rfb2 = ESeries.roundToSeries( rfb2Ideal, rseries );
          }
          // Leads to the shared R1 recomputation, which uses the new C1.
          break;
        default:
          return;
      }
      // Reached only from the Rfb2 and C1 cases, which change C1 but not R1.
      r1Ideal = 1.0 / ( 6.283185307179586 * cutoffFreq * gb * c1 );
      r1 = ESeries.roundToSeries( r1Ideal, rseries );
      return;
    }
  }

  /**
   * Stores an entered value without rounding. For Rfb1, Rfb2, R1, C1 and fc, no other value is
   * touched. Non-positive values are rejected and unknown keys are ignored.
   */
  @Override
  public final void setParameter( String key, double value ) throws CircuitException
  {
    double d;
    if ( value <= 0.0 )
      throw new CircuitException( TheApp.translateFormat( "SchExInvalidVal2", key, Units.formatGeneral( value ) ) );
    switch ( key.hashCode() ) {
      case 2543971: // Rfb1
        if ( !key.equals( "Rfb1" ) )
          return;
        rfb1Ideal = value;
        rfb1 = value;
        return;
      case 2543972: // Rfb2
        if ( !key.equals( "Rfb2" ) )
          return;
        rfb2Ideal = value;
        rfb2 = value;
        return;
      case 3261: // fc
        if ( !key.equals( "fc" ) )
          return;
        cutoffFreq = value;
        return;
      case 2591: // R1
        if ( !key.equals( "R1" ) )
          return;
        r1Ideal = value;
        r1 = value;
        return;
      case 2126: // C1
        if ( !key.equals( "C1" ) )
          return;
        c1Ideal = value;
        c1 = value;
        return;
      case 101542: // fp0
        if ( !key.equals( "fp0" ) )
          return;
        // Moving fp0 keeps the current zero: C1 = 1/(2π·Rfb1·fp0) and R1 = Rfb1·fp0/fz leave
        // 1/(2π·R1·C1) at fz.
        d = zero1Freq();
        c1Ideal = 1.0 / ( 6.283185307179586 * rfb1 * value );
        c1 = c1Ideal;
        r1Ideal = rfb1 * value / d;
        r1 = r1Ideal;
        return;
      case 101853: // fz1
        if ( !key.equals( "fz1" ) )
          return;
        // Moving the zero keeps the current fp0: R1 = fp0·Rfb1/fz1 and C1 = 1/(2π·R1·fz1) leave
        // 1/(2π·Rfb1·C1) unchanged.
        d = poleFreq();
        r1Ideal = d * rfb1 / value;
        r1 = r1Ideal;
        c1Ideal = 1.0 / ( 6.283185307179586 * r1 * value );
        c1 = c1Ideal;
        return;
    }
  }

  /**
   * Builds the plot's text labels; the keys pf0, zf1, A and P are the ones placed by
   * getPlotShapes.
   */
  @Override
  public final ArrayList getValueLabels()
  {
    ArrayList grobs = new ArrayList();
    grobs.add( new Parameter( this, "fc", -51, TheApp.translateFormat( "CtrCompSchInFboost1", Units.formatFrequency( cutoffFreq ) ) ) );
    grobs.add( new Parameter( this, "pf0", -51, Units.formatFrequency( poleFreq() ) ) );
    grobs.add( new Parameter( this, "zf1", -51, Units.formatFrequency( zero1Freq() ) ) );
    double d = cutoffFreq;
    // Gain and phase are those of H at fc; the label shows the magnitude both linearly and in dB.
    Complex zcutoff = solve( new double[] { d }, new Complex[1] )[0];
    double gain = zcutoff.magnitude();
    grobs.add( new Parameter( this, "A", -51, TheApp.translateFormat( "CtrCompSchA2", Units.formatGeneral( gain ), Units.formatGeneral( Units.toDecibels( gain ) ) ) ) );
    // The phase of H at fc is 90° plus the zero's lead atan(fc/fz1), so subtracting 90 leaves the
    // boost actually achieved.
    gain = zcutoff.phase() - 90.0;
    grobs.add( new Parameter( this, "P", -51, TheApp.translateFormat( "CtrCompSchPhase1", Units.formatAngle( gain ) ) ) );
    return grobs;
  }

  /**
   * Lists the part values for the schematic, keyed to the labels placed by getSchematicShapes.
   */
  @Override
  public final ArrayList getParameters()
  {
    ArrayList grobs = new ArrayList();
    grobs.add( new Parameter( this, "Rfb1", 1, rfb1Ideal, rfb1 ) );
    // Rfb2 is listed only when positive, which excludes the -1 it holds until a divider is sized.
    if ( rfb2 > 0.0 )
      grobs.add( new Parameter( this, "Rfb2", 1, rfb2Ideal, rfb2 ) );
    grobs.add( new Parameter( this, "R1", 1, r1Ideal, r1 ) );
    grobs.add( new Parameter( this, "C1", 4, c1Ideal, c1 ) );
    grobs.add( new Parameter( this, "U1", 49, TheApp.translate( "LblOA" ) ).addExtra( TheApp.translate( "ICMinGBW" ), Units.formatFrequency( minGbw() ) ) );
    if ( hasVoltageRatio() ) {
      grobs.add( new Parameter( this, "Vref", -51, Units.formatVoltage( vref ) ) );
      // Vout is recomputed from the actual rounded resistors, so it shows the output the chosen
      // parts give. For example, 2.5 V with 50 kOhm over 10 kOhm gives 15 V.
      if ( vout > vref )
        grobs.add( new Parameter( this, "Vout", -51, Units.formatVoltage( vref * ( 1.0 + rfb1 / rfb2 ) ) ) );
    }
    else {
      // Without both voltages, the reference is labelled by name only.
      grobs.add( new Parameter( this, "Vref", -51, "Vref" ) );
    }
    return grobs;
  }

  /**
   * Draws a fixed sketch of the response: axes, two accent traces, guide lines around the zero and
   * pole, and labels. The label keys fc, fz1, fp0, pf0, zf1, P and A tie into getParameter and
   * getValueLabels.
   */
  @Override
  public final ArrayList getPlotShapes()
  {
    float x0 = 450.0F;
    float y0 = 275.0F;
    ArrayList grobs = new ArrayList();
    grobs.add( new ArrowPolyline( SchematicShape.CONTRAST_COLOR, new float[] { 450.0F, x0, 900.0F }, new float[] { 275.0F, 100.0F, 100.0F } ).setArrows( 2, 2 ) );
    grobs.add( new Polyline( SchematicShape.ACCENT, new float[] { 450.0F, 500.0F, 600.0F, 850.0F }, new float[] { 250.0F, 250.0F, 200.0F, 200.0F } ) );
    grobs.add( new Polyline( SchematicShape.ACCENT, new float[] { 450.0F, 475.0F, 525.0F, 575.0F, 625.0F, 850.0F }, new float[] { 175.0F, 175.0F, 125.0F, 125.0F, 175.0F, 175.0F } ) );
    grobs.add( new Polyline( SchematicShape.GRID_COLOR, 0.1F, new float[] { 600.0F, 800.0F }, new float[] { 200.0F, 100.0F } ) );
    grobs.add( new Polyline( SchematicShape.GRID_COLOR, 0.1F, new float[] { 600.0F, 600.0F }, new float[] { 100.0F, 200.0F } ) );
    grobs.add( new Polyline( SchematicShape.GRID_COLOR, 0.1F, new float[] { 600.0F, 625.0F }, new float[] { 125.0F, 125.0F } ) );
    grobs.add( new ArrowPolyline( SchematicShape.CONTRAST_COLOR, 0.1F, new float[] { 600.0F + 12.0F, 600.0F + 12.0F }, new float[] { 100.0F, 200.0F } ).setArrows( 2, 2 ) );
    grobs.add( new ArrowPolyline( SchematicShape.CONTRAST_COLOR, 0.1F, new float[] { 600.0F + 12.0F, 600.0F + 12.0F }, new float[] { 125.0F, 165.0F } ).setArrows( 2, 2 ) );
    grobs.add( new CompositeElement( x0 + 125.0F, y0 - 65.0F, "fc" ) );
    grobs.add( new CompositeElement( 700.0F - 105.0F, 105.0F, "fz1", ">fz1", 1 ) );
    grobs.add( new CompositeElement( 700.0F + 100.0F, y0 - 170.0F, "fp0", ">fp0", 2 ) );
    grobs.add( new TextElement( "pf0", 800.0F, 75.0F ) );
    grobs.add( new TextElement( "zf1", 600.0F, 75.0F ) );
    grobs.add( new TextElement( "P", 675.0F, 25.0F ) );
    grobs.add( new TextElement( "A", 675.0F, 50.0F ) );
    return grobs;
  }

  /**
   * Draws the fixed circuit: op amp U1, divider Rfb1 and Rfb2, R1, C1 and the Vout supply, with
   * wires and junction dots. Element keys match those listed by getParameters, and Verr is a plain
   * text label.
   */
  @Override
  public final ArrayList getSchematicShapes()
  {
    float y0 = 150.0F;
    ArrayList grobs = new ArrayList();
    grobs.add( new CompositeElement( 200.0F, y0, SchematicShape.OP_AMP, "U1", 40.0F, -10.0F, "OpAmp", 40.0F, -100.0F ) );
    grobs.add( new CompositeElement( 50.0F, 275.0F, SchematicShape.RESISTOR_ALT, "Rfb1", 20.0F, -20.0F, 20.0F, -40.0F ) );
    grobs.add( new CompositeElement( 50.0F, y0 + 25.0F, SchematicShape.RESISTOR_ALT, "Rfb2", 20.0F, -20.0F, 20.0F, -40.0F ) );
    grobs.add( new CompositeElement( 275.0F, 200.0F, SchematicShape.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F ) );
    grobs.add( new CompositeElement( 200.0F, 200.0F, SchematicShape.CAPACITOR, "C1", 0.0F, 30.0F, -10.0F, -40.0F ) );
    grobs.add( new CompositeElement( 50.0F, 300.0F, SchematicShape.SUPPLY, SchematicShape.SUPPLY_COLOR, "Vout", 10.0F, 0.0F ) );
    grobs.add( new CompositeElement( 50.0F, 100.0F, SchematicShape.EARTH ) );
    grobs.add( new Polyline( new float[] { 100.0F, 150.0F }, new float[] { 75.0F, 75.0F } ) );
    grobs.add( new Polyline( new float[] { 50.0F, y0 + 25.0F }, new float[] { 200.0F, 200.0F } ) );
    grobs.add( new Polyline( new float[] { 150.0F, 150.0F }, new float[] { 125.0F, 200.0F } ) );
    grobs.add( new Polyline( new float[] { 350.0F, 350.0F, y0 + 275.0F }, new float[] { 200.0F, 100.0F, 100.0F } ) );
    grobs.add( new Dot( 50.0F, 200.0F ) );
    grobs.add( new Dot( 150.0F, 200.0F ) );
    grobs.add( new Dot( 350.0F, 100.0F ) );
    grobs.add( new TextElement( "Vref", 100.0F, 85.0F, (byte) 0 ) );
    grobs.add( new TextElement( 350.0F + 25.0F, 100.0F + 10.0F, "Verr" ) );
    return grobs;
  }
}
