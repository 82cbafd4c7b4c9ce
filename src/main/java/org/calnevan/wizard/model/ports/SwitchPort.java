/*
 * A switch port with a SwitchPortStatus as its status; it reports SWITCHPORT as its type and
 * copies itself through Port.clonePort.
 */
package org.calnevan.wizard.model.ports;

import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.wizard.model.status.SwitchPortStatus;

/**
 * A switch port (output) of a node.
 */
public class SwitchPort extends Port<SwitchPortStatus> {

    @Override
    public LcOutputType getPortType() {
        return LcOutputType.SWITCHPORT;
    }

    public static SwitchPort clonePort(SwitchPort port) {
        return clonePort(port, new SwitchPort());
    }
}
