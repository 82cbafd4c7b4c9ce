/*
 * Holds the detector number, its OccupationState and an optional timestamp, all final and set
 * once. The connection id, address and message type go to the superclass first.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.enums.OccupationState;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The state that an occupancy detector of a node reports.
 */
public class OccupancyStateMessageEvent extends AbstractMessageEvent {

    private final int detectorNumber;

    private final OccupationState occupationState;

    /**
     * Boxed so that null marks a report without a time. A primitive int could not tell that case
     * apart from a real time of zero.
     */
    private final Integer timestamp;

    public OccupancyStateMessageEvent(String connectionId, byte[] address, int messageType, int detectorNumber,
        OccupationState occupationState, Integer timestamp) {
        super(connectionId, address, messageType);
        this.detectorNumber = detectorNumber;
        this.occupationState = occupationState;
        this.timestamp = timestamp;
    }

    public int getDetectorNumber() {
        return detectorNumber;
    }

    public OccupationState getOccupationState() {
        return occupationState;
    }

    /**
     * @return the time of the change, {@code null} if the node sent none
     */
    public Integer getTimestamp() {
        return timestamp;
    }
}
