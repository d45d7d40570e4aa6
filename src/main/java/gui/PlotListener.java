package gui;

import drawing.SchematicShape;

interface
PlotListener
{
	public void as_PlotSelect(SchematicShape symbol);
}
