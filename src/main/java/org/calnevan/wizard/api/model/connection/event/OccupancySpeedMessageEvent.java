/*
 * Pairs the AddressData of the loco with the speed it reported. Both are set once, after the
 * connection id, address and message type go to the superclass.
 */
package org.calnevan.wizard.api.model.connection.event;

import org.calnevan.jbidibc.messages.AddressData;
import org.calnevan.wizard.api.model.connection.AbstractMessageEvent;

/**
 * The speed that a loco reported to an occupancy detector.
 */
public class OccupancySpeedMessageEvent extends AbstractMessageEvent {

    private final AddressData addressData;

    /**
     * A plain int taken as reported; this class applies no unit, range or sign check.
     */
    private final int speed;

    public OccupancySpeedMessageEvent(String connectionId, byte[] address, int messageType, AddressData addressData,
        int speed) {
        super(connectionId, address, messageType);
        this.addressData = addressData;
        this.speed = speed;
    }

    public AddressData getAddressData() {
        return addressData;
    }

    public int getSpeed() {
        return speed;
    }
}
