// Stands in for the protocol library's answer with a stored string of a node. Data: namespace, index, length,
// characters.
package org.calnevan.jbidibc.messages.message;

import java.nio.charset.StandardCharsets;

import org.calnevan.jbidibc.messages.StringData;

public class StringResponse extends CalnevanMessage {

    public StringResponse(byte[] addr, int num, StringData stringData) {
        super(addr, num, MessageTypes.MSG_STRING, encode(stringData));
    }

    public StringResponse(byte[] addr, int num, byte namespace, byte index, String value) {
        this(addr, num, stringData(namespace, index, value));
    }

    private static StringData stringData(byte namespace, byte index, String value) {
        StringData stringData = new StringData();
        stringData.setNamespace(namespace & 0xFF);
        stringData.setIndex(index & 0xFF);
        stringData.setValue(value);
        return stringData;
    }

    private static byte[] encode(StringData stringData) {
        byte[] text = (stringData.getValue() != null ? stringData.getValue() : "").getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[3 + text.length];
        data[0] = (byte) stringData.getNamespace();
        data[1] = (byte) stringData.getIndex();
        data[2] = (byte) text.length;
        System.arraycopy(text, 0, data, 3, text.length);
        return data;
    }
}
