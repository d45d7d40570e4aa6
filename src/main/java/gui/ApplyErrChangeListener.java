/*
 * Runs the same click-to-edit flow for the error view, gated by errComputed and working on the
 * schematic model. The dialog gets the two series combo indices. A kept value is written back.
 * Then the error graph, the value labels on the Bode graph and the error plot are refreshed. Model
 * errors are shown as a message.
 */
package gui;

import core.CircuitException;
import core.Component2;
import core.ESeries;
import core.Parameter;
import drawing.CompositeElement;
import drawing.SchematicShape;

// main panel error properties applier
final class ApplyErrChangeListener implements PlotListener {
	private MainPanel panel;

	ApplyErrChangeListener(MainPanel component) {
		panel = component;
	}

	@Override
	public final void shapeSelected(SchematicShape shape) {
		if (!panel.errComputed)
			return;
		Component2 part = panel.schematic;
		if (shape instanceof CompositeElement) {
			// The values checkbox chooses the mode. The parameter is looked up and written back
			// raw with setParameter, or applied with applyParameter and the E-series value lists
			// of the two combo selections.
			final boolean treatsValues = panel.valuesErrAmpCheck.isSelected();
			final Parameter component = part.getParameter(((CompositeElement) shape).getTitle(), treatsValues);
			if (component == null)
				return;
			final Parameter param = new Parameter(component);
			DialogWindow.open(panel, param, panel.rBox.getSelectedIndex(), panel.cBox.getSelectedIndex());
			if (param.primaryValue >= 0)
				try {
					if (treatsValues)
						part.setParameter(param.name, param.primaryValue);
					else
						part.applyParameter(param.name, param.primaryValue, ESeries.getSeriesValues(panel.rBox.getSelectedIndex()), ESeries.getSeriesValues(panel.cBox.getSelectedIndex()));
					// update component fields
					panel.errGraph.appendToLayer(part.getParameters(), 0);
					// refresh display
					panel.errGraph.repaint();
					// update the values field too
					panel.bodeGraph.appendToLayer(panel.schematic.getValueLabels(), 0);
					// The Bode graph shows the schematic's value labels, so it has to be redrawn
					// after any change.
					panel.bodeGraph.repaint();

					// refresh the chart plot
					panel.refreshErrPlot();
				} catch (CircuitException ex) {
					IconLoader.showMessage(panel, ex.getMessage());
				}
		}
	}
}
