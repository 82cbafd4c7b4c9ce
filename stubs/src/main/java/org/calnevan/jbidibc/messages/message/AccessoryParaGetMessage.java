// Stands in for the protocol library's request for a parameter of an accessory. Data: accessory number, parameter
// number.
package org.calnevan.jbidibc.messages.message;

public class AccessoryParaGetMessage extends CalnevanMessage {

    public AccessoryParaGetMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_ACCESSORY_PARA_GET, data);
    }

    public int getAccessoryNumber() {
        return getData()[0] & 0xFF;
    }

    public int getParaNumber() {
        return getData()[1] & 0xFF;
    }
}
