// Stands in for the protocol library's answer to a guest's subscribe or unsubscribe for one target node. Data after
// the target (the node): the number of the request, the result (0 = done), the subscription mask (2 bytes).
package org.calnevan.jbidibc.messages.message;

import org.calnevan.jbidibc.messages.enums.TargetModeEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;

public class GuestResponseSubscriptionMessage extends CalnevanGuestMessage {

    public GuestResponseSubscriptionMessage(byte[] addr, int num, byte[] data) throws ProtocolException {
        super(addr, num, MessageTypes.MSG_GUEST_RESP_SUBSCRIPTION, data, 4);
    }

    public GuestResponseSubscriptionMessage(byte[] addr, int num, TargetModeEnum targetMode, byte[] targetUniqueId,
        int ackSequence, int result, int subscription) {
        super(addr, num, MessageTypes.MSG_GUEST_RESP_SUBSCRIPTION, targetMode, targetUniqueId, (byte) ackSequence,
            (byte) result, (byte) subscription, (byte) (subscription >> 8));
    }

    public int getResult() {
        return getPayloadByte(1);
    }

    public int getSubscription() {
        return getPayloadByte(2) | getPayloadByte(3) << 8;
    }
}
