// Stands in for the protocol library's SpeedStepsEnum: the speed steps of a drive message; the code goes on the bus.
package org.calnevan.jbidibc.messages.enums;

public enum SpeedStepsEnum {
    DCC14(0), DCC28(2), DCC128(3);

    private final int code;

    SpeedStepsEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
