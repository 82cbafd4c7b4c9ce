/*
 * A light port whose status is a LightPortStatus; it reports LIGHTPORT as its type and copies
 * itself through the shared Port.clonePort.
 */
package org.calnevan.wizard.model.ports;

import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.wizard.model.status.LightPortStatus;

/**
 * A light port of a node.
 */
public class LightPort extends Port<LightPortStatus> {

    @Override
    public LcOutputType getPortType() {
        return LcOutputType.LIGHTPORT;
    }

    public static LightPort clonePort(LightPort port) {
        return clonePort(port, new LightPort());
    }
}
