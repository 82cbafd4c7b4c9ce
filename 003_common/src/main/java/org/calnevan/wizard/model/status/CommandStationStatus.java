package org.calnevan.wizard.model.status;

/**
 * The states of the command station.
 */
public enum CommandStationStatus {
    OFF, STOP, SOFTSTOP, GO, GO_IGN_WD, PROG, PROGBUSY, BUSY, QUERY;
}
