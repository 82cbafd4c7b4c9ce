/*
 * Checked exception that carries, besides the message, the result code to send to the guest.
 */
package org.calnevan.wizard.localhost.exception;

/**
 * A subscription that can not be served; the result is the code the guest gets.
 */
public class InvalidSubscriptionException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Stored as given, with no range check.
     */
    private final int result;

    public InvalidSubscriptionException(int result, String message) {
        super(message);
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
