// Stands in for the protocol library's DriveState: the state of a loco as the command station reports it in
// MSG_CS_DRIVE_STATE after the op code (see MessageTypes).
package org.calnevan.jbidibc.messages;

import java.util.Arrays;

import org.calnevan.jbidibc.messages.enums.DirectionEnum;

public class DriveState {

    private final byte[] data;

    /**
     * @param data the data of the message: address (low, high byte), speed steps code, output active, direction
     *            (bit 7) and speed, the four function bytes
     */
    public DriveState(byte[] data) {
        this.data = data;
    }

    public int getAddress() {
        return (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
    }

    /**
     * @return the code of the speed steps (see SpeedStepsEnum)
     */
    public int getAddressFormat() {
        return data[2] & 0xFF;
    }

    public int getOutputActive() {
        return data[3] & 0xFF;
    }

    /**
     * @return the speed byte; bit 7 is the direction
     */
    public int getSpeed() {
        return data[4] & 0xFF;
    }

    public DirectionEnum getDirection() {
        return (data[4] & 0x80) != 0 ? DirectionEnum.FORWARD : DirectionEnum.BACKWARD;
    }

    public byte[] getFunctions() {
        return Arrays.copyOfRange(data, 5, 9);
    }

    @Override
    public String toString() {
        return "DriveState[address=" + getAddress() + ", speed=" + (getSpeed() & 0x7F) + ", direction="
            + getDirection() + ", functions=" + Arrays.toString(getFunctions()) + "]";
    }
}
