/*
 * On or off state of a switch port, paired with SwitchPortEnum in both directions; valueOf maps ON
 * to ON and any other value, null included, to OFF.
 */
package org.calnevan.wizard.model.status;

import org.calnevan.jbidibc.messages.enums.SwitchPortEnum;

/**
 * The states of a switch port.
 */
public enum SwitchPortStatus {
    OFF(SwitchPortEnum.OFF), ON(SwitchPortEnum.ON);

    private final SwitchPortEnum type;

    SwitchPortStatus(SwitchPortEnum type) {
        this.type = type;
    }

    public SwitchPortEnum getType() {
        return type;
    }

    public static SwitchPortStatus valueOf(SwitchPortEnum type) {
        return type == SwitchPortEnum.ON ? ON : OFF;
    }
}
