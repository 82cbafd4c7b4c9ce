package org.calnevan.wizard.mvc.stepcontrol.view;

import org.calnevan.wizard.mvc.stepcontrol.model.MovementScaleEnum;

/**
 * The limits of speed and acceleration that the step generator of the node can drive.
 */
public final class SpeedRangeValidationUtils {

    /**
     * The highest step frequency of the step generator in micro steps per second.
     */
    public static final int MAX_STEP_FREQUENCY = 20000;

    private SpeedRangeValidationUtils() {
    }

    /**
     * @return the highest speed of the motor in units of the speed scale (0.1 rpm or 1 rpm)
     */
    public static long calculateValidMaxSpeed(int microSteps, Integer stepCount, MovementScaleEnum speedScale) {
        long unitsPerRpm = speedScale == MovementScaleEnum.scale0_1 ? 10 : 1;
        return MAX_STEP_FREQUENCY * 60L * unitsPerRpm / ((long) microSteps * stepCount);
    }

    /**
     * @return the micro steps per motor revolution, the factor that turns an acceleration value into the value the
     *         step generator works with
     */
    public static long calculateValidAccelarationFactor(int microSteps, Integer stepCount) {
        return (long) microSteps * stepCount;
    }
}
