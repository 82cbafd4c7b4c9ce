// Stands in for the protocol library's netCalnevan link control: the messages with which the two ends of a
// netCalnevan TCP link introduce themselves, pair and log on before bus messages pass. A link message has the
// address of the interface node, number 0, type MSG_LINK; its first data byte says what it is, then the 7 bytes of
// a unique id follow (and, for EMITTER, the name).
package org.calnevan.jbidibc.netbidib;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.message.CalnevanMessage;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.utils.ByteUtils;

public final class NetCalnevanLink {

    public static final int MSG_LINK = 126;

    /** Sent by each end when the link opens: its own unique id and name. */
    public static final int EMITTER = 1;

    /** Guest: pair me with you (my unique id). */
    public static final int PAIRING_REQUEST = 2;

    /** Server: the end with the unique id is paired with me. */
    public static final int STATUS_PAIRED = 3;

    /** Server: the end with the unique id is not paired with me. */
    public static final int STATUS_UNPAIRED = 4;

    /** Guest: log me on (my unique id); only a paired guest is logged on. */
    public static final int LOGON = 5;

    /** Server: the guest with the unique id is logged on, bus messages pass from now on. */
    public static final int LOGON_ACK = 6;

    /** Server: the guest with the unique id is not logged on. */
    public static final int LOGON_REJECTED = 7;

    /** Guest: log me off. */
    public static final int LOGOFF = 8;

    private static final int UNIQUE_ID_LENGTH = 7;

    private NetCalnevanLink() {
    }

    public static CalnevanMessageInterface create(int linkType, long uniqueId) {
        return create(linkType, uniqueId, new byte[0]);
    }

    public static CalnevanMessageInterface createEmitter(long uniqueId, String name) {
        return create(EMITTER, uniqueId, name != null ? name.getBytes(StandardCharsets.US_ASCII) : new byte[0]);
    }

    private static CalnevanMessageInterface create(int linkType, long uniqueId, byte[] name) {
        byte[] data = new byte[1 + UNIQUE_ID_LENGTH + name.length];
        data[0] = (byte) linkType;
        System.arraycopy(ByteUtils.getUniqueIdBytes(uniqueId), 0, data, 1, UNIQUE_ID_LENGTH);
        System.arraycopy(name, 0, data, 1 + UNIQUE_ID_LENGTH, name.length);
        return new CalnevanMessage(Node.ROOTNODE_ADDR, 0, MSG_LINK, data);
    }

    public static boolean isLinkMessage(CalnevanMessageInterface message) {
        return ByteUtils.getInt(message.getType()) == MSG_LINK && message.getData().length > UNIQUE_ID_LENGTH;
    }

    public static int getLinkType(CalnevanMessageInterface message) {
        return ByteUtils.getInt(message.getData()[0]);
    }

    public static long getUniqueId(CalnevanMessageInterface message) {
        return ByteUtils.convertUniqueIdToLong(message.getData(), 1);
    }

    public static String getName(CalnevanMessageInterface message) {
        byte[] data = message.getData();
        return new String(Arrays.copyOfRange(data, 1 + UNIQUE_ID_LENGTH, data.length), StandardCharsets.US_ASCII);
    }
}
