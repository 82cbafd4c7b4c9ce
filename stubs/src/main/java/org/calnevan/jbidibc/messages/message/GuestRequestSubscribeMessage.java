// Stands in for the protocol library's guest request to subscribe to the messages of a target node. Data after the
// target: the subscription mask, the upstream byte (messages of the nodes, one bit per MessageClassEnum) and the
// downstream byte (commands to the nodes).
package org.calnevan.jbidibc.messages.message;

import org.calnevan.jbidibc.messages.enums.TargetModeEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;

public class GuestRequestSubscribeMessage extends CalnevanGuestMessage {

    public GuestRequestSubscribeMessage(byte[] addr, int num, byte[] data) throws ProtocolException {
        super(addr, num, MessageTypes.MSG_GUEST_REQ_SUBSCRIBE, data, 2);
    }

    public GuestRequestSubscribeMessage(byte[] addr, int num, TargetModeEnum targetMode, byte[] targetUniqueId,
        int subscription) {
        super(addr, num, MessageTypes.MSG_GUEST_REQ_SUBSCRIBE, targetMode, targetUniqueId, (byte) subscription,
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
