/*
 * A switch pair port with a SwitchPortStatus as its status; it reports SWITCHPAIRPORT as its type
 * and copies itself through Port.clonePort.
 */
package org.calnevan.wizard.model.ports;

import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.wizard.model.status.SwitchPortStatus;

/**
 * A switch pair port (two outputs switched together) of a node.
 */
public class SwitchPairPort extends Port<SwitchPortStatus> {

    @Override
    public LcOutputType getPortType() {
        return LcOutputType.SWITCHPAIRPORT;
    }

    public static SwitchPairPort clonePort(SwitchPairPort port) {
        return clonePort(port, new SwitchPairPort());
    }
}
