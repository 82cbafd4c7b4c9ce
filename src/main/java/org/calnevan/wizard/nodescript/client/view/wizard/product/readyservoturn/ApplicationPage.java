/*
 * Shows one radio button per application of the category picked on an earlier wizard page, shows
 * the instruction of the clicked one, and hands its script path to the shared wizard context. Each
 * time the page sets up its buttons, it looks up the category from the visited pages and rebuilds
 * the list only when that category object has changed, which also clears the choice. A click
 * stores the application, fills the instruction pane and image, and enables NEXT. When the page
 * closes through NEXT, the stored application's file path is registered in the application context
 * for the later pages.
 */
package org.calnevan.wizard.nodescript.client.view.wizard.product.readyservoturn;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import com.jidesoft.dialog.AbstractPage;
import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.dialog.ButtonNames;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.wizard.DefaultWizardPage;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.wizard.api.context.ApplicationContext;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.nodescript.client.model.NodeScriptApplicationCategoryData;
import org.calnevan.wizard.nodescript.client.model.NodeScriptData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard page with the applications (node scripts) of the application category chosen on the
 * {@link ApplicationCategoryPage}, and the instruction of the chosen one: its text and its instruction file and image
 * from the help folder of the configuration directory. NEXT registers the script as "selectedNodescriptPath".
 */
