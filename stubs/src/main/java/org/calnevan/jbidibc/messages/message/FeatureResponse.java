// Stands in for the protocol library's answer with one feature of a node. Data: the feature number, the value.
package org.calnevan.jbidibc.messages.message;

public class FeatureResponse extends CalnevanMessage {

    public FeatureResponse(byte[] addr, int num, int number, int value) {
        super(addr, num, MessageTypes.MSG_FEATURE, (byte) number, (byte) value);
    }
}
