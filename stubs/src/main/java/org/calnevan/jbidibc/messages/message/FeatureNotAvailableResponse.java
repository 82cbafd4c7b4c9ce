// Stands in for the protocol library's answer that a node does not have a feature (255: no more features).
package org.calnevan.jbidibc.messages.message;

public class FeatureNotAvailableResponse extends CalnevanMessage {

    public FeatureNotAvailableResponse(byte[] addr, int num, int featureNumber) {
        super(addr, num, MessageTypes.MSG_FEATURE_NA, (byte) featureNumber);
    }
}
