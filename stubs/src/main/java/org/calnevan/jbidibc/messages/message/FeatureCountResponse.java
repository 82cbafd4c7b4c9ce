// Stands in for the protocol library's answer with the count of the features of a node. Data: the count, the
// streaming byte (1 = the features follow at once).
package org.calnevan.jbidibc.messages.message;

public class FeatureCountResponse extends CalnevanMessage {

    public FeatureCountResponse(byte[] addr, int num, int count, int streaming) {
        super(addr, num, MessageTypes.MSG_FEATURE_COUNT, (byte) count, (byte) streaming);
    }
}
