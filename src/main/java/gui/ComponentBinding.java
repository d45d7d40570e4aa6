/*
 * Pairs a model key with the Swing component that shows its value.
 */
package gui;

import javax.swing.JComponent;

final class ComponentBinding {
	final Object key;
	final JComponent component;

	ComponentBinding(Object key, JComponent component) {
		this.key = key;
		this.component = component;
	}
}
