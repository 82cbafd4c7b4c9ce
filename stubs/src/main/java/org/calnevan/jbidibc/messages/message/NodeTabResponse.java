// Stands in for the protocol library's answer with an entry of a node table: version, local address, unique id.
package org.calnevan.jbidibc.messages.message;

import org.calnevan.jbidibc.messages.utils.ByteUtils;

public class NodeTabResponse extends CalnevanMessage {

    public NodeTabResponse(byte[] addr, int num, int version, int localAddr, long uniqueId) {
        super(addr, num, MessageTypes.MSG_NODETAB, encode(version, localAddr, uniqueId));
    }

    private static byte[] encode(int version, int localAddr, long uniqueId) {
        byte[] data = new byte[9];
        data[0] = (byte) version;
        data[1] = (byte) localAddr;
        System.arraycopy(ByteUtils.getUniqueIdBytes(uniqueId), 0, data, 2, 7);
        return data;
    }
}
