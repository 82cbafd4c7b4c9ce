/*
 * Models a backlight port whose Integer status is read and written as a plain value through
 * getValue and setValue, and whose port type is always BACKLIGHTPORT.
 */
package org.calnevan.wizard.model.ports;

import org.calnevan.jbidibc.messages.enums.LcOutputType;

/**
 * A backlight port of a node; its status is the brightness, 0 to 255.
 */
public class BacklightPort extends Port<Integer> {

    public Integer getValue() {
        return getStatus();
    }

    /**
     * Takes a primitive int, so this setter can never set the status to null.
     */
    public void setValue(int value) {
        setStatus(value);
    }

    @Override
    public LcOutputType getPortType() {
        return LcOutputType.BACKLIGHTPORT;
    }

    public static BacklightPort clonePort(BacklightPort port) {
        return clonePort(port, new BacklightPort());
    }
}
