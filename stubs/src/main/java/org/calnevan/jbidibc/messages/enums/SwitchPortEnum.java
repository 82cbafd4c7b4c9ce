// Stands in for the protocol library's states of a switch port, with the code each has on the bus.
package org.calnevan.jbidibc.messages.enums;

public enum SwitchPortEnum {
    OFF(0), ON(1);

    private final byte type;

    SwitchPortEnum(int type) {
        this.type = (byte) type;
    }

    public byte getType() {
        return type;
    }

    public static SwitchPortEnum valueOf(byte type) {
        return type == 0 ? OFF : ON;
    }
}
