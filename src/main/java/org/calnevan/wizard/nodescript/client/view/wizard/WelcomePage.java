/*
 * First page of the node script wizard; it shows an HTML text from the resources.
 */
package org.calnevan.wizard.nodescript.client.view.wizard;

import javax.swing.JLabel;

import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.dialog.ButtonNames;
import com.jidesoft.wizard.DefaultWizardPage;

import org.calnevan.wizard.api.locale.Resources;

/**
 * The first page of the node script wizard: what the wizard does.
 */
public class WelcomePage extends DefaultWizardPage {
    private static final long serialVersionUID = 1L;

    public WelcomePage() {
        super(Resources.getString(WelcomePage.class, "title"), Resources.getString(WelcomePage.class, "description"),
            null);
    }

    @Override
    protected void initContentPane() {
        // Wrapping the text in html lets the JLabel break it into several lines.
        addComponent(new JLabel("<html>" + Resources.getString(WelcomePage.class, "text") + "</html>"));
    }

    @Override
    public void setupWizardButtons() {
        super.setupWizardButtons();
        // NEXT becomes the default button, so pressing Enter moves on.
        fireButtonEvent(ButtonEvent.SET_DEFAULT_BUTTON, ButtonNames.NEXT);
    }
}
