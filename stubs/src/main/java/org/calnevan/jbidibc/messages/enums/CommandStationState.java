// Stands in for the protocol library's CommandStationState: the state of a command station; the ordinal goes on
// the bus.
package org.calnevan.jbidibc.messages.enums;

public enum CommandStationState {
    OFF, STOP, SOFTSTOP, GO, GO_IGN_WD, PROG, PROGBUSY, BUSY, QUERY;

    /**
     * @return {@code true} if the command station drives no locos in the state
     */
    public static boolean isOffState(CommandStationState state) {
        return state == OFF || state == STOP || state == SOFTSTOP;
    }
}
