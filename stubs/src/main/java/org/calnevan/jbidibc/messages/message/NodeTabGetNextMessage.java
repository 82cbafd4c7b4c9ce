// Stands in for the protocol library's request for the next entry of the node table of a node.
package org.calnevan.jbidibc.messages.message;

public class NodeTabGetNextMessage extends CalnevanMessage {

    public NodeTabGetNextMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_NODETAB_GETNEXT, data);
    }
}
