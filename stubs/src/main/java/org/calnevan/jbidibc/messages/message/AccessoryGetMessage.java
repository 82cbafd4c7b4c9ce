// Stands in for the protocol library's request for the state of an accessory. Data: accessory number.
package org.calnevan.jbidibc.messages.message;

public class AccessoryGetMessage extends CalnevanMessage {

    public AccessoryGetMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_ACCESSORY_GET, data);
    }

    public int getAccessoryNumber() {
        return getData()[0] & 0xFF;
    }
}
