// Stands in for the protocol library's node classes: the bit of the first unique id byte (the class byte) that tells
// the node has the function.
package org.calnevan.jbidibc.messages.enums;

public enum ClassIdEnum {
    BIT_SWITCHING(0), BIT_BOOSTER(1), BIT_ACCESSORY(2), BIT_DCC_GEN_DRIVE_AND_SWITCH(4);

    private final int bit;

    ClassIdEnum(int bit) {
        this.bit = bit;
    }

    public int getBit() {
        return bit;
    }
}
