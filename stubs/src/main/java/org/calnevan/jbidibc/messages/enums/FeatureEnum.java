// Stands in for the protocol library's feature numbers, as far as the program reads them.
package org.calnevan.jbidibc.messages.enums;

public enum FeatureEnum {
    /** the number of occupancy detectors of the node */
    FEATURE_BM_SIZE(0),

    /** the number of accessories of the node */
    FEATURE_ACCESSORY_COUNT(40),
    /** the number of input ports of the node */
    FEATURE_CTRL_INPUT_COUNT(50),
    /** the number of switch ports of the node */
    FEATURE_CTRL_SWITCH_COUNT(52),
    /** the number of the radio cell of a radio base node */
    FEATURE_CELL_NUMBER(80);

    private final int number;

    FeatureEnum(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
