// Stands in for the protocol library's message classes of guest subscriptions: each class is one bit of the
// subscription mask.
package org.calnevan.jbidibc.messages.enums;

public enum MessageClassEnum {
    CALNEVAN_MESSAGE_CLASS_NOTHING(0x00), CALNEVAN_MESSAGE_CLASS_SYSTEM(0x01),
    CALNEVAN_MESSAGE_CLASS_FEATURE_AND_USER(0x02), CALNEVAN_MESSAGE_CLASS_COMMANDSTATION(0x04),
    CALNEVAN_MESSAGE_CLASS_ACCESSORY(0x08), CALNEVAN_MESSAGE_CLASS_BOOSTER(0x10);

    private final int typeValue;

    MessageClassEnum(int typeValue) {
        this.typeValue = typeValue;
    }

    public int getTypeValue() {
        return typeValue;
    }

    /**
     * @return {@code true} if the bit of the message class is set in the subscription mask
     */
    public static boolean isAnyActive(MessageClassEnum messageClass, int subscription) {
        return (subscription & messageClass.typeValue) != 0;
    }
}
