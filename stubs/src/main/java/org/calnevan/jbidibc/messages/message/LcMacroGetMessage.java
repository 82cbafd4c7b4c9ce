// Stands in for the protocol library's request for a step of a macro. Data: macro number, step number.
package org.calnevan.jbidibc.messages.message;

public class LcMacroGetMessage extends CalnevanMessage {

    public LcMacroGetMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_LC_MACRO_GET, data);
    }

    public int getMacroNumber() {
        return getData()[0] & 0xFF;
    }

    public int getStep() {
        return getData()[1] & 0xFF;
    }
}
