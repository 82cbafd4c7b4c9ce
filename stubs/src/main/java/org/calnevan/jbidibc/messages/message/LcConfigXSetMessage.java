// Stands in for the protocol library's request to configure a port. Data: the configuration coded as LcConfigX codes
// it.
package org.calnevan.jbidibc.messages.message;

import org.calnevan.jbidibc.messages.LcConfigX;

public class LcConfigXSetMessage extends CalnevanMessage {

    public LcConfigXSetMessage(byte[] addr, int num, byte[] data) {
        super(addr, num, MessageTypes.MSG_LC_CONFIGX_SET, data);
    }

    public LcConfigX getLcConfigX() {
        return LcConfigX.decode(getData());
    }
}
