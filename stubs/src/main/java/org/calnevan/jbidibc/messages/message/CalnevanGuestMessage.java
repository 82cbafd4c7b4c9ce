// Stands in for the protocol library's base of the guest messages, with which a node on the bus (the guest) talks to
// other nodes through the host. Data: the target mode, the 5 bytes of the target's unique id (zero if the target
// mode names a kind of node), then the data of the message.
package org.calnevan.jbidibc.messages.message;

import java.util.Arrays;

import org.calnevan.jbidibc.messages.enums.TargetModeEnum;
import org.calnevan.jbidibc.messages.exception.ProtocolException;

public abstract class CalnevanGuestMessage extends CalnevanMessage {

    private static final int TARGET_LENGTH = 6;

    private final TargetModeEnum targetMode;

    /**
     * Decodes a received message.
     *
     * @param minimumLength
     *            the count of the data bytes after the target that the message needs
     */
    protected CalnevanGuestMessage(byte[] addr, int num, int type, byte[] data, int minimumLength)
        throws ProtocolException {
        super(addr, num, type, data);
        if (data.length < TARGET_LENGTH + minimumLength) {
            throw new ProtocolException("The guest message of type " + type + " is too short: " + data.length);
        }
        this.targetMode = TargetModeEnum.valueOf(data[0]);
    }

    protected CalnevanGuestMessage(byte[] addr, int num, int type, TargetModeEnum targetMode, byte[] targetUniqueId,
        byte... payload) {
        super(addr, num, type, join(targetMode, targetUniqueId, payload));
        this.targetMode = targetMode;
    }

    private static byte[] join(TargetModeEnum targetMode, byte[] targetUniqueId, byte[] payload) {
        byte[] data = new byte[TARGET_LENGTH + payload.length];
        data[0] = targetMode.getType();
        System.arraycopy(targetUniqueId, 0, data, 1, Math.min(targetUniqueId.length, TARGET_LENGTH - 1));
        System.arraycopy(payload, 0, data, TARGET_LENGTH, payload.length);
        return data;
    }

    public TargetModeEnum getTargetMode() {
        return targetMode;
    }

    public byte[] getTargetUniqueId() throws ProtocolException {
        return Arrays.copyOfRange(getData(), 1, TARGET_LENGTH);
    }

    /**
     * @return the data after the target
     */
    protected byte[] getPayload() {
        return Arrays.copyOfRange(getData(), TARGET_LENGTH, getData().length);
    }

    protected int getPayloadByte(int index) {
        return getData()[TARGET_LENGTH + index] & 0xFF;
    }
}
