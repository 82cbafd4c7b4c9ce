/*
 * Keeps the page's Swing panel and its validity flag, and pushes every change of the flag to the
 * host at once so the host's buttons follow the page's state.
 */
package org.calnevan.wizard.mvc.stepcontrol.view.wizard;

import javax.swing.JPanel;

import org.calnevan.wizard.mvc.common.view.wizard.JWizardComponents;

/**
 * A page of the wizard. The host calls {@link #initPanel()} once after construction, which sets {@link #panel}, and
 * {@link #update()} each time the page is shown. The page tells the host by {@link #setStepValid(boolean)} whether its
 * values allow to go on.
 */
public abstract class AbstractWizardPanel {

    private final JWizardComponents wizardComponents;

    protected JPanel panel;

    private boolean stepValid;

    protected AbstractWizardPanel(JWizardComponents wizardComponents) {
        this.wizardComponents = wizardComponents;
    }

    /**
     * The default does nothing; subclasses build and assign the panel here.
     */
    protected void initPanel() {
    }

    /**
     * The default does nothing; subclasses refresh their fields from the model here.
     */
    public void update() {
    }

    public JPanel getPanel() {
        return panel;
    }

    public boolean isStepValid() {
        return stepValid;
    }

    public void setStepValid(boolean stepValid) {
        // The flag is stored before the host is told, because updateComponents reads it back
        // through isStepValid.
        this.stepValid = stepValid;
        wizardComponents.updateComponents();
    }
}
