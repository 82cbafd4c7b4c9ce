package org.calnevan.wizard.model.status;

/**
 * The speed step modes of a DCC loco decoder.
 */
public enum SpeedSteps {
    DCC14, DCC28, DCC128;
}
