/*
 * Maps each flange size to a display label and a starting speed and acceleration; the values fall
 * as the motor grows, from 600 and 200 at 20 mm to 200 and 80 at 57 mm.
 */
package org.calnevan.wizard.mvc.stepcontrol.model;

/**
 * The motor sizes (flange size in mm) with the speed (rpm) and the acceleration the model starts from.
 */
public enum MotorSizeType {
    SIZE_20MM("20 mm (NEMA 8)", 600, 200), SIZE_28MM("28 mm (NEMA 11)", 500, 150),
    SIZE_35MM("35 mm (NEMA 14)", 400, 120), SIZE_42MM("42 mm (NEMA 17)", 300, 100),
    SIZE_57MM("57 mm (NEMA 23)", 200, 80);

    private final String label;

    private final int speed;

    private final int accel;

    MotorSizeType(String label, int speed, int accel) {
        this.label = label;
        this.speed = speed;
        this.accel = accel;
    }

    public int getSpeed() {
        return speed;
    }

    public int getAccel() {
        return accel;
    }

    @Override
    public String toString() {
        return label;
    }
}
