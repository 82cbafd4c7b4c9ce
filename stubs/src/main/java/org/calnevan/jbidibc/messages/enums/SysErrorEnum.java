// Stands in for the protocol library's error codes that a node reports.
package org.calnevan.jbidibc.messages.enums;

public enum SysErrorEnum {
    CALNEVAN_ERR_NONE(0x00), CALNEVAN_ERR_ADDRSTACK(0x40), CALNEVAN_ERR_RESET_REQUIRED(0x50);

    private final byte type;

    SysErrorEnum(int type) {
        this.type = (byte) type;
    }

    public byte getType() {
        return type;
    }

    /**
     * @return the error of the code, {@code null} for a code this stand-in does not know
     */
    public static SysErrorEnum valueOf(byte type) {
        for (SysErrorEnum error : values()) {
            if (error.type == type) {
                return error;
            }
        }
        return null;
    }
}
