/*
 * An input port whose status is an InputPortStatus; it reports INPUTPORT as its type and copies
 * itself through the shared Port.clonePort.
 */
package org.calnevan.wizard.model.ports;

import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.wizard.model.status.InputPortStatus;

/**
 * An input port of a node.
 */
public class InputPort extends Port<InputPortStatus> {

    @Override
    public LcOutputType getPortType() {
        return LcOutputType.INPUTPORT;
    }

    public static InputPort clonePort(InputPort port) {
        return clonePort(port, new InputPort());
    }
}
