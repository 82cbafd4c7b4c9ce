// Stands in for the protocol library's queries of a command station, with the code each has on the bus.
package org.calnevan.jbidibc.messages.enums;

public enum CsQueryTypeEnum {
    LOCO_LIST(0x01);

    private final byte type;

    CsQueryTypeEnum(int type) {
        this.type = (byte) type;
    }

    public byte getType() {
        return type;
    }
}
