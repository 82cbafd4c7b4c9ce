/*
 * Lists the power-of-two micro-step settings from 1 to 256; each gives its step count and a key
 * built from that count.
 */
package org.calnevan.wizard.mvc.stepcontrol.model;

/**
 * The micro-stepping of the motor driver: the micro steps per full step.
 */
public enum MicroStepsEnum {
    STEP1(1), STEP2(2), STEP4(4), STEP8(8), STEP16(16), STEP32(32), STEP64(64), STEP128(128), STEP256(256);

    private final int steps;

    MicroStepsEnum(int steps) {
        this.steps = steps;
    }

    public String getKey() {
        // For example STEP16 yields "step16".
        return "step" + steps;
    }

    public int getSteps() {
        return steps;
    }
}
