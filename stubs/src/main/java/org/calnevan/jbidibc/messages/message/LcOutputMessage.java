// Stands in for the protocol library's request to set a port. Data: the two port bytes (type and number, or the number
// low byte first in the flat port model), the status.
package org.calnevan.jbidibc.messages.message;

import org.calnevan.jbidibc.messages.CalnevanPort;
import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.jbidibc.messages.enums.PortModelEnum;

public class LcOutputMessage extends CalnevanMessage {

    public LcOutputMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_LC_OUTPUT, data);
    }

    /**
     * @return the port type; {@code null} in the flat port model
     */
    public LcOutputType getOutputType(PortModelEnum portModel) {
        return portModel == PortModelEnum.type ? new CalnevanPort(getData()).getPortType() : null;
    }

    public int getOutputNumber(PortModelEnum portModel) {
        byte[] data = getData();
        return portModel == PortModelEnum.type ? data[1] & 0xFF : (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
    }

    public byte getOutputStatus() {
        return getData()[2];
    }
}
