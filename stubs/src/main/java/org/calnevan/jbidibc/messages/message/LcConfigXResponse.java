// Stands in for the protocol library's answer with the configuration of a port, coded as LcConfigX codes it.
package org.calnevan.jbidibc.messages.message;

public class LcConfigXResponse extends CalnevanMessage {

    public LcConfigXResponse(byte[] addr, int num, byte[] codedPortConfig) {
        super(addr, num, MessageTypes.MSG_LC_CONFIGX, codedPortConfig);
    }
}
