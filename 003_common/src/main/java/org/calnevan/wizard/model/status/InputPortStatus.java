package org.calnevan.wizard.model.status;

/**
 * The states of an input port.
 */
public enum InputPortStatus {
    OFF, ON;
}
