/*
 * On or off state of an input port, paired with InputPortEnum in both directions; valueOf maps ON
 * to ON and any other value, null included, to OFF.
 */
package org.calnevan.wizard.model.status;

import org.calnevan.jbidibc.messages.enums.InputPortEnum;

/**
 * The states of an input port.
 */
public enum InputPortStatus {
    OFF(InputPortEnum.OFF), ON(InputPortEnum.ON);

    private final InputPortEnum type;

    InputPortStatus(InputPortEnum type) {
        this.type = type;
    }

    public InputPortEnum getType() {
        return type;
    }

    public static InputPortStatus valueOf(InputPortEnum type) {
        return type == InputPortEnum.ON ? ON : OFF;
    }
}
