// Stands in for the protocol library's identify state of a node: whether the node shows its identify signal.
package org.calnevan.jbidibc.messages.enums;

public enum IdentifyState {
    OFF, ON;

    public byte getType() {
        return (byte) ordinal();
    }

    public static IdentifyState valueOf(byte type) {
        return type == 0 ? OFF : ON;
    }
}
