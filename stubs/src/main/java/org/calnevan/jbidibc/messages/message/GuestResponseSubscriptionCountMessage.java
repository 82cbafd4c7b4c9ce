// Stands in for the protocol library's answer to a guest's subscribe or unsubscribe: the count of the target nodes.
// Data after the target: the number of the request, the result (0 = done), the node count.
package org.calnevan.jbidibc.messages.message;

import org.calnevan.jbidibc.messages.enums.TargetModeEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;

public class GuestResponseSubscriptionCountMessage extends CalnevanGuestMessage {

    public GuestResponseSubscriptionCountMessage(byte[] addr, int num, byte[] data) throws ProtocolException {
        super(addr, num, MessageTypes.MSG_GUEST_RESP_SUBSCRIPTION_COUNT, data, 3);
    }

    public GuestResponseSubscriptionCountMessage(byte[] addr, int num, TargetModeEnum targetMode,
        byte[] targetUniqueId, int ackSequence, int result, int nodeCount) {
        super(addr, num, MessageTypes.MSG_GUEST_RESP_SUBSCRIPTION_COUNT, targetMode, targetUniqueId,
            (byte) ackSequence, (byte) result, (byte) nodeCount);
    }

    public int getResult() {
        return getPayloadByte(1);
    }

    public int getNodeCount() {
        return getPayloadByte(2);
    }
}
