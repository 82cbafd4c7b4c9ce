// Stands in for the protocol library's guest request to send a message to a target node. Data after the target: the
// wrapped message, its type followed by its data.
package org.calnevan.jbidibc.messages.message;

import org.calnevan.jbidibc.messages.enums.TargetModeEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;

public class GuestRequestSendMessage extends CalnevanGuestMessage {

    public GuestRequestSendMessage(byte[] addr, int num, byte[] data) throws ProtocolException {
        super(addr, num, MessageTypes.MSG_GUEST_REQ_SEND, data, 1);
    }

    public GuestRequestSendMessage(byte[] addr, int num, TargetModeEnum targetMode, byte[] targetUniqueId,
        byte[] wrappedContent) {
        super(addr, num, MessageTypes.MSG_GUEST_REQ_SEND, targetMode, targetUniqueId, wrappedContent);
    }

    public byte[] getWrappedContent() {
        return getPayload();
    }
}
