// Stands in for the protocol library's request to start reading the features of a node. Data: optional,
// 1 = send all features at once (streaming).
package org.calnevan.jbidibc.messages.message;

public class FeatureGetAllMessage extends CalnevanMessage {

    public FeatureGetAllMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_FEATURE_GETALL, data);
    }

    /**
     * @return the streaming byte or {@code null} if the request has none
     */
    public Integer getStartStreaming() {
        return getData().length > 0 ? Integer.valueOf(getData()[0] & 0xFF) : null;
    }
}
