// Stands in for the protocol library's DriveState: what a command station drives for one loco. Encoded as in a drive
// command: address (low, high byte), speed steps, output active, speed (bit 7: forward), the 4 function bytes.
package org.calnevan.jbidibc.messages;

import java.util.Arrays;

import org.calnevan.jbidibc.messages.enums.DirectionEnum;

public class DriveState {

    public static final int LENGTH = 9;

    private final byte[] data;

    public DriveState(byte[] data) {
        this.data = Arrays.copyOf(data, LENGTH);
    }

    public DirectionEnum getDirection() {
        return (data[4] & 0x80) != 0 ? DirectionEnum.FORWARD : DirectionEnum.BACKWARD;
    }

    /**
     * @return F1-F4 in bits 0-3 and F0 in bit 4 of the first byte, F5 on in the following bytes
     */
    public byte[] getFunctions() {
        return Arrays.copyOfRange(data, 5, LENGTH);
    }

    public byte[] toBytes() {
        return data.clone();
    }

    @Override
    public String toString() {
        return "DriveState" + Arrays.toString(data);
    }
}
