/*
 * PWM power modes whose toString returns a translated display label.
 */
package gui;

// PWM power modes
enum PwmMode {
	CurrentMode(TheApp.translate("PwrPwmCM")),
	VoltageMode(TheApp.translate("PwrPwmVM"));

	private final String label;

	PwmMode(String label) {
		this.label = label;
	}

	@Override
	public final String toString() {
		return label;
	}
}
