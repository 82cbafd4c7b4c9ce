// Stands in for the protocol library's step of a macro: macro and step number, the delay and the port action.
package org.calnevan.jbidibc.messages;

public class LcMacro {

    private final byte[] values;

    public LcMacro(int macroNumber, int stepNumber, int delay, int portType, int portNumber, int portStatus) {
        this.values = new byte[] { (byte) macroNumber, (byte) stepNumber, (byte) delay, (byte) portType,
            (byte) portNumber, (byte) portStatus };
    }

    /**
     * @return macro number, step number, delay, port type, port number and port status
     */
    public byte[] getValues() {
        return values;
    }
}
