// Stands in for the protocol library's request to set an accessory of a node. Data: accessory number, aspect.
package org.calnevan.jbidibc.messages.message;

public class AccessorySetMessage extends CalnevanMessage {

    public AccessorySetMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_ACCESSORY_SET, data);
    }

    public int getAccessoryNumber() {
        return getData()[0] & 0xFF;
    }

    public int getAspect() {
        return getData()[1] & 0xFF;
    }
}
