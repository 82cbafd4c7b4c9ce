package org.calnevan.wizard.client.common.converter;

import com.jgoodies.binding.value.BindingConverter;

/**
 * Converts an {@code Integer} to its text and back; an empty text keeps the last value, so that it writes no number
 * into the field while the user types.
 */
public class StringToIntegerConverter implements BindingConverter<Integer, String> {

    private Integer lastValue;

    /**
     * @param emptyValue
     *            the value of an empty text before any value was shown
     */
    public StringToIntegerConverter(int emptyValue) {
        this.lastValue = emptyValue;
    }

    @Override
    public String targetValue(Integer sourceValue) {
        if (sourceValue != null) {
            lastValue = sourceValue;
        }
        return sourceValue != null ? sourceValue.toString() : "";
    }

    @Override
    public Integer sourceValue(String targetValue) {
        if (targetValue == null || targetValue.isEmpty()) {
            return lastValue;
        }
        return Integer.valueOf(targetValue);
    }
}
