// Stands in for the protocol library's request to start reading the node table of a node.
package org.calnevan.jbidibc.messages.message;

public class NodeTabGetAllMessage extends CalnevanMessage {

    public NodeTabGetAllMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_NODETAB_GETALL, data);
    }
}
