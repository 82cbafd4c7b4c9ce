package org.calnevan.wizard.api.utils;

import java.util.List;

import org.calnevan.wizard.api.model.Accessory;

/**
 * Helpers for lists of accessories.
 */
public final class AccessoryListUtils {

    private AccessoryListUtils() {
    }

    /**
     * @return the accessory with the number or {@code null}
     */
    public static Accessory findAccessoryByAccessoryNumber(List<Accessory> accessories, int accessoryNumber) {
        return accessories.stream().filter(accessory -> accessory.getId() == accessoryNumber).findFirst().orElse(null);
    }
}
