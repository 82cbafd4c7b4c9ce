// Stands in for the protocol library's FeatureEnum: the numbers of the node features.
package org.calnevan.jbidibc.messages.enums;

public enum FeatureEnum {
    FEATURE_ACCESSORY_COUNT(40), FEATURE_CELL_NUMBER(80);

    private final int number;

    FeatureEnum(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
