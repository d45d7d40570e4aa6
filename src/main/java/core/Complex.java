/*
 * Immutable complex value; the static helpers return new instances for product, quotient and
 * negated reciprocal, and magnitude and phase give its polar form, with phase in degrees.
 */
package core;

public final class Complex {

    private final double real;
    private final double imag;

    public final String toString() {
        return "re = " + real + ", im = " + imag + ", M = " + this.magnitude() + ", P = " + this.phase(); 
    }    
    
    public Complex(double r, double i) {
        real = r;
        imag = i;
    }

    public final double magnitude() {
        return Math.hypot(real, imag);
    }

    /**
     * atan2 returns -pi to pi, so the result lies from -180 to 180 degrees; 0 + 0i gives 0.
     */
    public final double phase() {
        return Math.toDegrees(Math.atan2(imag, real));
    }
    
    // returns -1 / z
    public static final Complex reciprocal(final Complex z) {
        final double factor = -1.0 / (z.imag * z.imag + z.real * z.real);
        return new Complex(factor * z.real, -(factor * z.imag));
    }
    
    public static final Complex divide(final Complex a, final Complex b) {
        // Multiplies a by the conjugate of b divided by |b|^2; a zero b makes the denominator 0
        // and both parts of the result NaN.
        final double denominator = b.real * b.real + b.imag * b.imag;
        final double bReal = b.real / denominator;
        final double bImag = -(b.imag / denominator);
        return new Complex(a.real * bReal - a.imag * bImag, a.real * bImag + a.imag * bReal);
    }
    
    public static final Complex multiply(final Complex a, final Complex b) {
        return new Complex(a.real * b.real - a.imag * b.imag, a.imag * b.real + a.real * b.imag);
    }
    

}
