// Stands in for the protocol library's request for a stored string of a node. Data: namespace, index.
package org.calnevan.jbidibc.messages.message;

public class StringGetMessage extends CalnevanMessage {

    public StringGetMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_STRING_GET, data);
    }

    public int getNamespace() {
        return getData()[0] & 0xFF;
    }

    public int getStringId() {
        return getData()[1] & 0xFF;
    }
}
