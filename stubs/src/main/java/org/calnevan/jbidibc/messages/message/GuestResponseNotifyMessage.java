// Stands in for the protocol library's guest notify: a message of the target node (an answer or an event) passed on
// to the guest. Data after the target: the number of the wrapped message, then its type and data.
package org.calnevan.jbidibc.messages.message;

import java.util.Arrays;

import org.calnevan.jbidibc.messages.enums.TargetModeEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;

public class GuestResponseNotifyMessage extends CalnevanGuestMessage {

    public GuestResponseNotifyMessage(byte[] addr, int num, byte[] data) throws ProtocolException {
        super(addr, num, MessageTypes.MSG_GUEST_RESP_NOTIFY, data, 2);
    }

    public GuestResponseNotifyMessage(byte[] addr, int num, TargetModeEnum targetMode, byte[] targetUniqueId,
        int wrappedNum, byte[] wrappedContent) {
        super(addr, num, MessageTypes.MSG_GUEST_RESP_NOTIFY, targetMode, targetUniqueId, join(wrappedNum, wrappedContent));
    }

    private static byte[] join(int wrappedNum, byte[] wrappedContent) {
        byte[] payload = new byte[1 + wrappedContent.length];
        payload[0] = (byte) wrappedNum;
        System.arraycopy(wrappedContent, 0, payload, 1, wrappedContent.length);
        return payload;
    }

    /**
     * @return the type of the wrapped message
     */
    public int getWrappedType() {
        return getPayloadByte(1);
    }

    /**
     * @return the data of the wrapped message
     */
    public byte[] getWrappedData() {
        byte[] payload = getPayload();
        return Arrays.copyOfRange(payload, 2, payload.length);
    }
}
