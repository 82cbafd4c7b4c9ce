/*
 * Builds a modal dialog whose pages sit in a CardLayout, keyed by their list index as a string.
 * Navigation sets the current index, shows that card, lets the page refresh and then recomputes
 * which buttons are enabled from the page's validity and position. Pages are registered through
 * addPage, which must run before showPage because showPage looks a page up by its index. Finish
 * raises a flag before disposing, so once the blocking dialog returns the caller can tell Finish
 * apart from Cancel or a window close.
 */
package org.calnevan.wizard.mvc.stepcontrol.view.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.mvc.common.view.wizard.JWizardComponents;
import org.calnevan.wizard.mvc.stepcontrol.model.ConfigurationWizardModel;

/**
 * The step-control configuration wizard: a modal dialog showing its pages over the configuration model, with Back,
 * Next, Finish and Cancel.
 */
public class ConfigurationWizard extends JDialog implements JWizardComponents {
    private static final long serialVersionUID = 1L;

    private final transient List<AbstractWizardPanel> pages = new ArrayList<>();

    private final CardLayout cardLayout = new CardLayout();

    private final JPanel pagesPanel = new JPanel(cardLayout);

    private final JButton backButton = new JButton(Resources.getString(ConfigurationWizard.class, "back"));

    private final JButton nextButton = new JButton(Resources.getString(ConfigurationWizard.class, "next"));

    private final JButton finishButton = new JButton(Resources.getString(ConfigurationWizard.class, "finish"));

    private final JButton cancelButton = new JButton(Resources.getString(ConfigurationWizard.class, "cancel"));

    private int currentPage;

    private boolean finished;

    public ConfigurationWizard(Window owner, String nodeLabel, ConfigurationWizardModel configurationWizardModel) {
        // APPLICATION_MODAL makes setVisible(true) block the caller until the dialog is disposed.
        super(owner, Resources.getString(ConfigurationWizard.class, "title", nodeLabel), ModalityType.APPLICATION_MODAL);
        // Closing the window disposes it like Cancel, so finished stays false.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // With this single page, Back and Next always stay disabled, and Finish follows the page's
        // validity.
        addPage(new StepMotorCharacteristicsPanel(this, configurationWizardModel));

        // Back and Next don't check the bounds themselves; updateComponents keeps them from
        // leaving the page range by disabling Back on page 0 and Next on the last page.
        backButton.addActionListener(evt -> showPage(currentPage - 1));
        nextButton.addActionListener(evt -> showPage(currentPage + 1));
        finishButton.addActionListener(evt -> {
            // Set before dispose so that isFinished reads true once the modal call returns.
            finished = true;
            dispose();
        });
        cancelButton.addActionListener(evt -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(finishButton);
        buttons.add(cancelButton);

        getContentPane().add(pagesPanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Shows the first card and sets the buttons before pack; at least one page must have been
        // added, or pages.get(0) throws.
        showPage(0);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * @return {@code true} if the wizard was closed with Finish
     */
    public boolean isFinished() {
        return finished;
    }

    private void addPage(AbstractWizardPanel page) {
        // The page is listed before initPanel runs, so a setStepValid call made during initPanel
        // finds it through updateComponents.
        pages.add(page);
        page.initPanel();
        // The card name is the page's index as a string, the first page being "0", which is the
        // name showPage asks for.
        pagesPanel.add(page.getPanel(), Integer.toString(pages.size() - 1));
    }

    private void showPage(int index) {
        currentPage = index;
        cardLayout.show(pagesPanel, Integer.toString(index));
        // update runs on every showing, not only the first.
        pages.get(index).update();
        updateComponents();
    }

    @Override
    public void updateComponents() {
        boolean stepValid = pages.get(currentPage).isStepValid();
        boolean lastPage = currentPage == pages.size() - 1;
        backButton.setEnabled(currentPage > 0);
        nextButton.setEnabled(stepValid && !lastPage);
        // Example with one valid page: lastPage is true, so Next is disabled and Finish enabled;
        // if the page is invalid, both are disabled.
        finishButton.setEnabled(stepValid && lastPage);
    }
}
