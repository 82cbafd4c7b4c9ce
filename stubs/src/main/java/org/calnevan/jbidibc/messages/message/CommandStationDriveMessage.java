// Stands in for the protocol library's drive command of a command station for one loco. Data: see MSG_CS_DRIVE.
package org.calnevan.jbidibc.messages.message;

import org.calnevan.jbidibc.messages.AddressData;
import org.calnevan.jbidibc.messages.DriveState;
import org.calnevan.jbidibc.messages.enums.AddressTypeEnum;
import org.calnevan.jbidibc.messages.enums.SpeedStepsEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;

public class CommandStationDriveMessage extends CalnevanMessage {

    public CommandStationDriveMessage(byte[] addr, int num, byte[] data) throws ProtocolException {
        super(addr, num, MessageTypes.MSG_CS_DRIVE, data);
        if (data.length < 9) {
            throw new ProtocolException("The drive command is too short: " + data.length);
        }
    }

    public AddressData getDecoderAddress() {
        return new AddressData((getData()[0] & 0xFF) | (getData()[1] & 0xFF) << 8, AddressTypeEnum.LOCOMOTIVE);
    }

    /**
     * @return the speed steps of the code, 128 for an unknown code
     */
    public SpeedStepsEnum getSpeedSteps() {
        for (SpeedStepsEnum speedSteps : SpeedStepsEnum.values()) {
            if (speedSteps.getCode() == (getData()[2] & 0xFF)) {
                return speedSteps;
            }
        }
        return SpeedStepsEnum.DCC128;
    }

    public int getOutputActiveBits() {
        return getData()[3] & 0xFF;
    }

    public Integer getSpeed() {
        return getData()[4] & 0x7F;
    }

    public DriveState getDriveState() {
        return new DriveState(getData());
    }
}
