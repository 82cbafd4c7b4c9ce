package org.calnevan.wizard.model.status;

/**
 * The states of the track voltage of a booster.
 */
public enum BoosterStatus {
    OFF, ON;

    public static boolean isOffState(BoosterStatus status) {
        return status == OFF;
    }
}
