/*
 * Models a servo port whose Integer status is the servo position, read and written as a plain
 * value through getValue and setValue; its port type is always SERVOPORT.
 */
package org.calnevan.wizard.model.ports;

import org.calnevan.jbidibc.messages.enums.LcOutputType;

/**
 * A servo port of a node; its status is the position of the servo, 0 to 255.
 */
public class ServoPort extends Port<Integer> {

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
        return LcOutputType.SERVOPORT;
    }

    public static ServoPort clonePort(ServoPort port) {
        return clonePort(port, new ServoPort());
    }
}
