package org.calnevan.wizard.model.ports;

import org.calnevan.jbidibc.messages.enums.LcOutputType;

/**
 * A servo port of a node; its status is the position.
 */
public class ServoPort extends Port<Integer> {

    @Override
    public LcOutputType getPortType() {
        return LcOutputType.SERVOPORT;
    }
}
