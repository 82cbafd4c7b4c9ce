// Stands in for the protocol library's ping of a node. Data: a marker that the pong returns.
package org.calnevan.jbidibc.messages.message;

public class SysPingMessage extends CalnevanMessage {

    public SysPingMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_SYS_PING, data);
    }

    public int getMarker() {
        return getData()[0] & 0xFF;
    }
}
