// Stands in for the protocol library's port types of a node, with the code each has on the bus.
package org.calnevan.jbidibc.messages.enums;

public enum LcOutputType {
    SWITCHPORT(0), LIGHTPORT(1), SERVOPORT(2), SOUNDPORT(3), MOTORPORT(4), BACKLIGHTPORT(5), SWITCHPAIRPORT(6),
    INPUTPORT(7);

    private final byte type;

    LcOutputType(int type) {
        this.type = (byte) type;
    }

    public byte getType() {
        return type;
    }

    /**
     * @return the port type of the code, {@code null} if no port type has it
     */
    public static LcOutputType valueOf(byte type) {
        for (LcOutputType outputType : values()) {
            if (outputType.type == type) {
                return outputType;
            }
        }
        return null;
    }
}
