// Stand-in for the commercial JIDE wizard dialog, on jide-oss's StandardDialog: a modal dialog whose pane is a
// WizardDialogPane; the dialog's banner, content and button factories and its settings go to that pane.
package com.jidesoft.wizard;

import java.awt.Frame;
import java.awt.Image;

import javax.swing.Action;
import javax.swing.JComponent;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.PageList;
import com.jidesoft.dialog.StandardDialogPane;

public class WizardDialog extends com.jidesoft.dialog.StandardDialog {
    private static final long serialVersionUID = 1L;

    protected WizardDialogPane _wizardDialogPane;

    public WizardDialog(Frame owner, String title) {
        super(owner, title, true);
    }

    @Override
    protected StandardDialogPane createStandardDialogPane() {
        _wizardDialogPane = new WizardDialogPane();
        return _wizardDialogPane;
    }

    @Override
    public JComponent createBannerPanel() {
        return _wizardDialogPane.createBannerPanel();
    }

    @Override
    public JComponent createContentPanel() {
        return _wizardDialogPane.createContentPanel();
    }

    @Override
    public ButtonPanel createButtonPanel() {
        return _wizardDialogPane.createButtonPanel();
    }

    public void setPageList(PageList pageList) {
        _wizardDialogPane.setPageList(pageList);
    }

    public void setStepsPaneNavigable(boolean navigable) {
        _wizardDialogPane.setStepsPaneNavigable(navigable);
    }

    public void setFinishAction(Action finishAction) {
        _wizardDialogPane.setFinishAction(finishAction);
    }

    public void setCancelAction(Action cancelAction) {
        _wizardDialogPane.setCancelAction(cancelAction);
        _wizardDialogPane.setDefaultCancelAction(cancelAction);
    }

    public void setDefaultGraphic(Image graphic) {
        _wizardDialogPane.setDefaultGraphic(graphic);
    }

    /**
     * @return false if the current page refused to close
     */
    public boolean closeCurrentPage(Object source) {
        return _wizardDialogPane.closeCurrentPage(source);
    }
}