public class ApplicationPage extends DefaultWizardPage {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationPage.class);

    /**
     * Resolved under the configuration directory from the settings service; instruction files and
     * images are looked up relative to it, so an image path pic.png becomes
     * configDir/data/wizard/help/instruction/pic.png.
     */
    private static final String INSTRUCTION_PATH = "data/wizard/help/instruction";

    /**
     * Only stored and returned by getSelectedStepIndex.
     */
    private final int selectedStepIndex;

    private final ApplicationContext scriptContext;

    private final SettingsService settingsService;

    private final JPanel applicationPanel = new JPanel();

    private final JEditorPane instruction = new JEditorPane();

    private final JLabel instructionImage = new JLabel();

    /**
     * The category whose applications are on the panel; compared by identity to decide whether the
     * list must be rebuilt.
     */
    private NodeScriptApplicationCategoryData shownCategory;

    /**
     * The clicked application, or null while none is chosen; it decides whether NEXT is enabled
     * and what is registered when NEXT closes the page.
     */
    private NodeScriptData selectedApplication;

    public ApplicationPage(int selectedStepIndex, Icon icon, ApplicationContext scriptContext,
        SettingsService settingsService) {
        super(Resources.getString(ApplicationPage.class, "title"),
            Resources.getString(ApplicationPage.class, "description"), icon);
        this.selectedStepIndex = selectedStepIndex;
        this.scriptContext = scriptContext;
        this.settingsService = settingsService;
    }

    public int getSelectedStepIndex() {
        return selectedStepIndex;
    }

    @Override
    protected void initContentPane() {
        // Stacks the radio buttons vertically, one per row.
        applicationPanel.setLayout(new javax.swing.BoxLayout(applicationPanel, javax.swing.BoxLayout.PAGE_AXIS));
        addComponent(applicationPanel);

        instruction.setEditable(false);
        // The image sits to the right of the scrolling instruction text, with a horizontal gap of
        // 8 pixels.
        JPanel instructionPanel = new JPanel(new BorderLayout(8, 0));
        JScrollPane scrollPane = new JScrollPane(instruction);
        scrollPane.setPreferredSize(new Dimension(300, 200));
        instructionPanel.add(scrollPane, BorderLayout.CENTER);
        instructionPanel.add(instructionImage, BorderLayout.EAST);
        addComponent(instructionPanel, true);

        // Registers the choice only when the page closes through the button named NEXT and an
        // application is chosen; closing through BACK or any other source leaves the context
        // unchanged.
        addPageListener(e -> {
            if (e.getID() == PageEvent.PAGE_CLOSING && e.getSource() instanceof JButton
                && ButtonNames.NEXT.equals(((JButton) e.getSource()).getName()) && selectedApplication != null) {
                LOGGER.info("Set the selected path: {}", selectedApplication.getFilePath());
                scriptContext.register("selectedNodescriptPath", selectedApplication.getFilePath());
            }
        });
    }

    @Override
    public void setupWizardButtons() {
        fireButtonEvent(ButtonEvent.ENABLE_BUTTON, ButtonNames.BACK);
        fireButtonEvent(ButtonEvent.HIDE_BUTTON, ButtonNames.FINISH);

        // Rebuilding on every setup would drop the user's choice after BACK and NEXT; comparing
        // with the shown category keeps the choice as long as the same category object comes back.
        NodeScriptApplicationCategoryData category = findSelectedCategory();
        if (category != shownCategory) {
            shownCategory = category;
            selectedApplication = null;
            showApplications(category);
        }
        // After a rebuild the choice is null, so NEXT starts disabled until a radio button is
        // clicked.
        fireButtonEvent(selectedApplication != null ? ButtonEvent.ENABLE_BUTTON : ButtonEvent.DISABLE_BUTTON,
            ButtonNames.NEXT);
        fireButtonEvent(ButtonEvent.SET_DEFAULT_BUTTON, ButtonNames.NEXT);
    }

    /**
     * @return the category of the last visited category page, or null
     */
    private NodeScriptApplicationCategoryData findSelectedCategory() {
        NodeScriptApplicationCategoryData category = null;
        // Walks all visited pages and keeps the value of the last category page in the list, so
        // with several such pages the last one wins; with none the result stays null.
        for (AbstractPage page : getOwner().getVisitedPages()) {
            if (page instanceof ApplicationCategoryPage) {
                category = ((ApplicationCategoryPage) page).getSelectedApplicationCategory();
            }
        }
        return category;
    }

    private void showApplications(NodeScriptApplicationCategoryData category) {
        // Clears the old buttons and the instruction before the new ones are added; with a null
        // category the panel stays empty.
        applicationPanel.removeAll();
        showInstruction(null);
        List<NodeScriptData> applications = category != null ? category.getNodeScriptData() : List.of();
        // A fresh group per rebuild makes the new buttons mutually exclusive; none is preselected.
        ButtonGroup group = new ButtonGroup();
        for (NodeScriptData application : applications) {
            JRadioButton button = new JRadioButton(application.getApplication());
            // Disabled applications are listed but cannot be clicked, so they can never become the
            // choice.
            button.setEnabled(application.isEnabled());
            // Each listener captures its own application, so the clicked button decides what is
            // stored.
            button.addActionListener(evt -> {
                selectedApplication = application;
                showInstruction(application);
                fireButtonEvent(ButtonEvent.ENABLE_BUTTON, ButtonNames.NEXT);
            });
            group.add(button);
            applicationPanel.add(button);
        }
        // The buttons are added to a panel that may already be shown, so it is laid out and
        // painted again to make them visible.
        applicationPanel.revalidate();
        applicationPanel.repaint();
    }

    private void showInstruction(NodeScriptData application) {
        // The content type is set before the text so the instruction markup is rendered as HTML; a
        // null instruction becomes an empty string.
        instruction.setContentType("text/html");
        instruction.setText(application != null ? StringUtils.defaultString(application.getInstruction()) : "");
        // Cleared first so that the image of a previously chosen application does not stay
        // visible.
        instructionImage.setIcon(null);
        if (application == null) {
            return;
        }
        // The help folder is resolved from the settings on each call, not cached.
        File helpDir = new File(settingsService.getMiscSettings().getCalnevanConfigDir(), INSTRUCTION_PATH);
        // When an instruction file is named, it is loaded into the pane after the inline text was
        // set; a failure to load it is only logged.
        if (StringUtils.isNotBlank(application.getInstructionPath())) {
            File file = new File(helpDir, application.getInstructionPath());
            try {
                instruction.setPage(file.toURI().toURL());
            }
            catch (IOException ex) {
                LOGGER.warn("Show the instruction file failed: {}", file, ex);
            }
        }
        if (StringUtils.isNotBlank(application.getInstructionImage())) {
            File image = new File(helpDir, application.getInstructionImage());
            // A missing image file is skipped, leaving no icon.
            if (image.isFile()) {
                instructionImage.setIcon(new ImageIcon(image.getPath()));
            }
        }
    }
}
