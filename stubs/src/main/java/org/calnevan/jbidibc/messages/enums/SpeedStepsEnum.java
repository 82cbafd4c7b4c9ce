// Stands in for the protocol library's speed step modes of a drive command, by their code (0: 14, 2: 28, 3: 128).
package org.calnevan.jbidibc.messages.enums;

public enum SpeedStepsEnum {
    DCC14(0), DCC28(2), DCC128(3);

    private final byte type;

    SpeedStepsEnum(int type) {
        this.type = (byte) type;
    }

    public static SpeedStepsEnum valueOf(byte type) {
        for (SpeedStepsEnum speedSteps : values()) {
            if (speedSteps.type == (type & 0x03)) {
                return speedSteps;
            }
        }
        return DCC128;
    }
}
