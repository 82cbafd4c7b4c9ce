/*
 * Extends a validation result model with a flag that is true when the current result has no errors
 * and no warnings, so a wizard page can bind to it.
 */
package org.calnevan.wizard.mvc.stepcontrol.view.wizard;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.util.DefaultValidationResultModel;

/**
 * A validation result model with the property {@code validStateNoWarnOrErrors}: true if the result has neither errors
 * nor warnings. The property is fired on every new result.
 */
public class WizardValidationResultModel extends DefaultValidationResultModel {

    public static final String PROPERTY_VALID_STATE_NO_WARN_OR_ERRORS = "validStateNoWarnOrErrors";

    public boolean isValidStateNoWarnOrErrors() {
        return !getResult().hasErrors() && !getResult().hasWarnings();
    }

    @Override
    public void setResult(ValidationResult newResult) {
        super.setResult(newResult);
        // The old value is passed as null, so the event always fires, even when the flag is
        // unchanged; a change event with equal non-null old and new values would not be sent.
        firePropertyChange(PROPERTY_VALID_STATE_NO_WARN_OR_ERRORS, null, isValidStateNoWarnOrErrors());
    }
}
