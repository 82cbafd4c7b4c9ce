/*
 * Converts between an aspect number and its text using a name array indexed by aspect number. Both
 * directions are always reported as supported, so the converter is asked for every value. A number
 * outside the array, or text that is not a name, is passed through as a plain number.
 */
package org.calnevan.wizard.nodes.client.view;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;

/**
 * Converts a DCC aspect number to its name and back; a number without a name stays a number.
 */
public class DccAspectConverter implements ObjectConverter {

    public static final ConverterContext CONTEXT = new ConverterContext("DccAspect");

    private final String[] dccAspectNames;

    public DccAspectConverter(String[] dccAspectNames) {
        this.dccAspectNames = dccAspectNames;
    }

    @Override
    public String toString(Object value, ConverterContext context) {
        // With names {"off", "on"}, 1 becomes "on", 7 becomes "7", -1 becomes "-1" and null
        // becomes the empty string.
        if (value instanceof Integer && (Integer) value >= 0 && (Integer) value < dccAspectNames.length) {
            return dccAspectNames[(Integer) value];
        }
        return value == null ? "" : value.toString();
    }

    @Override
    public boolean supportToString(Object value, ConverterContext context) {
        return true;
    }

    @Override
    public Object fromString(String text, ConverterContext context) {
        // The comparison is exact and case-sensitive; if two names are equal, the lower index
        // wins.
        for (int aspect = 0; aspect < dccAspectNames.length; aspect++) {
            if (dccAspectNames[aspect].equals(text)) {
                return aspect;
            }
        }
        // Blank or null text gives null. Any other text that is not a name is parsed as a number
        // after trimming, so text such as "abc" throws NumberFormatException.
        return text == null || text.isBlank() ? null : Integer.valueOf(text.trim());
    }

    @Override
    public boolean supportFromString(String text, ConverterContext context) {
        return true;
    }
}
