// Stands in for the protocol library's target modes of guest messages: how a guest names the node it means, by its
// unique id or by the kind of node (the first node of that class is meant).
package org.calnevan.jbidibc.messages.enums;

import org.calnevan.jbidibc.messages.exception.ProtocolException;

public enum TargetModeEnum {
    CALNEVAN_TARGET_MODE_UID(0), CALNEVAN_TARGET_MODE_TOP(1), CALNEVAN_TARGET_MODE_DCCGEN(2),
    CALNEVAN_TARGET_MODE_BOOSTER(3), CALNEVAN_TARGET_MODE_ACCESSORY(4), CALNEVAN_TARGET_MODE_SWITCH(5);

    private final byte type;

    TargetModeEnum(int type) {
        this.type = (byte) type;
    }

    public byte getType() {
        return type;
    }

    public static TargetModeEnum valueOf(byte type) throws ProtocolException {
        for (TargetModeEnum targetMode : values()) {
            if (targetMode.type == type) {
                return targetMode;
            }
        }
        throw new ProtocolException("Unknown target mode: " + type);
    }
}
