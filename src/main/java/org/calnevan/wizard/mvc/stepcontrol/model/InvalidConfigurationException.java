/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package org.calnevan.wizard.mvc.stepcontrol.model;

/**
 * A configuration value is out of its range.
 */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
