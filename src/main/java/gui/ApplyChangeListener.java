/*
 * Handles a click on a schematic shape in the power view once the panel's pwrComputed flag is set.
 * The clicked element's parameter is edited in a dialog and, if kept, applied to the converter
 * model. The converter is then solved again, and the graph, plots, pole/zero marks and design
 * values are redrawn. Model errors are shown as a message.
 */
package gui;

import core.CircuitException;
import core.Component2;
import core.Parameter;
import drawing.CompositeElement;
import drawing.SchematicShape;

// main panel power properties applier
final class ApplyChangeListener implements PlotListener {
	private MainPanel panel;

	ApplyChangeListener(MainPanel component) {
		panel = component;
	}

	@Override
	public final void shapeSelected(SchematicShape shape) {
		if (!panel.pwrComputed)
			return;
		Component2 part = panel.converter;
		if (shape instanceof CompositeElement) {
			final Parameter component = part.getParameter(((CompositeElement) shape).getTitle(), false);
			if (component == null)
				return;
			// The dialog edits this new Parameter built from the found one, not the found one
			// itself.
			final Parameter param = new Parameter(component);
			DialogWindow.open(panel, param, -1, -1);
			// A negative primaryValue after the dialog means nothing is applied; zero or more goes
			// to the model.
			if (param.primaryValue >= 0)
				try {
					part.applyParameter(param.name, param.primaryValue, null, null);
					// update component fields
					panel.pwrGraph.appendToLayer(part.getParameters(), 0);
					// refresh display
					panel.pwrGraph.repaint();

					// The model is solved again first, so the plot refresh and pole/zero marking
					// below use the new values.
					panel.responses = panel.converter.solve(panel.freqs, panel.responses);
					// refresh the plots
					panel.refreshPwrPlot();
					panel.markPwrPolesAndZeros();
					// refresh the design values display
					panel.updateDesignValues();
				} catch (CircuitException ex) {
					IconLoader.showMessage(panel, ex.getMessage());
				}
		}
	}
}
