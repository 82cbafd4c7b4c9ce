// Stands in for the protocol library's guest request to end a subscription to the messages of a target node. Data
// after the target: the mask of the classes to end, the upstream byte (messages of the nodes, one bit per
// MessageClassEnum) and the downstream byte (commands to the nodes).
package org.calnevan.jbidibc.messages.message;

import org.calnevan.jbidibc.messages.enums.TargetModeEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;

public class GuestRequestUnsubscribeMessage extends CalnevanGuestMessage {

    public GuestRequestUnsubscribeMessage(byte[] addr, int num, byte[] data) throws ProtocolException {
        super(addr, num, MessageTypes.MSG_GUEST_REQ_UNSUBSCRIBE, data, 2);
    }

    public GuestRequestUnsubscribeMessage(byte[] addr, int num, TargetModeEnum targetMode, byte[] targetUniqueId,
        int subscription) {
        super(addr, num, MessageTypes.MSG_GUEST_REQ_UNSUBSCRIBE, targetMode, targetUniqueId, (byte) subscription,
            (byte) (subscription >> 8));
    }

    public int getSubscriptionUpstream() {
        return getPayloadByte(0);
    }

    public int getSubscriptionDownstream() {
        return getPayloadByte(1);
    }

    public int getSubscription() {
        return getSubscriptionUpstream() | getSubscriptionDownstream() << 8;
    }
}
