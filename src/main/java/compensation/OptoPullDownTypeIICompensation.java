/*
 * Sizes the parts of a compensation network built from an op amp, an optocoupler and resistors and
 * capacitors, and reports its poles, zero and frequency response. The constructor registers the
 * user inputs. calculate reads and checks them, and computeParts derives nominal values and rounds
 * them to the given E-series. applyParameter, setParameter and updateValues then adjust those
 * values while keeping the dependent parts consistent. solve evaluates the transfer function from
 * the current actual values, and the label, parameter and shape methods feed the plot and the
 * schematic from that shared state.
 */
package compensation;

import gui.TheApp;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class OptoPullDownTypeIICompensation extends Schematic
{
  /**
   * ctrRatio starts at 0.3 because the constructor formats it as the default CTR text; the other
   * design inputs stay zero until calculate fills them.
   */
  private double ctrRatio = 0.3, crossoverFreq = 0, gainBoost = 0, phaseBoost = 0, zeroFreq1 = 0, poleFreq1 = 0;
  private double outputVoltage = 0, refVoltage = 0;
  /**
   * Each part keeps a nominal value (the exact computed one) and an actual value (usually rounded
   * to a series); -1 marks a value not yet computed, and getParameters tests rfb2 against it.
   */
  private double c1Nominal = -1, c1 = -1, cpNominal = -1, cp = -1;
  /**
   * Rfb1 and Rp start at fixed values so the frequency formulas have a base before computeParts
   * runs; computeParts uses the current rp and rfb1 rather than replacing them, unless the divider
   * sets rfb1.
   */
  private double rfb1Nominal = 10000, rfb1 = 10000, rfb2Nominal = -1, rfb2 = -1;
  private double rpNominal = 20000, rp = 20000, rdNominal = -1, rd = -1;

  OptoPullDownTypeIICompensation()
  {
    super(CompensationType.CompensationOpAmpOptoPullDownTypeII);

    // Each input is stored as text with a lower and an upper limit; calculate later reads them
    // back through the ValueMap by the same keys.
    final ValueMap m = getState();
    m.put("Vo", new PropertyItem("CtrInVout", "15", 0.1, 2000));
    m.put("Vr", new PropertyItem("CtrInVref", "2.5", 0.001, 2000));
    m.put("C", new PropertyItem("CtrInCTR", Units.formatGeneral(ctrRatio), 0.01, 100));
    m.put("F", new PropertyItem("CtrInFreqBoost", "5000", 1, 1000000));
    m.put("GainDb", new PropertyItem("CtrInGainBoostDb", "10", -60, 120));
    m.put("Gain", new PropertyItem("CtrInGainBoost", "3.162", 0.001, 1000000));
    m.put("P", new PropertyItem("CtrInPhaseBoost", "25", 1, 89));
    // Z1 and P1 start as the auto text, so the default phase boost P is what places the zero and
    // pole at first.
    m.put("Z1", new PropertyItem("CtrInFreqZero1", TheApp.translate("WzdInAuto"), 0.1, 1000000));
    m.put("P1", new PropertyItem("CtrInFreqPole1", TheApp.translate("WzdInAuto"), 1, 5000000));
  }

  @Override
  public final Map getExtraData(final Object id, final Object value)
  {
    final HashMap m;
    // Gain and GainDb mirror each other: editing one returns the recomputed text for the other.
    if(id.equals("Gain"))
    {
      m = new HashMap(1);
      String db = "";
      try
      {
        final double gain = Units.parseValue(value.toString());
        // A zero or negative gain has no decibel value, so the dB field is sent back empty
        // instead.
        if(gain > 0)
        {
          db = Units.formatGeneral(Units.toDecibels(gain));
        }
      }
      catch(NumberFormatException e)
      {
        // Unparsable gain clears the dB field.
      }
      m.put("GainDb", db);
    }
    else if(id.equals("GainDb"))
    {
      m = new HashMap(1);
      String gain;
      try
      {
        // Converts in the other direction; the constructor defaults pair 10 dB with 3.162.
        gain = Units.formatGeneral(Units.fromDecibels(Units.parseValue(value.toString())));
      }
      catch(NumberFormatException e)
      {
        gain = "";
      }
      m.put("Gain", gain);
    }
    else if(id.equals("P"))
    {
      m = new HashMap(2);
      m.put("Z1", TheApp.translate("WzdInAuto"));
      m.put("P1", TheApp.translate("WzdInAuto"));
    }
    else if(id.equals("Z1") || id.equals("P1"))
    {
      m = new HashMap(1);
      m.put("P", TheApp.translate("WzdInAuto"));
    }
    else
    {
      // Any other field has no linked fields, which is reported as null.
      m = null;
    }

    return m;
  }

  /**
   * A non-positive phase boost selects the mode where the zero and pole frequencies come straight
   * from Z1 and P1.
   */
  private boolean isPhaseUnset()
  {
    return phaseBoost <= 0;
  }

  /**
   * The divider Rfb1/Rfb2 is sized only when both voltages are positive; other methods also
   * require Vo > Vr.
   */
  private boolean isFeedbackEnabled()
  {
    return (refVoltage > 0 && outputVoltage > 0);
  }

  /**
   * This is the gain-crossing frequency of the origin pole, equal to fz1 * CTR * rp / rd. For
   * example, with CTR 0.3, rp 20 kΩ, rd 6 kΩ and fz1 1 kHz it gives 1 kHz.
   */
  private double computeFp0()
  {
    return (ctrRatio * rp / (2 * Math.PI * c1 * rfb1 * rd));
  }

  private double computeFp1()
  {
    return 1 / (2 * Math.PI * rp * cp);
  }

  private double computeFz1()
  {
    return 1 / (2 * Math.PI * rfb1 * c1);
  }

  /**
   * Multiplies fp1 by the loop gain magnitude there and by 100, and reports the result as the op
   * amp's minimum GBW in getParameters.
   */
  private double computeOpAmpGbw()
  {
    final double f = computeFp1();
    return (f * solve(new double[]{f}, new Complex[1])[0].magnitude() * 100);
  }

  @Override
  public final String[] getPoleNames()
  {
    return new String[]{"Fp0", "Fp1"};
  }

  @Override
  public final double[] getPoleFrequencies()
  {
    return new double[]{computeFp0(), computeFp1()};
  }

  @Override
  public final String[] getZeroNames()
  {
    return new String[]{"Fz1"};
  }

  @Override
  public final double[] getZeroFrequencies()
  {
    return new double[]{computeFz1()};
  }

  /**
   * Fills z with the complex gain at each frequency in freqs and returns the same array, so z must
   * hold at least freqs.length entries.
   */
  @Override
  public final Complex[] solve(double[] freqs, Complex[] z)
  {
    // The negative sign of r gives the inverting stage; its magnitude CTR * rp / rd is also the
    // gain at the frequency where the origin pole and the zero term meet.
    final double r = -(ctrRatio * rp / rd), c1rfb1 = c1 * rfb1, rfb1c1 = rfb1 * c1;
    final int l = freqs.length;
    for(int i = 0; i < l; i++)
    {
      final double s = 2 * Math.PI * freqs[i];
      // H(s) = r(1 + s·rfb1·c1) / (s·rfb1·c1 · (1 + s·rp·cp)), which puts a pole at the origin, a
      // zero at fz1 and a pole at fp1. It uses the actual (rounded) values, not the nominal ones.
      z[i] = Complex.divide(new Complex(r, r * s * c1rfb1),
        Complex.multiply(new Complex(0, s * rfb1c1), new Complex(1, s * (rp * cp))));
    }

    return z;
  }

  /**
   * Part ids return their nominal and actual pair, frequency ids return the computed frequency as
   * both values, and unknown ids return null.
   */
  @Override
  public final Parameter getParameter(final String id, final boolean edit)
  {
    final Parameter p;
    switch(id)
    {
      // The optocoupler has a parameter only in edit mode, where its CTR is offered as the value.
      case "U2":
        if(edit)
        {
          p = new Parameter(this, id, -37, ctrRatio, ctrRatio);
        }
        else
        {
          p = null;
        }
        break;

      case "Rd":
        p = new Parameter(this, id, 1, rdNominal, rd);
        break;

      case "Rp":
        p = new Parameter(this, id, 1, rpNominal, rp);
        break;

      case "Cp":
        p = new Parameter(this, id, 4, cpNominal, cp);
        break;

      case "C1":
        p = new Parameter(this, id, 4, c1Nominal, c1);
        break;

      case "Rfb1":
        p = new Parameter(this, id, 1, rfb1Nominal, rfb1);
        break;

      case "Rfb2":
        p = new Parameter(this, id, 1, rfb2Nominal, rfb2);
        break;

      // Frequencies are derived from the current actual parts, so nominal and actual are the same
      // number here.
      case "fp0":
      {
        final double freq = computeFp0();
        p = new Parameter(this, id, -20, freq, freq);
      }
      break;

      case "fp1":
      {
        final double freq = computeFp1();
        p = new Parameter(this, id, -20, freq, freq);
      }
      break;

      case "fz1":
      {
        final double freq = computeFz1();
        p = new Parameter(this, id, -20, freq, freq);
      }
      break;

      default:
        p = null;
        break;
    }
    return p;
  }

  @Override
  public final void calculate(final ValueMap m) throws CircuitException
  {
    outputVoltage = m.getRangedDouble("Vo");
    refVoltage = m.getRangedDouble("Vr");
    ctrRatio = m.getDouble("C");
    crossoverFreq = m.getDouble("F");
    // The gain is taken from the dB field, which getExtraData keeps in step with the linear Gain
    // field.
    gainBoost = Units.fromDecibels(m.getDouble("GainDb"));
    phaseBoost = m.getRangedDouble("P");
    zeroFreq1 = m.getRangedDouble("Z1");
    poleFreq1 = m.getRangedDouble("P1");
    // Without a phase boost, both explicit frequencies must be positive.
    if(phaseBoost <= 0 && (zeroFreq1 <= 0 || poleFreq1 <= 0))
    {
      throw new CircuitException(TheApp.translate("CtrExNoPhaseNoFr"));
    }
    // In frequency mode the zero must lie below the pole, otherwise the boost would turn negative.
    if(isPhaseUnset() && zeroFreq1 >= poleFreq1)
    {
      throw new CircuitException(TheApp.translateFormat("SchExMustLessThan3",
        TheApp.translate("CtrCompFz1"), TheApp.translate("CtrCompFp1"), Units.formatFrequency(poleFreq1)));
    }
  }

  /**
   * Re-rounds every nominal value to the given series, so the actual values follow a change of
   * series without redesigning.
   */
  @Override
  public final void updateValues(final double[] resValues, final double[] capac)
  {
    rfb1 = ESeries.roundToSeries(rfb1Nominal, resValues);
    rfb2 = ESeries.roundToSeries(rfb2Nominal, resValues);
    rd = ESeries.roundToSeries(rdNominal, resValues);
    rp = ESeries.roundToSeries(rpNominal, resValues);
    c1 = ESeries.roundToSeries(c1Nominal, capac);
    cp = ESeries.roundToSeries(cpNominal, capac);
  }

  /**
   * Inverts the three frequency formulas with rfb1, rp and CTR held fixed. It sets actual values
   * equal to nominal values without rounding, so callers round afterwards if needed.
   */
  private void setPoles(final double fp0, final double fp1, final double fz1)
  {
    c1Nominal = 1 / (2 * Math.PI * fz1 * rfb1);
    c1 = c1Nominal;
    cpNominal = 1 / (2 * Math.PI * fp1 * rp);
    cp = cpNominal;
    // From fp0 = fz1 * CTR * rp / rd, for example fz1 1 kHz, CTR 0.3, rp 20 kΩ and fp0 1 kHz gives
    // rd = 6 kΩ.
    rdNominal = (fz1 * ctrRatio * rp / fp0);
    rd = rdNominal;
  }

  /**
   * Runs after calculate. It sizes the divider first because the later c1 formulas depend on the
   * rfb1 chosen here.
   */
  @Override
  public final void computeParts(final double[] resValues, final double[] capac)
  {
    if(isFeedbackEnabled() && outputVoltage > refVoltage)
    {
      if(resValues == null)
      {
        rfb2 = rfb2Nominal = 10000;
        // With Vo 15 V and Vr 2.5 V the ratio minus one is 5, so Rfb2 is 10 kΩ and Rfb1 is 50 kΩ.
        rfb1 = rfb1Nominal = 10000 * ((outputVoltage / refVoltage) - 1);
      }
      else
      {
        // Only the first matching pair is used; its required value becomes the nominal Rfb1 and
        // its series value the actual one.
        final RatioPoint p = (RatioPoint) findClosestValues(outputVoltage / refVoltage - 1, 10000, resValues).get(0);
        rfb2 = rfb2Nominal = p.base;
        rfb1Nominal = p.required;
        rfb1 = p.actual;
      }
    }

    if(isPhaseUnset())
    {
      // Chooses fp0 so that the magnitude of solve's H equals the gain boost at the crossover
      // frequency. For example, with fc 5 kHz, gain 3.162, fz1 1 kHz and fp1 25 kHz, the
      // square-root ratio is 5 and p0 comes to about 3.16 kHz.
      final double p0 = crossoverFreq *
        Math.sqrt((poleFreq1 * poleFreq1) + (crossoverFreq * crossoverFreq)) *
        zeroFreq1 * gainBoost /
        (poleFreq1 * Math.sqrt(zeroFreq1 * zeroFreq1 + (crossoverFreq * crossoverFreq)));

      setPoles(p0, poleFreq1, zeroFreq1);
      // setPoles leaves exact values, so these three are rounded here.
      c1 = ESeries.roundToSeries(c1Nominal, capac);
      cp = ESeries.roundToSeries(cpNominal, capac);
      rd = ESeries.roundToSeries(rdNominal, resValues);
    }
    else
    {
      // t places the zero at fc/t and the pole at fc·t, so fc is their geometric mean and the
      // phase lead there equals the boost. For example, a 25° boost gives t = tan 57.5° ≈ 1.57, so
      // with fc 5 kHz the zero is near 3.19 kHz and the pole near 7.85 kHz.
      final double s = 2 * Math.PI * crossoverFreq, t = Math.tan(Math.toRadians(45 + (0.5 * phaseBoost)));

      // Makes CTR·rp/rd equal the gain boost, which with the symmetric zero and pole is also the
      // gain at fc; the defaults give about 1.9 kΩ.
      rdNominal = (ctrRatio * rp / gainBoost);
      rd = ESeries.roundToSeries(rdNominal, resValues);

      c1Nominal = t / (s * rfb1);
      c1 = ESeries.roundToSeries(c1Nominal, capac);

      cpNominal = 1 / (s * t * rp);
      cp = ESeries.roundToSeries(cpNominal, capac);
    }
  }

  /**
   * Replaces one part with a user value, then recomputes the parts tied to it so that the zero,
   * the pole and the gain keep their design targets. Zero and negative values are rejected before
   * any field changes.
   */
  @Override
  public final void applyParameter(final String id, final double v, final double[] resValues, final double[] capac)
    throws CircuitException
  {
    if(v <= 0)
    {
      throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", id, Units.formatGeneral(v)));
    }

    // In frequency mode, Z1 and P1 stay fixed. The ratio rdNominal / (CTR · rpNominal) equals
    // 1/fp0 for that fixed zero, so keeping it also keeps fp0.
    if(isPhaseUnset())
    {
      switch(id)
      {
        case "Rfb1":
          rfb1Nominal = v;
          rfb1 = v;
          c1Nominal = 1 / (2 * Math.PI * zeroFreq1 * rfb1);
          c1 = ESeries.roundToSeries(c1Nominal, capac);
          // Keeps the output voltage by resizing Rfb2 to the new Rfb1 with the same divider ratio.
          if(isFeedbackEnabled() && outputVoltage > refVoltage)
          {
            rfb2Nominal = (rfb1 / ((outputVoltage / refVoltage) - 1));
            rfb2 = ESeries.roundToSeries(rfb2Nominal, resValues);
          }
          break;

        case "Rfb2":
          rfb2Nominal = v;
          rfb2 = v;
          if(isFeedbackEnabled() && outputVoltage > refVoltage)
          {
            rfb1Nominal = (rfb2 * ((outputVoltage / refVoltage) - 1));
            rfb1 = ESeries.roundToSeries(rfb1Nominal, resValues);
            c1Nominal = 1 / (2 * Math.PI * zeroFreq1 * rfb1);
            c1 = ESeries.roundToSeries(c1Nominal, capac);
          }
          break;

        case "C1":
          c1Nominal = v;
          c1 = c1Nominal;
          rfb1Nominal = (1 / (2 * Math.PI * zeroFreq1 * c1));
          rfb1 = ESeries.roundToSeries(rfb1Nominal, resValues);
          if(isFeedbackEnabled() && outputVoltage > refVoltage)
          {
            rfb2Nominal = (rfb1 / ((outputVoltage / refVoltage) - 1));
            rfb2 = ESeries.roundToSeries(rfb2Nominal, resValues);
          }
          break;

        case "Rp":
        {
          // The ratio must be read before rpNominal is overwritten; reading it afterwards would
          // rescale rd by the new value and move fp0.
          final double a = (rdNominal / (ctrRatio * rpNominal));
          rpNominal = v;
          rp = rpNominal;
          cpNominal = 1 / (2 * Math.PI * poleFreq1 * rp);
          cp = ESeries.roundToSeries(cpNominal, capac);
          rdNominal = (a * ctrRatio * rp);
          rd = ESeries.roundToSeries(rdNominal, resValues);
        }
        break;

        case "Cp":
        {
          final double a = (rdNominal / (ctrRatio * rpNominal));
          cpNominal = v;
          cp = cpNominal;
          // Keeps fp1 by solving its formula for rp, and then keeps the captured ratio with that
          // rounded rp.
          rpNominal = 1 / (2 * Math.PI * poleFreq1 * cp);
          rp = ESeries.roundToSeries(rpNominal, resValues);
          rdNominal = (a * ctrRatio * rp);
          rd = ESeries.roundToSeries(rdNominal, resValues);
        }
        break;

        case "Rd":
        {
          final double a = (rdNominal / (ctrRatio * rpNominal));
          rdNominal = v;
          rd = rdNominal;
          // Rd sets rp through the stored ratio, and cp then follows to keep fp1.
          rpNominal = (rd / (a * ctrRatio));
          rp = ESeries.roundToSeries(rpNominal, resValues);
          cpNominal = 1 / (2 * Math.PI * poleFreq1 * rp);
          cp = ESeries.roundToSeries(cpNominal, capac);
        }
        break;

        default:
          break;
      }
    }
    else
    {
      // In phase mode, fc and the boost fix the zero and pole through s and t as in computeParts,
      // so each edit resolves the partner part of the same RC product.
      final double s = 2 * Math.PI * crossoverFreq, t = Math.tan(Math.toRadians(45 + (0.5 * phaseBoost)));
      switch(id)
      {
        case "Rfb1":
          rfb1Nominal = v;
          rfb1 = v;
          c1Nominal = t / (s * rfb1);
          c1 = ESeries.roundToSeries(c1Nominal, capac);
          cpNominal = 1 / (s * t * rp);
          cp = ESeries.roundToSeries(cpNominal, capac);
          if(isFeedbackEnabled() && outputVoltage > refVoltage)
          {
            rfb2Nominal = (rfb1 / ((outputVoltage / refVoltage) - 1));
            rfb2 = ESeries.roundToSeries(rfb2Nominal, resValues);
          }
          break;

        case "Rfb2":
          rfb2Nominal = v;
          rfb2 = v;
          if(isFeedbackEnabled() && outputVoltage > refVoltage)
          {
            rfb1Nominal = (rfb2 * ((outputVoltage / refVoltage) - 1));
            rfb1 = ESeries.roundToSeries(rfb1Nominal, resValues);
            c1Nominal = t / (s * rfb1);
            c1 = ESeries.roundToSeries(c1Nominal, capac);
            cpNominal = 1 / (s * t * rp);
            cp = ESeries.roundToSeries(cpNominal, capac);
          }
          break;

        case "Rp":
          rpNominal = v;
          rp = v;
          // Rd follows Rp to hold CTR·rp/rd at the gain boost.
          rdNominal = (ctrRatio * rp / gainBoost);
          rd = ESeries.roundToSeries(rdNominal, resValues);
          cpNominal = 1 / (s * t * rp);
          cp = ESeries.roundToSeries(cpNominal, capac);
          break;

        case "Cp":
          cpNominal = v;
          cp = v;
          rpNominal = 1 / (s * t * cp);
          rp = ESeries.roundToSeries(rpNominal, resValues);
          rdNominal = (ctrRatio * rp / gainBoost);
          rd = ESeries.roundToSeries(rdNominal, resValues);
          break;

        case "C1":
          c1Nominal = v;
          c1 = v;
          rfb1Nominal = (t / (s * c1));
          rfb1 = ESeries.roundToSeries(rfb1Nominal, resValues);
          if(isFeedbackEnabled() && outputVoltage > refVoltage)
          {
            rfb2Nominal = (rfb1 / ((outputVoltage / refVoltage) - 1));
            rfb2 = ESeries.roundToSeries(rfb2Nominal, resValues);
          }
          break;

        case "Rd":
          rdNominal = v;
          rd = v;
          // The inverse of the same gain rule: rp = rd · gain / CTR.
          rpNominal = (rd * gainBoost / ctrRatio);
          rp = ESeries.roundToSeries(rpNominal, resValues);
          cpNominal = 1 / (s * t * rp);
          cp = ESeries.roundToSeries(cpNominal, capac);
          break;

        default:
          break;
      }
    }
  }

  /**
   * Stores a value with no redesign of other parts, except that frequency ids rebuild c1, cp and
   * rd through setPoles.
   */
  @Override
  public final void setParameter(final String id, final double v) throws CircuitException
  {
    if(v <= 0)
    {
      throw new CircuitException(TheApp.translateFormat("SchExInvalidVal2", id, Units.formatGeneral(v)));
    }
    switch(id)
    {
      case "Rfb1":
        rfb1Nominal = v;
        rfb1 = v;
        break;
      case "Rfb2":
        rfb2Nominal = v;
        rfb2 = v;
        break;
      case "Rp":
        rpNominal = v;
        rp = v;
        break;
      case "Rd":
        rdNominal = v;
        rd = v;
        break;
      case "Cp":
        cpNominal = v;
        cp = v;
        break;
      case "U2":
        ctrRatio = v;
        break;
      case "C1":
        this.c1Nominal = v;
        c1 = v;
        break;
      // All three frequencies are read from the current parts before setPoles writes, so only the
      // named one changes.
      case "fp0":
        setPoles(v, computeFp1(), computeFz1());
        break;
      case "fp1":
        setPoles(computeFp0(), v, computeFz1());
        break;
      case "fz1":
        setPoles(computeFp0(), computeFp1(), v);
        break;
      default:
        break;
    }
  }

  /**
   * Builds the text labels for the plot. Their ids match the TextElement ids in getPlotShapes.
   */
  @Override
  public final ArrayList getValueLabels()
  {
    final double z1 = computeFz1(), p1 = computeFp1();

    final ArrayList<Parameter> l = new ArrayList<>();
    l.add(new Parameter(this, "zf1", -51, Units.formatFrequency(z1)));
    l.add(new Parameter(this, "pf1", -51, Units.formatFrequency(p1)));

    // The geometric mean of the zero and pole is where the phase lead peaks; in phase mode it
    // equals the crossover frequency.
    final double f = Math.sqrt(z1 * p1);
    l.add(new Parameter(this, "cf", -51, TheApp.translateFormat("CtrCompSchFboost1",
      Units.formatFrequency(f))));

    l.add(new Parameter(this, "pf0", -51, Units.formatFrequency(computeFp0())));

    // Reports the gain magnitude at that centre frequency, as a ratio and in dB.
    final Complex[] a = solve(new double[]{f}, new Complex[1]);
    final double m = a[0].magnitude();
    l.add(new Parameter(this, "A", -51, TheApp.translateFormat("CtrCompSchA2", Units.formatGeneral(m),
      Units.formatGeneral(Units.toDecibels(m)))));

    // The inverting sign and the origin pole add 90° together, so subtracting 90 leaves the lead
    // from the zero and pole; with the 25° example, 57.5° − 32.5° gives 25°.
    l.add(new Parameter(this, "P", -51, TheApp.translateFormat("CtrCompSchPhase1",
      Units.formatAngle(a[0].phase() - 90))));

    return l;
  }

  /**
   * Lists the parts with nominal and actual values, plus info entries for U1 and U2 and the
   * reference and output voltage labels.
   */
  @Override
  public final ArrayList getParameters()
  {
    final ArrayList<Parameter> l = new ArrayList<>();
    l.add(new Parameter(this, "Rfb1", 1, rfb1Nominal, rfb1));
    // Rfb2 stays at -1 until the divider is sized, so it is listed only after that.
    if(rfb2 > 0)
    {
      l.add(new Parameter(this, "Rfb2", 1, rfb2Nominal, rfb2));
    }
    l.add(new Parameter(this, "Rd", 1, rdNominal, rd));
    l.add(new Parameter(this, "Rp", 1, rpNominal, rp));
    l.add(new Parameter(this, "C1", 4, c1Nominal, c1));
    l.add(new Parameter(this, "Cp", 4, cpNominal, cp));

    // Arrange more info for opamp.
    l.add(new Parameter(this, "U1", 49, TheApp.translate("LblOA")).
      addExtra(TheApp.translate("ICMinGBW"), Units.formatFrequency(computeOpAmpGbw())));

    // Arrange more info for opto.
    l.add(new Parameter(this, "U2", 49, TheApp.translate("LblOpto")).
      addExtra(TheApp.translate("ICCTR"), Units.formatGeneral(ctrRatio)));

    if(isFeedbackEnabled())
    {
      l.add(new Parameter(this, "Vref", -51, Units.formatVoltage(refVoltage)));
      if(outputVoltage > refVoltage)
      {
        // Back-calculates the output from the actual resistors; with 50 kΩ and 10 kΩ and a 2.5 V
        // reference this gives 15 V.
        l.add(new Parameter(this, "Vout", -51, Units.formatVoltage(refVoltage * (1 + (rfb1 / rfb2)))));
      }
    }
    else
    {
      // Without usable voltages, the label shows only the plain text.
      l.add(new Parameter(this, "Vref", -51, "Vref"));
    }
    return l;
  }

  /**
   * Draws a fixed Bode sketch: axes, a gain trace, a phase trace, and helper lines where the trace
   * breaks at x 725 and 875, under the fz1 and fp1 marks.
   */
  @Override
  public final ArrayList getPlotShapes()
  {
    final ArrayList<SchematicShape> l = new ArrayList<>();
    // Draw axes.
    l.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR,
      new float[]{575, 575, 1025}, new float[]{275, 100, 100}).setArrows(2, 2));

    // Draw lines.
    l.add(new Polyline(SchematicShape.ACCENT,
      new float[]{575, 625, 725,  875, 975},
      new float[]{250, 250, 200,  200, 150}));

    l.add(new Polyline(SchematicShape.ACCENT,
      new float[]{575, 600, 650,  700, 750,  850, 900, 975},
      new float[]{175, 175, 125,  125, 175,  175, 125, 125}));

    // Draw helper lines.
    l.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[]{725, 925}, new float[]{200, 100}));
    l.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[]{725, 725}, new float[]{100, 200}));
    l.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[]{875, 875}, new float[]{100, 200}));
    l.add(new Polyline(SchematicShape.GRID_COLOR, 0.1f, new float[]{775, 825}, new float[]{125, 125}));

    // The arrows at x 800, midway between the zero and pole marks, span the gain and phase that
    // the A and P labels report.
    l.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f,
      new float[]{800, 800}, new float[]{100, 200}).
      setArrows(2, 2));

    l.add(new ArrowPolyline(SchematicShape.CONTRAST_COLOR, 0.1f,
      new float[]{800, 800}, new float[]{125, 175}).
      setArrows(2, 2));

    // Draw text.
    l.add(new CompositeElement(725, 105, "fz1", ">fz1", 2));
    l.add(new CompositeElement(875, 105, "fp1", ">fp1", 2));
    l.add(new CompositeElement(925, 105, "fp0", ">fp0", 2));
    // These ids take their text from getValueLabels.
    l.add(new TextElement("pf0", 925, 135));
    l.add(new TextElement("cf", 725, 210, (byte) 0));
    l.add(new TextElement("zf1", 725, 75));
    l.add(new TextElement("pf1", 875, 75));
    l.add(new TextElement("A", 800, 50));
    l.add(new TextElement("P", 800, 25));

    return l;
  }

  /**
   * Draws the circuit. Each part's id matches an id in getParameters, so the listed values attach
   * to the drawn symbols.
   */
  @Override
  public final ArrayList getSchematicShapes()
  {
    final ArrayList<SchematicShape> l = new ArrayList<>();

    // Draw op amp symbol.
    l.add(new CompositeElement(125, 100, SchematicShape.OP_AMP,
            "U1", 40, -10, "OpAmp", 40, -100));

    // Draw opto symbol.

    l.add(new CompositeElement(325, 150, SchematicShape.OPTOCOUPLER,
      "U2", 40, 35, -50, -125,
      new ChildSpec[]{new ChildSpec(TheApp.translate("ICCTR"), 40, -65, 2)}));

    // Draw resistors.
    l.add(new CompositeElement(25, 275, SchematicShape.RESISTOR_ALT,
      "Rfb1", 20, -20, 20, -40));
    l.add(new CompositeElement(25, 175, SchematicShape.RESISTOR_ALT,
      "Rfb2", 60, -30, 60, -50));
    l.add(new CompositeElement(325, 275, SchematicShape.RESISTOR_ALT,
      "Rd", 20, -20, 20, -40));
    l.add(new CompositeElement(425, 275, SchematicShape.RESISTOR_ALT,
      "Rp", 20, -20, 20, -40));

    // Draw capacitor.
    l.add(new CompositeElement(150, 200, SchematicShape.CAPACITOR,
      "C1", 0, 30, -10, -40));
    l.add(new CompositeElement(475, 100, SchematicShape.CAPACITOR_ALT,
      "Cp", 5, 0, 5, -40));

    l.add(new CompositeElement(25, 300, SchematicShape.SUPPLY,
      SchematicShape.SUPPLY_COLOR, "Vout", 10, 5));
    l.add(new CompositeElement(425, 300, SchematicShape.SUPPLY,
      SchematicShape.SUPPLY_COLOR, "Vcc", 0, 0));

    l.add(new CompositeElement(25, 100, SchematicShape.EARTH));
    l.add(new CompositeElement(425, 50, SchematicShape.GROUND));
    l.add(new CompositeElement(475, 50, SchematicShape.GROUND));

    // Draw lines.
    l.add(new Polyline(new float[]{25, 75}, new float[]{25, 25}));
    // Connects the Vout supply at the bottom of Rfb1 across to Rd.
    l.add(new Polyline(new float[]{25, 325}, new float[]{300, 300}));
    l.add(new Polyline(new float[]{25, 125}, new float[]{200, 200}));
    l.add(new Polyline(new float[]{75, 75}, new float[]{75, 200}));
    l.add(new Polyline(new float[]{200, 275, 275, 325}, new float[]{200, 200, 50, 50}));
    l.add(new Polyline(new float[]{425, 550}, new float[]{200, 200}));
    l.add(new Polyline(new float[]{475, 475}, new float[]{125, 200}));

    // Draw dots.
    l.add(new Dot(25, 200));
    l.add(new Dot(25, 300));
    l.add(new Dot(75, 200));
    l.add(new Dot(275, 50));
    l.add(new Dot(425, 200));
    l.add(new Dot(475, 200));

    // Draw text.
    l.add(new TextElement("Vref", 25, 35, (byte) 0));
    // Marks the node shared by Rp and Cp as the error output.
    l.add(new TextElement(475, 210, "Verr"));

    return l;
  }
}
