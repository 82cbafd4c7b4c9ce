// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.InvalidCheckSumException): the XOR
// byte of an X-bus message does not match its content.
package org.calnevan.jbidibc.z21lan;

public class InvalidCheckSumException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidCheckSumException(String message) {
        super(message);
    }
}
