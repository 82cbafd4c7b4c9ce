// Stand-in for the commercial JIDE wizard page, on jide-oss's AbstractDialogPage: the page builds its content the
// first time it is shown (initContentPane, with addComponent into the pane of createDefaultContentPane), and sets up
// the wizard buttons through button events each time it is shown (setupWizardButtons).
package com.jidesoft.wizard;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.dialog.ButtonNames;
import com.jidesoft.swing.JideBoxLayout;

public class DefaultWizardPage extends AbstractDialogPage {
    private static final long serialVersionUID = 1L;

    private JComponent contentPane;

    private WizardDialogPane owner;

    public DefaultWizardPage(String title, String description, Icon icon) {
        super(title, description, icon);
    }

    @Override
    public void lazyInitialize() {
        setLayout(new BorderLayout());
        initContentPane();
        add(getContentPane(), BorderLayout.CENTER);
    }

    /**
     * Builds the content of the page; subclasses add their components with addComponent.
     */
    protected void initContentPane() {
    }

    /**
     * @return the pane the components of the page go into: a column
     */
    protected JComponent createDefaultContentPane() {
        JPanel panel = new JPanel();
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.PAGE_AXIS, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        return panel;
    }

    private JComponent getContentPane() {
        if (contentPane == null) {
            contentPane = createDefaultContentPane();
        }
        return contentPane;
    }

    public void addComponent(Component component) {
        addComponent(component, false);
    }

    /**
     * @param expand
     *            whether the component takes the height left over
     */
    public void addComponent(Component component, boolean expand) {
        getContentPane().add(component, expand ? JideBoxLayout.VARY : JideBoxLayout.FIX);
    }

    /**
     * Back is enabled if a page was visited before, Next if a page follows; Finish is hidden.
     */
    public void setupWizardButtons() {
        fireButtonEvent(owner != null && owner.hasPreviousPage() ? ButtonEvent.ENABLE_BUTTON : ButtonEvent.DISABLE_BUTTON,
            ButtonNames.BACK);
        fireButtonEvent(owner != null && owner.hasNextPage(this) ? ButtonEvent.ENABLE_BUTTON : ButtonEvent.DISABLE_BUTTON,
            ButtonNames.NEXT);
        fireButtonEvent(ButtonEvent.HIDE_BUTTON, ButtonNames.FINISH);
    }

    public WizardDialogPane getOwner() {
        return owner;
    }

    void setOwner(WizardDialogPane owner) {
        this.owner = owner;
    }
}
