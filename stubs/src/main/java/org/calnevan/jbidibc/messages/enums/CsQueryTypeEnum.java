// Stands in for the protocol library's CsQueryTypeEnum: what a query of the command station asks for.
package org.calnevan.jbidibc.messages.enums;

public enum CsQueryTypeEnum {
    LOCO_LIST(1);

    private final int code;

    CsQueryTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
