/*
 * On or off state of a light port, paired with LightPortEnum in both directions; valueOf maps ON
 * to ON and any other value, null included, to OFF.
 */
package org.calnevan.wizard.model.status;

import org.calnevan.jbidibc.messages.enums.LightPortEnum;

/**
 * The states of a light port.
 */
public enum LightPortStatus {
    OFF(LightPortEnum.OFF), ON(LightPortEnum.ON);

    private final LightPortEnum type;

    LightPortStatus(LightPortEnum type) {
        this.type = type;
    }

    public LightPortEnum getType() {
        return type;
    }

    public static LightPortStatus valueOf(LightPortEnum type) {
        return type == LightPortEnum.ON ? ON : OFF;
    }
}
