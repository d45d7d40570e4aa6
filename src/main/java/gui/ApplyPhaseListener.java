package gui;

import core.CircuitException;
import core.Component2;
import core.ESeries;
import core.Parameter;
import drawing.CompositeElement;
import drawing.SchematicShape;

// main panel error properties applier
final class ApplyPhaseListener implements PlotListener {
	private MainPanel chart;

	ApplyPhaseListener(MainPanel component) {
		chart = component;
	}

	@Override
	public final void shapeSelected(SchematicShape shape) {
		if (!chart.errComputed)
			return;
		Component2 part = chart.schematic;
		if (shape instanceof CompositeElement) {
			final boolean treatsValues = chart.valuesErrAmpCheck.isSelected();
			final Parameter component = part.getParameter(((CompositeElement) shape).getTitle(), treatsValues);
			if (component == null)
				return;
			final Parameter param = new Parameter(component);
			DialogWindow.open(chart, param, chart.rBox.getSelectedIndex(), chart.cBox.getSelectedIndex());
			if (param.primaryValue >= 0)
				try {
					if (treatsValues)
						part.setParameter(param.name, param.primaryValue);
					else
						part.applyParameter(param.name, param.primaryValue, ESeries.getSeriesValues(chart.rBox.getSelectedIndex()), ESeries.getSeriesValues(chart.cBox.getSelectedIndex()));
					// update component fields
					chart.errGraph.appendToLayer(part.getInputs(), 0);
					// refresh display
					chart.errGraph.repaint();
					// update the values field too
					chart.bodeGraph.appendToLayer(chart.schematic.getValueLabels(), 0);
					chart.bodeGraph.repaint();

					// refresh the chart plot
					chart.refreshErrPlot();
				} catch (CircuitException ex) {
					IconLoader.showDialog(chart, ex.getMessage());
				}
		}
	}
}
