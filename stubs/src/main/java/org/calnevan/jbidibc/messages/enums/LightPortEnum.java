// Stands in for the protocol library's states of a light port, with the code each has on the bus.
package org.calnevan.jbidibc.messages.enums;

public enum LightPortEnum {
    OFF(0), ON(1);

    private final byte type;

    LightPortEnum(int type) {
        this.type = (byte) type;
    }

    public byte getType() {
        return type;
    }

    public static LightPortEnum valueOf(byte type) {
        return type == 0 ? OFF : ON;
    }
}
