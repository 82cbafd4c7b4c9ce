// Stands in for the protocol library's request for the states of the ports of a node. Data, optional: port type mask
// (bit n: the port type with the code n), first port number, end of the range (excluded), each low byte first;
// without data all ports are asked for.
package org.calnevan.jbidibc.messages.message;

import org.calnevan.jbidibc.messages.enums.PortModelEnum;

public class LcPortQueryAllMessage extends CalnevanMessage {

    public LcPortQueryAllMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_LC_PORT_QUERY_ALL, data);
    }

    private int getWord(int index, int defaultValue) {
        byte[] data = getData();
        return data.length >= index + 2 ? (data[index] & 0xFF) | ((data[index + 1] & 0xFF) << 8) : defaultValue;
    }

    public int getPortTypeMask() {
        return getWord(0, 0xFFFF);
    }

    /**
     * The range is the same in both port models.
     */
    public int getPortRangeFrom(PortModelEnum portModel) {
        return getWord(2, 0);
    }

    public int getPortRangeTo(PortModelEnum portModel) {
        return getWord(4, 0xFFFF);
    }
}
