package org.calnevan.wizard.model.status;

/**
 * The states of the command station.
 */
public enum CommandStationStatus {
    OFF, STOP, SOFTSTOP, GO, GO_IGN_WD, PROG, PROGBUSY, BUSY, QUERY;

    /**
     * @return {@code true} if the command station drives no locos in the state
     */
    public static boolean isOffState(CommandStationStatus status) {
        return status == OFF || status == STOP || status == SOFTSTOP;
    }
}
