// Stands in for the protocol library's ClassIdEnum: the class bits of a node, in the first byte of its unique id.
package org.calnevan.jbidibc.messages.enums;

public enum ClassIdEnum {
    BIT_BOOSTER(1), BIT_ACCESSORY(2), BIT_DCC_GEN_DRIVE_AND_SWITCH(4);

    private final int bit;

    ClassIdEnum(int bit) {
        this.bit = bit;
    }

    /**
     * @return the number of the bit in the class byte
     */
    public int getBit() {
        return bit;
    }
}
