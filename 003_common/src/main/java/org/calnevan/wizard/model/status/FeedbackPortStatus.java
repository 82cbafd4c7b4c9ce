package org.calnevan.wizard.model.status;

/**
 * The states of a feedback port.
 */
public enum FeedbackPortStatus {
    FREE, OCCUPIED;
}
