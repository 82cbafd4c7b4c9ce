// Stands in for the protocol library's simulation event: the simulated node of the address reports the error.
package org.calnevan.jbidibc.simulation.events;

import java.util.Arrays;

import org.calnevan.jbidibc.messages.enums.SysErrorEnum;

public class SysErrorEvent {

    private final String nodeAddr;

    private final SysErrorEnum sysError;

    private final byte[] reason;

    public SysErrorEvent(String nodeAddr, SysErrorEnum sysError, byte... reason) {
        this.nodeAddr = nodeAddr;
        this.sysError = sysError;
        this.reason = reason;
    }

    public String getNodeAddr() {
        return nodeAddr;
    }

    public SysErrorEnum getSysError() {
        return sysError;
    }

    public byte[] getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "SysErrorEvent[nodeAddr=" + nodeAddr + ", sysError=" + sysError + ", reason=" + Arrays.toString(reason)
            + "]";
    }
}
