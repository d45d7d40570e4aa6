/*
 * Holds five PWM modulator values in public mutable fields; the package-private constructor lets
 * only code in converter create one, while any code may read or change it.
 */
package converter;

public final class PwmSettings {
    public double senseResistance;
    public double gain;
    public double transconductance;
    public double slopeCompensation;
    public double slopeVoltage;

    PwmSettings(double senseResistance, double gain, double transconductance, double slopeCompensation, double slopeVoltage) {
        this.senseResistance = senseResistance;
        this.gain = gain;
        this.transconductance = transconductance;
        this.slopeCompensation = slopeCompensation;
        this.slopeVoltage = slopeVoltage;
    }
}
