package compensation;

import core.Component2;

import java.util.ArrayList;

/**
 * Defines a type of voltage feedback compensator network, and
 * captures all relevant state data.
 * Each subclass provides a schematic overview of the circuit,
 * calculates individual component values, and provides plots which
 * show the shape of the compensator's transfer function.
 */
public abstract class Schematic extends Component2 {

	////////////////////////
	// constructor method //
	////////////////////////

	/**
	 * Constructs a new instance.
	 */
	Schematic(CompensationType type) {
		super(type);
	}

	//////////////////////
	// abstract methods //
	//////////////////////

	/**
	 * Returns the fixed group of parameters which appear as labels
	 * in the plot, and describe the characteristics of the compensator.
	 */
	public abstract ArrayList getValueLabels();

	/**
	 * Returns the fixed group of vector shapes in the plots which
	 * show the characteristics of the compensator.
	 */
	public abstract ArrayList getPlotShapes();
}
