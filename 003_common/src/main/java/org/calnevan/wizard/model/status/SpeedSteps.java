package org.calnevan.wizard.model.status;

import org.calnevan.jbidibc.messages.enums.SpeedStepsEnum;

/**
 * The speed step modes of a DCC loco decoder.
 */
public enum SpeedSteps {
    DCC14, DCC28, DCC128;

    public static SpeedSteps valueOf(SpeedStepsEnum speedSteps) {
        return valueOf(speedSteps.name());
    }
}
