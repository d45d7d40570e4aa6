/*
 * Callback interface whose single method receives a SchematicShape when one is selected.
 */
package gui;

import drawing.SchematicShape;

interface
PlotListener
{
	public void shapeSelected(SchematicShape symbol);
}
