// Stands in for the protocol library's request to set a feature of a node. Data: the feature number, the value.
package org.calnevan.jbidibc.messages.message;

public class FeatureSetMessage extends CalnevanMessage {

    public FeatureSetMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_FEATURE_SET, data);
    }

    public int getNumber() {
        return getData()[0] & 0xFF;
    }

    public int getValue() {
        return getData()[1] & 0xFF;
    }
}
