// Stands in for the protocol library's acknowledgement of a guest's send request. Data after the target: the number
// of the request, the result (0 = done, 131 = no such accessory, 255 = no such node or not possible), details.
package org.calnevan.jbidibc.messages.message;

import org.calnevan.jbidibc.messages.enums.TargetModeEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;

public class GuestResponseSentMessage extends CalnevanGuestMessage {

    public GuestResponseSentMessage(byte[] addr, int num, byte[] data) throws ProtocolException {
        super(addr, num, MessageTypes.MSG_GUEST_RESP_SENT, data, 2);
    }

    public GuestResponseSentMessage(byte[] addr, int num, TargetModeEnum targetMode, byte[] targetUniqueId,
        int ackSequence, int result, byte[] details) {
        super(addr, num, MessageTypes.MSG_GUEST_RESP_SENT, targetMode, targetUniqueId,
            join((byte) ackSequence, (byte) result, details != null ? details : new byte[0]));
    }

    private static byte[] join(byte ackSequence, byte result, byte[] details) {
        byte[] payload = new byte[2 + details.length];
        payload[0] = ackSequence;
        payload[1] = result;
        System.arraycopy(details, 0, payload, 2, details.length);
        return payload;
    }

    public int getAckSequence() {
        return getPayloadByte(0);
    }

    public int getResult() {
        return getPayloadByte(1);
    }
}
