/*
 * Wraps one SoftwareVersion in a final field. The constructor passes the connection id, address
 * and message type to the superclass first, and the getter returns the stored reference unchanged.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.SoftwareVersion;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The software version that a node reports.
 */
public class SysSoftwareVersionMessageEvent extends AbstractMessageEvent {

    private final SoftwareVersion softwareVersion;

    public SysSoftwareVersionMessageEvent(String connectionId, byte[] address, int messageType, SoftwareVersion softwareVersion) {
        super(connectionId, address, messageType);
        this.softwareVersion = softwareVersion;
    }

    public SoftwareVersion getSoftwareVersion() {
        return softwareVersion;
    }
}
