/*
 * Reuses the parameter entry page with its own title, description and step index, and after the
 * inherited button setup it points the wizard's next page at the completion page.
 */
package org.calnevan.wizard.nodescript.client.view.wizard.product.readyservoturn;

import javax.swing.Icon;

import com.jidesoft.dialog.PageList;

import org.calnevan.wizard.api.context.ApplicationContext;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.nodescript.client.view.wizard.CompletionPage;
import org.calnevan.wizard.nodescript.client.view.wizard.ScriptInputParametersPage;

/**
 * Wizard page that runs the application chosen on the {@link ApplicationPage} with the servo positions of the
 * {@link AdjustServoPage} and the parameters the user enters here; NEXT runs the script and goes to the
 * {@link CompletionPage}.
 */
public class ScriptExecutionPage extends ScriptInputParametersPage {
    private static final long serialVersionUID = 1L;

    private final int selectedStepIndex;

    public ScriptExecutionPage(int selectedStepIndex, Icon icon, ApplicationContext scriptContext) {
        super(icon, scriptContext);
        this.selectedStepIndex = selectedStepIndex;
        setTitle(Resources.getString(ScriptExecutionPage.class, "title"));
        setDescription(Resources.getString(ScriptExecutionPage.class, "description"));
    }

    @Override
    public int getSelectedStepIndex() {
        return selectedStepIndex;
    }

    @Override
    public void setupWizardButtons() {
        // The parent's button setup runs first; the next page is then found by scanning the
        // owner's page list by type.
        super.setupWizardButtons();
        PageList pageList = getOwner().getPageList();
        // There is no break, so if the list holds several completion pages the last one becomes
        // the next page; if it holds none, the next page is left as it was.
        for (int index = 0; index < pageList.getPageCount(); index++) {
            if (pageList.getPage(index) instanceof CompletionPage) {
                getOwner().setNextPage(pageList.getPage(index));
            }
        }
    }
}
