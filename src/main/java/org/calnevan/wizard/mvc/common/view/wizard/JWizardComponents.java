package org.calnevan.wizard.mvc.common.view.wizard;

/**
 * The host of the wizard pages with the buttons Back, Next, Finish and Cancel.
 */
public interface JWizardComponents {

    /**
     * Enables the buttons for the current page and whether its step is valid.
     */
    void updateComponents();
}
