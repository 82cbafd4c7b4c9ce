// Stands in for the protocol library's request to store a string on a node. Data: namespace, index, length,
// characters.
package org.calnevan.jbidibc.messages.message;

import java.nio.charset.StandardCharsets;

public class StringSetMessage extends CalnevanMessage {

    public StringSetMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_STRING_SET, data);
    }

    public int getNamespace() {
        return getData()[0] & 0xFF;
    }

    public int getStringId() {
        return getData()[1] & 0xFF;
    }

    public String getString() {
        return new String(getData(), 3, getData()[2] & 0xFF, StandardCharsets.US_ASCII);
    }
}
