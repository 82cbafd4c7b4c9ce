// Stands in for the protocol library's states of an input port, with the code each has on the bus.
package org.calnevan.jbidibc.messages.enums;

public enum InputPortEnum {
    OFF(0), ON(1);

    private final byte type;

    InputPortEnum(int type) {
        this.type = (byte) type;
    }

    public byte getType() {
        return type;
    }

    public static InputPortEnum valueOf(byte type) {
        return type == 0 ? OFF : ON;
    }
}
