package org.calnevan.wizard.client.common.exception;

/**
 * The user's action was not carried out: cancelled by the user or stopped by an error already shown.
 */
public class UserActionAbortedException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserActionAbortedException(String message) {
        super(message);
    }
}
