/*
 * Info page shown before the servo adjustment page; it only shows a resource text and keeps the
 * step index it was built with.
 */
package org.calnevan.wizard.nodescript.client.view.wizard.product.readyservoturn;

import javax.swing.Icon;
import javax.swing.JLabel;

import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.dialog.ButtonNames;
import com.jidesoft.wizard.DefaultWizardPage;

import org.calnevan.wizard.api.locale.Resources;

/**
 * Wizard page that tells how the servo is adjusted on the next page.
 */
public class AdjustServoInfoPage extends DefaultWizardPage {
    private static final long serialVersionUID = 1L;

    /**
     * The page never reads this index itself; it only hands it back through getSelectedStepIndex.
     */
    private final int selectedStepIndex;

    public AdjustServoInfoPage(int selectedStepIndex, Icon icon) {
        super(Resources.getString(AdjustServoInfoPage.class, "title"),
            Resources.getString(AdjustServoInfoPage.class, "description"), icon);
        this.selectedStepIndex = selectedStepIndex;
    }

    public int getSelectedStepIndex() {
        return selectedStepIndex;
    }

    @Override
    protected void initContentPane() {
        // Wrapping the text in html lets the JLabel break it into several lines.
        addComponent(new JLabel("<html>" + Resources.getString(AdjustServoInfoPage.class, "text") + "</html>"));
    }

    @Override
    public void setupWizardButtons() {
        super.setupWizardButtons();
        // NEXT becomes the default button, so pressing Enter moves on.
        fireButtonEvent(ButtonEvent.SET_DEFAULT_BUTTON, ButtonNames.NEXT);
    }
}
