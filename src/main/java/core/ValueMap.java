/*
 * Holds PropertyItem entries by key in insertion order and reads them back as typed values: kind 3
 * items hold text parsed by Units.parseValue and checked against the item's min and max, while
 * kind 5 items hold an object returned as is.
 */
package core;

import gui.TheApp;

import java.util.LinkedHashMap;

public final class ValueMap extends LinkedHashMap {

    /**
     * Lenient read: a missing key, a non-kind-3 item or unparseable text gives 0.0, and only a
     * parsed value outside [min, max] raises a CircuitException.
     */
    public final double getRangedDouble(Object key) throws CircuitException {
        PropertyItem aPropItem = (PropertyItem) get(key);

        if (aPropItem != null && aPropItem.kind == 3) {
            try {
                double aux = Units.parseValue(aPropItem.value.toString());
                if (aux >= aPropItem.min && aux <= aPropItem.max) {
                    return aux;
                } else {
                    throw new CircuitException(TheApp.translateFormat("SchExOffRange3", aPropItem.label, Units.formatGeneral(aPropItem.min), Units.formatGeneral(aPropItem.max)));
                }
            } catch (NumberFormatException aNumberFormatExcept) {
                return 0.0;
            }
        } else {
            return 0.0;
        }

    }

    /**
     * Strict read: unparseable text ends in the same off-range exception as an out-of-range value,
     * and a missing or wrongly kinded item raises one naming the key.
     */
    public final double getDouble(Object key) throws CircuitException {
        PropertyItem aPropItem = (PropertyItem) get(key);

        if (aPropItem != null && aPropItem.kind == 3) {
            try {
                double aux = Units.parseValue(aPropItem.value.toString());
                if (aux >= aPropItem.min && aux <= aPropItem.max) {
                    return aux;
                }
            } catch (NumberFormatException aNumberFormatExcept) {}

            throw new CircuitException(TheApp.translateFormat("SchExOffRange3", aPropItem.label, Units.formatGeneral(aPropItem.min), Units.formatGeneral(aPropItem.max)));
        } else {
            throw new CircuitException("There isn't a data for Key: " + key.toString());
        }

    }

    /**
     * An item of any kind other than 5 is treated as missing.
     */
    public final Object getObject(Object key) throws CircuitException {
        PropertyItem aPropItem = (PropertyItem) get(key);

        if (aPropItem != null && aPropItem.kind == 5) {
            return aPropItem.value;
        }

        throw new CircuitException("There isn't a data for Key: " + key.toString());
    }
}
