package org.calnevan.wizard.client.common.converter;

import java.text.Format;
import java.text.ParseException;

import com.jgoodies.binding.value.BindingConverter;

/**
 * Converts a value to its text with the given format and back. An empty text is {@code null}; a whole number that
 * fits an {@code int} is given back as {@code Integer}, because the bound properties are {@code Integer}.
 */
public class StringConverter implements BindingConverter<Object, String> {

    private final Format format;

    public StringConverter(Format format) {
        this.format = format;
    }

    @Override
    public String targetValue(Object sourceValue) {
        return sourceValue != null ? format.format(sourceValue) : "";
    }

    @Override
    public Object sourceValue(String targetValue) {
        if (targetValue == null || targetValue.isEmpty()) {
            return null;
        }
        try {
            Object value = format.parseObject(targetValue);
            if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
                return ((Long) value).intValue();
            }
            return value;
        }
        catch (ParseException ex) {
            throw new IllegalArgumentException("Cannot parse the value: " + targetValue, ex);
        }
    }
}
