// Stands in for the protocol library's states of an occupancy detector, with the code each has on the bus.
package org.calnevan.jbidibc.messages.enums;

public enum OccupationState {
    FREE(0), OCCUPIED(1);

    private final byte type;

    OccupationState(int type) {
        this.type = (byte) type;
    }

    public byte getType() {
        return type;
    }
}
