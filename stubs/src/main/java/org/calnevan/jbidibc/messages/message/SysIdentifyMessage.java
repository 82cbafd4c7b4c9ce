// Stands in for the protocol library's request to switch the identify signal of a node. Data: 0 = off, 1 = on.
package org.calnevan.jbidibc.messages.message;

import org.calnevan.jbidibc.messages.enums.IdentifyState;

public class SysIdentifyMessage extends CalnevanMessage {

    public SysIdentifyMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_SYS_IDENTIFY, data);
    }

    public IdentifyState getIdentifyState() {
        return IdentifyState.valueOf(getData()[0]);
    }
}
