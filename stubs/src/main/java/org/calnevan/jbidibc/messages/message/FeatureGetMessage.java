// Stands in for the protocol library's request for one feature of a node. Data: the feature number.
package org.calnevan.jbidibc.messages.message;

public class FeatureGetMessage extends CalnevanMessage {

    public FeatureGetMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_FEATURE_GET, data);
    }

    public int getNumber() {
        return getData()[0] & 0xFF;
    }
}
