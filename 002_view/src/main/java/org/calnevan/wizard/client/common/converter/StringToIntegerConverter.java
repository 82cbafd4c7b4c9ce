package org.calnevan.wizard.client.common.converter;

import com.jgoodies.binding.value.BindingConverter;

/**
 * Converts an {@code Integer} to its text and back; an empty text gives the value for empty text.
 */
public class StringToIntegerConverter implements BindingConverter<Integer, String> {

    private final int emptyValue;

    /**
     * @param emptyValue
     *            the value of an empty text
     */
    public StringToIntegerConverter(int emptyValue) {
        this.emptyValue = emptyValue;
    }

    @Override
    public String targetValue(Integer sourceValue) {
        return sourceValue != null ? sourceValue.toString() : "";
    }

    @Override
    public Integer sourceValue(String targetValue) {
        if (targetValue == null || targetValue.isEmpty()) {
            return emptyValue;
        }
        return Integer.valueOf(targetValue);
    }
}
