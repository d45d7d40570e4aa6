package gui;

import core.CircuitException;
import core.Component2;
import core.Parameter;
import drawing.CompositeElement;
import drawing.SchematicShape;

// main panel power properties applier
final class ApplyChangeListener implements PlotListener {
	private MainPanel chart;

	ApplyChangeListener(MainPanel component) {
		chart = component;
	}

	@Override
	public final void shapeSelected(SchematicShape shape) {
		if (!chart.pwrComputed)
			return;
		Component2 part = chart.converter;
		if (shape instanceof CompositeElement) {
			final Parameter component = part.getParameter(((CompositeElement) shape).getTitle(), false);
			if (component == null)
				return;
			final Parameter param = new Parameter(component);
			DialogWindow.open(chart, param, -1, -1);
			if (param.primaryValue >= 0)
				try {
					part.applyParameter(param.name, param.primaryValue, null, null);
					// update component fields
					chart.pwrGraph.appendToLayer(part.getInputs(), 0);
					// refresh display
					chart.pwrGraph.repaint();

					chart.responses = chart.converter.solve(chart.freqs, chart.responses);
					// refresh the plots
					chart.refreshPwrPlot();
					chart.plotImpedance();
					// refresh the design values display
					chart.updateDesignValues();
				} catch (CircuitException ex) {
					IconLoader.showDialog(chart, ex.getMessage());
				}
		}
	}
}
