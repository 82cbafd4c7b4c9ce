/*
 * Turns validation texts into messages with localized text. create splits a text at its first
 * semicolon, looks up the part before it in this class's resources, and appends any remaining part
 * in parentheses. The returned message gives that same text as its formatted text.
 */
package org.calnevan.wizard.client.common.view.validation;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.message.PropertyValidationMessage;
import com.jgoodies.validation.util.PropertyValidationSupport;

import org.calnevan.wizard.api.locale.Resources;

/**
 * Creates the validation messages with localized texts. A text is a key of this class's texts, optionally followed by
 * {@code ;} and its limits, e.g. {@code invalid_value;min=1,max=255}.
 */
public class PropertyValidationI18NSupport extends PropertyValidationSupport {

    private final Object target;

    private final String role;

    public PropertyValidationI18NSupport(Object target, String role) {
        super(target, role);
        this.target = target;
        this.role = role;
    }

    @Override
    public PropertyValidationMessage create(Severity severity, String property, String text) {
        // The limit of 2 keeps any further semicolons in the limits part; e.g.
        // invalid_value;min=1,max=255 gives the localized text followed by (min=1, max=255).
        String[] keyAndLimits = text.split(";", 2);
        String localized = Resources.getString(PropertyValidationI18NSupport.class, keyAndLimits[0]);
        if (keyAndLimits.length > 1) {
            localized += " (" + keyAndLimits[1].replace(",", ", ") + ")";
        }
        return new PropertyValidationMessage(severity, localized, target, role, property) {
            @Override
            public String formattedText() {
                return text();
            }
        };
    }
}
