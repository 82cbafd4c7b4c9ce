/*
 * Mirrors the library's CommandStationState constant for constant; conversions go by constant name
 * in both directions, and the off check is left to the library.
 */
package org.calnevan.wizard.model.status;

import org.calnevan.jbidibc.messages.enums.CommandStationState;

/**
 * The states of the command station.
 */
public enum CommandStationStatus {
    OFF, STOP, SOFTSTOP, GO, GO_IGN_WD, PROG, PROGBUSY, BUSY, QUERY;

    public static CommandStationStatus valueOf(CommandStationState state) {
        // Looks up by name, so both enums must keep the same constant names: a name found in only
        // one makes valueOf throw IllegalArgumentException, and a null state throws
        // NullPointerException.
        return valueOf(state.name());
    }

    public CommandStationState getCommandStationState() {
        return CommandStationState.valueOf(name());
    }

    /**
     * @return {@code true} if the state is an off state or not known
     */
    public static boolean isOffState(CommandStationStatus status) {
        return status == null || CommandStationState.isOffState(status.getCommandStationState());
    }
}
