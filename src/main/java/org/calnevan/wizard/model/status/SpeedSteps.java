/*
 * Three speed step modes, each carrying its step number and its library constant. The static
 * valueOf methods and fromCalnevanFormat convert from a step number, a drive-state code or the
 * library enum; getType and valueOf(SpeedSteps) convert back.
 */
package org.calnevan.wizard.model.status;

import org.calnevan.jbidibc.messages.enums.SpeedStepsEnum;

/**
 * The speed step modes of a DCC loco decoder.
 */
public enum SpeedSteps {
    DCC14(14, SpeedStepsEnum.DCC14), DCC28(28, SpeedStepsEnum.DCC28), DCC128(128, SpeedStepsEnum.DCC128);

    private final int steps;

    private final SpeedStepsEnum type;

    SpeedSteps(int steps, SpeedStepsEnum type) {
        this.steps = steps;
        this.type = type;
    }

    public SpeedStepsEnum getType() {
        return type;
    }

    /**
     * @param addressFormat the code of the speed steps in a drive state (see SpeedStepsEnum)
     * @return the speed steps, 128 for an unknown code
     */
    public static SpeedSteps fromCalnevanFormat(int addressFormat) {
        for (SpeedSteps speedSteps : values()) {
            // A linear search over the three modes; a code that matches none of them falls through
            // to DCC128.
            if (speedSteps.type.getCode() == addressFormat) {
                return speedSteps;
            }
        }
        return DCC128;
    }

    /**
     * @param steps the number of speed steps: 14, 28 or 128
     * @return the speed steps, 128 for another number
     */
    public static SpeedSteps valueOf(int steps) {
        // For example, 14 gives DCC14, 28 gives DCC28, and 0, 127 or 128 all give DCC128.
        return steps == 14 ? DCC14 : steps == 28 ? DCC28 : DCC128;
    }

    /**
     * @return the number of speed steps: 14, 28 or 128
     */
    public static int valueOf(SpeedSteps speedSteps) {
        // Throws NullPointerException for a null argument.
        return speedSteps.steps;
    }

    public static SpeedSteps valueOf(SpeedStepsEnum speedSteps) {
        // Goes by name, so a SpeedStepsEnum constant whose name is not DCC14, DCC28 or DCC128
        // makes valueOf throw IllegalArgumentException.
        return valueOf(speedSteps.name());
    }
}
