/*
 * Derives the speed ceiling and the acceleration floor from the micro-step setting and the motor's
 * steps per revolution. The products are computed in long so that large step counts don't overflow
 * int.
 */
package org.calnevan.wizard.mvc.stepcontrol.view;

import org.calnevan.wizard.mvc.stepcontrol.model.AccelarationScaleEnum;
import org.calnevan.wizard.mvc.stepcontrol.model.MovementScaleEnum;

/**
 * The limits of speed and acceleration that the step generator of the node can drive.
 */
public final class SpeedRangeValidationUtils {

    /**
     * The highest step frequency of the step generator in micro steps per second.
     */
    public static final int MAX_STEP_FREQUENCY = 20000;

    /**
     * The least product of acceleration (or deceleration) and acceleration factor with the acceleration scale 1; with
     * the scale 0.1 it is one tenth.
     */
    public static final long MIN_ACCELERATION_PRODUCT = 191500;

    /**
     * The private constructor keeps the class static-only.
     */
    private SpeedRangeValidationUtils() {
    }

    /**
     * @return the highest speed of the motor in units of the speed scale (0.1 rpm or 1 rpm)
     */
    public static long calculateValidMaxSpeed(int microSteps, Integer stepCount, MovementScaleEnum speedScale) {
        long unitsPerRpm = speedScale == MovementScaleEnum.scale0_1 ? 10 : 1;
        // Example: 16 micro steps and 200 steps give 3200 micro steps per revolution; at scale 0.1
        // that is 20000*60*10/3200 = 3750 (375.0 rpm), and at scale 1 it is 375. Integer division
        // truncates. A stepCount of 0 with microSteps above 0 throws ArithmeticException, and a
        // null stepCount fails on unboxing.
        return MAX_STEP_FREQUENCY * 60L * unitsPerRpm / ((long) microSteps * stepCount);
    }

    /**
     * @return the micro steps per motor revolution, the factor that turns an acceleration value into the value the
     *         step generator works with
     */
    public static long calculateValidAccelarationFactor(int microSteps, Integer stepCount) {
        return (long) microSteps * stepCount;
    }

    /**
     * @return the least acceleration (or deceleration) of the scale that the step generator drives: the value the
     *         wizard page corrects a lower one to
     */
    public static long calculateMinAccelaration(int microSteps, Integer stepCount, AccelarationScaleEnum scale) {
        // At scale 0.1 the limit is one tenth, 19150.
        long limit = scale == AccelarationScaleEnum.SCALE0_1 ? MIN_ACCELERATION_PRODUCT / 10 : MIN_ACCELERATION_PRODUCT;
        // The +1 makes the result times the factor exceed the limit. Example with 16 and 200
        // (factor 3200): scale 1 gives 191500/3200 = 59, plus 1 = 60, and 60*3200 = 192000; scale
        // 0.1 gives 19150/3200 = 5, plus 1 = 6.
        return limit / calculateValidAccelarationFactor(microSteps, stepCount) + 1;
    }
}
