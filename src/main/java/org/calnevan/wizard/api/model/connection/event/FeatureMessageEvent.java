/*
 * Wraps one Feature in a final field, set once after the connection id, address and message type
 * go to the superclass. The getter returns the same reference.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * A feature that a node reports.
 */
public class FeatureMessageEvent extends AbstractMessageEvent {

    private final Feature feature;

    public FeatureMessageEvent(String connectionId, byte[] address, int messageType, Feature feature) {
        super(connectionId, address, messageType);
        this.feature = feature;
    }

    public Feature getFeature() {
        return feature;
    }
}
