package org.calnevan.wizard.model.status;

/**
 * The driving direction of a loco.
 */
public enum DirectionStatus {
    FORWARD, BACKWARD;
}
