// Stands in for the protocol library's request for the next feature of a node.
package org.calnevan.jbidibc.messages.message;

public class FeatureGetNextMessage extends CalnevanMessage {

    public FeatureGetNextMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_FEATURE_GETNEXT, data);
    }
}
