// Stands in for the protocol library's errors that a node reports for an accessory, with the code each has on the bus
// (sent in place of the wait time when the execution state has the error bit).
package org.calnevan.jbidibc.messages.enums;

public enum AccessoryStateErrorEnum {
    CALNEVAN_ACC_STATE_ERROR_SERVO(0x03);

    private final byte type;

    AccessoryStateErrorEnum(int type) {
        this.type = (byte) type;
    }

    public byte getType() {
        return type;
    }
}
