// Stands in for the protocol library's command station states, with the code each state has on the bus.
package org.calnevan.jbidibc.messages.enums;

public enum CommandStationState {
    OFF(0x00), STOP(0x01), SOFTSTOP(0x02), GO(0x03), GO_IGN_WD(0x04), PROG(0x08), PROGBUSY(0x09), BUSY(0x0D),
    QUERY(0xFF);

    private final byte type;

    CommandStationState(int type) {
        this.type = (byte) type;
    }

    public byte getType() {
        return type;
    }

    /**
     * @return the state of the code, {@code null} if no state has it
     */
    public static CommandStationState valueOf(byte type) {
        for (CommandStationState state : values()) {
            if (state.type == type) {
                return state;
            }
        }
        return null;
    }

    /**
     * @return {@code true} if the track has no power or the locos are stopped
     */
    public static boolean isOffState(CommandStationState state) {
        return state == OFF || state == STOP || state == SOFTSTOP;
    }
}
