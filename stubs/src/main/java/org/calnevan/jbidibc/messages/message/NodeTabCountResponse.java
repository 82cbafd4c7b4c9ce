// Stands in for the protocol library's answer with the number of entries of a node table.
package org.calnevan.jbidibc.messages.message;

public class NodeTabCountResponse extends CalnevanMessage {

    public NodeTabCountResponse(byte[] addr, int num, byte count) {
        super(addr, num, MessageTypes.MSG_NODETAB_COUNT, count);
    }
}
