/*
 * A two-valued booster state mapped from the library's BoosterState, where only ON maps to ON.
 */
package org.calnevan.wizard.model.status;

import org.calnevan.jbidibc.messages.enums.BoosterState;

/**
 * The states of a booster.
 */
public enum BoosterStatus {
    OFF, ON;

    public static BoosterStatus valueOf(BoosterState state) {
        // Compares by identity, so a null state yields OFF instead of an exception.
        return state == BoosterState.ON ? ON : OFF;
    }

    /**
     * @return {@code true} if the booster is off or its state is not known
     */
    public static boolean isOffState(BoosterStatus status) {
        return status != ON;
    }
}
