// Stands in for the protocol library's request for the configuration of the ports of a node. Data, optional: the two
// port bytes of the first port and of the end of the range (excluded); without data all ports are asked for.
package org.calnevan.jbidibc.messages.message;

import org.calnevan.jbidibc.messages.CalnevanPort;
import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.jbidibc.messages.enums.PortModelEnum;

public class LcConfigXGetAllMessage extends CalnevanMessage {

    public LcConfigXGetAllMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_LC_CONFIGX_GET_ALL, data);
    }

    /**
     * @return the port type of the first port, {@code null} without data or in the flat port model
     */
    public LcOutputType getPortTypeFrom(PortModelEnum portModel) {
        return getData().length >= 4 && portModel == PortModelEnum.type ? new CalnevanPort(getData()).getPortType()
            : null;
    }

    public int getPortRangeFrom(PortModelEnum portModel) {
        return getPortNumber(0, portModel, 0);
    }

    public int getPortRangeTo(PortModelEnum portModel) {
        return getPortNumber(2, portModel, 0xFFFF);
    }

    private int getPortNumber(int index, PortModelEnum portModel, int defaultValue) {
        byte[] data = getData();
        if (data.length < 4) {
            return defaultValue;
        }
        return portModel == PortModelEnum.type ? data[index + 1] & 0xFF
            : (data[index] & 0xFF) | ((data[index + 1] & 0xFF) << 8);
    }
}
