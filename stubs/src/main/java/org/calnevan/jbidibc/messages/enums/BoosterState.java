// Stands in for the protocol library's booster states: the state code of the bus has bit 7 set when the booster is on.
package org.calnevan.jbidibc.messages.enums;

public enum BoosterState {
    OFF(0x00), ON(0x80);

    private final byte type;

    BoosterState(int type) {
        this.type = (byte) type;
    }

    public byte getType() {
        return type;
    }

    public static BoosterState valueOf(byte type) {
        return (type & 0x80) != 0 ? ON : OFF;
    }
}
