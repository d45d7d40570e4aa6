/*
 * Abstract serializable base whose subclasses report pole and zero frequencies, solve a complex
 * response at given frequencies, expose named Parameters, fit part values to resistor and
 * capacitor series and supply schematic shapes. The base holds the enum type, a stage number and
 * one ValueMap that getState hands to every caller. findClosestValues searches a series for the
 * best ratio match, and applyValues pushes formatted Parameter values into shapes matched by name.
 */
package core;

import drawing.CompositeElement;
import drawing.SchematicShape;
import drawing.TextElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public abstract class Component2 implements Serializable {  // используется класс Parameter                     
    private Enum type;

    public final int stage;

    private final ValueMap state = new ValueMap();

    /**
     * Walks base values from ESeries.upperIterator, scales each by ratio, and scores the tempCount
     * values roundToSeriesPair writes into tempArr by relative error |actual/required - 1|.
     * Example: required 4.5 and actual 4.7 score about 0.044. Returns a RatioPoint for every
     * candidate tied at the lowest score.
     */
    protected static final ArrayList findClosestValues(double ratio, double target, final double[] series) {
        ArrayList result = new ArrayList(2);
        double minDiff = Double.MAX_VALUE;
        double[] tempArr = new double[2];

        // current() is read before step(), so the first base is scored too, and the loop ends only
        // when step() returns false.
        for (SeriesIterator iter = ESeries.upperIterator(target, series); true; ) {
            double base = iter.current();
            double required = base * ratio;

            final int tempCount = ESeries.roundToSeriesPair(required, series, tempArr);
            int i = tempCount;
            do {
                --i;
                double actual = tempArr[i];
                final double newDiff = Math.abs(actual / required - 1.0);
                if (newDiff <= minDiff) {
                    // A strictly better score drops earlier candidates; an equal score adds to the
                    // list.
                    if (newDiff < minDiff) {
                        result.clear();
                    }
                    result.add(new RatioPoint(actual, required, base));
                    minDiff = newDiff;
                }
            } while (i > 0);
            if (!iter.step()) {
                break;
            }
        }
        return result;
    }

    /**
     * Matches by exact, case-sensitive name: a CompositeElement whose title equals a parameter's
     * name gets that value, a TextElement whose key equals it gets the text; a shape matched by
     * several parameters is updated once per match.
     */
    public static final void applyValues(final ArrayList elements, final ArrayList parameters) {  // используется класс Parameter 
        for (SchematicShape shape: (ArrayList<SchematicShape>) elements) {
            if (shape instanceof CompositeElement) {
                CompositeElement compositeElement = (CompositeElement) shape;
                for (Parameter parameter: (ArrayList<Parameter>) parameters) {
                    if (parameter.name.equals(compositeElement.getTitle())) {
                        ArrayList properties = new ArrayList(2);
                        // The value goes first under the $V key, followed by any key/value pairs
                        // added through Parameter.addExtra.
                        properties.add(new String[]{"$V", parameter.formatValue()});
                        if (parameter.extras != null && parameter.extras instanceof ArrayList) {
                            properties.addAll((ArrayList) parameter.extras);
                        }
                        compositeElement.applyProperties(properties);
                    }
                }
            } else if (shape instanceof TextElement) {
                TextElement textElement = (TextElement) shape;
                for (Parameter parameter: (ArrayList<Parameter>) parameters) {
                    if (parameter.name.equals(textElement.key)) {
                        textElement.setText(parameter.formatValue());
                    }
                }
            }
        }
    }    
    
    public Component2(Enum type) {
        this.type = type;
        // stage is always 1 here, matching the fixed text in toString.
        stage = 1;
    }

    public String toString() {             
        return type + "; Stage = 1";
    }

    public final ValueMap getState() {
        return state;
    }
        
    public Map getExtraData(Object key, Object value) {
        return null;
    }
        
    public abstract String[] getPoleNames();

    public abstract double[] getPoleFrequencies();

    public abstract String[] getZeroNames();

    public abstract double[] getZeroFrequencies();

    public abstract Complex[] solve(final double[] frequencies, Complex[] responses);

    public abstract Parameter getParameter(String paramName, boolean edit);

    public abstract void calculate(final ValueMap state) throws CircuitException;

    public abstract void updateValues(final double[] resistorSeries, final double[] capacitorSeries);

    public abstract void computeParts(final double[] resistorSeries, double[] capacitorSeries);
        
    public abstract void applyParameter(String paramName, double value, double[] resistorSeries, double[] capacitorSeries) throws CircuitException;
    
    public abstract void setParameter(String paramName, double value) throws CircuitException;        

    public abstract ArrayList getParameters();

    public abstract ArrayList getSchematicShapes();
}
