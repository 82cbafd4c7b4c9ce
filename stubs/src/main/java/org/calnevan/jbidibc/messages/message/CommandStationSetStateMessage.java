// Stands in for the protocol library's request to set (or query) the state of a command station. Data: the state code.
package org.calnevan.jbidibc.messages.message;

import org.calnevan.jbidibc.messages.enums.CommandStationState;

public class CommandStationSetStateMessage extends CalnevanMessage {

    public CommandStationSetStateMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_CS_SET_STATE, data);
    }

    public CommandStationState getState() {
        return CommandStationState.valueOf(getData()[0]);
    }
}
