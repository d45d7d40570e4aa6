/*
 * A checked exception for circuit errors, which can be thrown with or without a message.
 */
package core;

public final class CircuitException extends Exception {

    public CircuitException() {
    }

    public CircuitException(String message) {
        super(message);
    }
    
}
