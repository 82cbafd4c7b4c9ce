// Stands in for the protocol library's request for a parameter of a macro. Data: macro number, parameter index.
package org.calnevan.jbidibc.messages.message;

public class LcMacroParaGetMessage extends CalnevanMessage {

    public LcMacroParaGetMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_LC_MACRO_PARA_GET, data);
    }

    public int getMacroNumber() {
        return getData()[0] & 0xFF;
    }

    public int getParameterIndex() {
        return getData()[1] & 0xFF;
    }
}
