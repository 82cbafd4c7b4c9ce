/*
 * Builds and shows a wizard dialog that lets the user pick and run node scripts for a selected
 * node. showWizard first loads the general script catalogues from a user file under the configured
 * config directory and from the classpath, and stops with an error dialog if neither yields
 * anything. It then loads product-specific application categories matched on the node's vendor and
 * product id. One ApplicationContext, prepared by the processor and holding the processor and the
 * selected node, is shared by the pages that take a context. The page list starts with a welcome
 * page and ends with the generic selection, parameter and completion pages; five product pages are
 * inserted between them only when matching categories exist.
 */
package org.calnevan.wizard.nodescript.client.view.wizard;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.ButtonNames;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.PageList;
import com.jidesoft.dialog.StandardDialogPane;
import com.jidesoft.wizard.GraphicLeftPane;
import com.jidesoft.wizard.WizardDialog;
import com.jidesoft.wizard.WizardDialogPane;
import com.jidesoft.wizard.WizardStyle;
import com.vlsolutions.swing.docking.DockingDesktop;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.MapUtils;
import org.calnevan.jbidibc.messages.utils.ProductUtils;
import org.calnevan.schema.nodescript.applicationsources.ApplicationCategoryType;
import org.calnevan.schema.nodescript.applicationsources.NodeScriptApplicationSources;
import org.calnevan.schema.nodescriptsources.NodeScriptSources;
import org.calnevan.wizard.api.context.ApplicationContext;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.service.node.SwitchingNodeService;
import org.calnevan.wizard.common.utils.ImageUtils;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.nodescript.client.controller.NodeScriptProcessor;
import org.calnevan.wizard.nodescript.client.model.NodeScriptSource;
import org.calnevan.wizard.nodescript.client.model.ScriptSource;
import org.calnevan.wizard.nodescript.client.view.wizard.product.readyservoturn.AdjustServoInfoPage;
import org.calnevan.wizard.nodescript.client.view.wizard.product.readyservoturn.AdjustServoPage;
import org.calnevan.wizard.nodescript.client.view.wizard.product.readyservoturn.ApplicationCategoryPage;
import org.calnevan.wizard.nodescript.client.view.wizard.product.readyservoturn.ApplicationPage;
import org.calnevan.wizard.nodescript.client.view.wizard.product.readyservoturn.ScriptExecutionPage;
import org.calnevan.wizard.nodescript.schema.NodeScriptApplicationSourcesFactory;
import org.calnevan.wizard.nodescript.script.NodeScriptSourcesFactory;
import org.oxbow.swingbits.dialog.task.TaskDialogs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the three injected services; each showWizard call builds a fresh dialog, page list
 * and script context, so nothing carries over between wizard runs.
 */
public class NodeScriptWizard {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeScriptWizard.class);

    /**
     * Prepares the shared script context and is also registered into it, so pages can reach it
     * through the context.
     */
    private final NodeScriptProcessor nodeScriptProcessor;

    /**
     * Supplies the config directory used to resolve both user source files, and is handed on to
     * several pages.
     */
    private final SettingsService settingsService;

    /**
     * Used only by the servo adjustment page.
     */
    private final SwitchingNodeService switchingNodeService;

    /**
     * Relative path used twice: under the config directory for the user file and behind the
     * classpath prefix for the bundled file.
     */
    private static final String APPLICATION_SOURCE_PATH = "data/nodescript/application/";

    public NodeScriptWizard(final NodeScriptProcessor nodeScriptProcessor,
        final SettingsService settingsService,
        final SwitchingNodeService switchingNodeService) {
        this.nodeScriptProcessor = nodeScriptProcessor;
        this.settingsService = settingsService;
        this.switchingNodeService = switchingNodeService;
    }

    // load the node scripts
    private Map<NodeScriptSource, NodeScriptSources> loadNodeScriptSources() {

        // The user file is resolved against the config directory, e.g. a config dir of /opt/cfg
        // gives /opt/cfg/data/nodescript/nodeScriptSources.xml; the bundled copy uses the same
        // relative path behind a classpath: prefix.
        String labelPath = settingsService.getMiscSettings().getCalnevanConfigDir();
        String searchPathUser = "data/nodescript/nodeScriptSources.xml";
        File fileUser = new File(labelPath, searchPathUser);
        searchPathUser = fileUser.getPath();
        String searchPathInternal = "classpath:data/nodescript/nodeScriptSources.xml";

        LOGGER.info("Prepared nodeScriptSources search path user: {}, internal: {}", searchPathUser, searchPathInternal);

        // Keyed by source kind and path, so the map ends up with zero, one or two entries; an
        // empty map makes showWizard abort.
        Map<NodeScriptSource, NodeScriptSources> mapNodeScriptSources = new HashMap<>();
        // A missing user file only logs a warning and falls through to the bundled file, so the
        // two sources load independently of each other.
        try {
            NodeScriptSources userScripts = NodeScriptSourcesFactory.loadNodeScriptSources(searchPathUser);
            if (userScripts != null) {
                LOGGER.info("Adding scripts from user defined to node script sources.");

                mapNodeScriptSources.put(new NodeScriptSource(ScriptSource.user, searchPathUser), userScripts);
            }
            else {
                LOGGER.info("No scripts from user defined were found and added to node script sources.");
            }
        }
        catch (FileNotFoundException ex) {
            LOGGER.warn("Load nodeScript sources failed.", ex);
        }

        // Loaded after the user file; a null result here is skipped without any log line.
        try {
            NodeScriptSources installationScripts =
                NodeScriptSourcesFactory.loadNodeScriptSources(searchPathInternal);
            if (installationScripts != null) {
                LOGGER.info("Adding scripts from installation to node script sources.");
                mapNodeScriptSources.put(new NodeScriptSource(ScriptSource.installation, searchPathInternal),
                    installationScripts);
            }
        }
        catch (FileNotFoundException ex) {
            LOGGER.warn("Load nodeScript sources failed.", ex);
        }

        return mapNodeScriptSources;
    }

    // load the application specific node scripts
    private Map<NodeScriptSource, List<ApplicationCategoryType>> loadApplicationNodeScriptSources(
        int vendorId, int productId) {

        // Same two-location lookup as for the general scripts, but only categories that list this
        // node's product are kept.
        String labelPath = settingsService.getMiscSettings().getCalnevanConfigDir();
        String searchPathUser = APPLICATION_SOURCE_PATH + "nodeScriptApplicationSources.xml";
        File fileUser = new File(labelPath, searchPathUser);
        searchPathUser = fileUser.getPath();
        String searchPathInternal =
            "classpath:" + APPLICATION_SOURCE_PATH + "nodeScriptApplicationSources.xml";

        // Key compared against each category's vid-pid entries, e.g. vendor 13 and product 120
        // give "13-120"; the comparison is exact string equality, so a differently written entry
        // such as "013-120" does not match.
        String matchingVidPid = String.format("%1$d-%2$d", vendorId, productId);

        LOGGER.info("Prepared nodeScriptSources search path user: {}, internal: {}, matchingVidPid: {}",
            searchPathUser, searchPathInternal, matchingVidPid);

        Map<NodeScriptSource, List<ApplicationCategoryType>> mapNodeScriptSources = new HashMap<>();
        try {
            NodeScriptApplicationSources userScripts =
                NodeScriptApplicationSourcesFactory.loadNodeScriptSources(searchPathUser);
            if (userScripts != null) {
                LOGGER.info("Adding scripts from user defined location to node script application sources.");

                // A category is kept if any one of its supported vid-pid strings equals the key;
                // categories for other products are dropped.
                List<ApplicationCategoryType> sacs = userScripts.getApplicationCategory()
                    .stream()
                    .filter(sac -> sac.getSupportedProduct().getVidPid().stream().anyMatch(vp -> vp.equals(matchingVidPid)))
                    .collect(Collectors.toList());
                // Only a non-empty list is stored, so an empty result map means no product pages
                // are added at all.
                if (!IterableUtils.isEmpty(sacs)) {
                    mapNodeScriptSources.put(new NodeScriptSource(ScriptSource.user, searchPathUser), sacs);
                }
            }
            else {
                LOGGER.info("No scripts from user defined were found and added to node script application sources.");
            }
        }
        catch (FileNotFoundException ex) {
            LOGGER.warn("Load nodeScriptApplication sources failed.", ex);
        }

        // Bundled categories are filtered the same way and stored under their own key, so matches
        // from the user file and the bundled file both reach the category page.
        try {
            NodeScriptApplicationSources installationScripts =
                NodeScriptApplicationSourcesFactory.loadNodeScriptSources(searchPathInternal);
            if (installationScripts != null) {
                LOGGER.info("Adding scripts from installation to node script application sources.");

                List<ApplicationCategoryType> sacs = installationScripts.getApplicationCategory()
                    .stream()
                    .filter(sac -> sac.getSupportedProduct().getVidPid().stream().anyMatch(vp -> vp.equals(matchingVidPid)))
                    .collect(Collectors.toList());
                if (!IterableUtils.isEmpty(sacs)) {
                    mapNodeScriptSources.put(new NodeScriptSource(ScriptSource.installation, searchPathInternal), sacs);
                }
            }
        }
        catch (FileNotFoundException ex) {
            LOGGER.warn("Load nodeScriptApplication sources failed.", ex);
        }

        return mapNodeScriptSources;
    }

    /**
     * Builds the dialog in a fixed order: load and check the general scripts, prepare the shared
     * context, create the customised dialog, assemble the page list, attach Finish and Cancel
     * actions, then show it. selectedNode has to be non-null, since its unique id drives the
     * product lookup and it is refreshed after Finish or Cancel.
     */
    public void showWizard(final DockingDesktop desktop, final NodeInterface selectedNode) {

        LOGGER.info("Show the NodeScriptWizard.");

        final int style = 0;

        final Icon logoIcon = ImageUtils.createImageIcon(NodeScriptWizard.class, "/icons/wizard/nodescripting.png");

        WizardStyle.setStyle(style);

        final Map<NodeScriptSource, NodeScriptSources> mapNodeScriptSources = loadNodeScriptSources();

        // Checked before any context or dialog is built, so a failed load leaves nothing to
        // dispose; the error dialog is parented to the frame that holds the desktop.
        if (MapUtils.isEmpty(mapNodeScriptSources)) {
            LOGGER.error("Load nodeScriptSources was not successful. Abort operation.");

            TaskDialogs.build(JOptionPane.getFrameForComponent(desktop),
                Resources.getString(NodeScriptWizard.class, "load-nodescriptresources-failed.instruction"),
                Resources.getString(NodeScriptWizard.class, "load-nodescriptresources-failed.text"))
                .error();
            return;
        }

        final Frame frame = JOptionPane.getFrameForComponent(desktop);

        // These two keys are how later pages find the processor and the node; the same context
        // instance is passed to each page that takes one.
        final ApplicationContext scriptContext = nodeScriptProcessor.prepareScriptContext();
        scriptContext.register("nodeScriptProcessor", nodeScriptProcessor);
        scriptContext.register("selectedWizardNode", selectedNode);

        // Anonymous subclass that relabels Next and Back from the resource bundle and installs the
        // custom pane defined below.
        WizardDialog wizard = new WizardDialog(frame, Resources.getString(NodeScriptWizard.class, "title")) {

            private static final long serialVersionUID = 1L;

            @Override
            public ButtonPanel createButtonPanel() {
                ButtonPanel bp = super.createButtonPanel();
                ((JButton) bp.getButtonByName(ButtonNames.NEXT))
                    .setText(Resources.getString(NodeScriptWizard.class, "next"));
                ((JButton) bp.getButtonByName(ButtonNames.BACK))
                    .setText(Resources.getString(NodeScriptWizard.class, "back"));

                return bp;
            }

            @Override
            protected StandardDialogPane createStandardDialogPane() {
                // The inherited pane field is assigned as well as returned, keeping it in step
                // with the pane actually used.
                _wizardDialogPane = new NodeScriptWizardDialogPane(this);
                _wizardDialogPane.setLocale(getLocale());
                return _wizardDialogPane;
            }

            // Pane that hands the first banner, content and button panel creation to the enclosing
            // dialog, so the relabelled button panel is the one built, and that refuses backward
            // moves off a dirty page.
            class NodeScriptWizardDialogPane extends WizardDialogPane {
                private static final long serialVersionUID = 1L;

                /**
                 * One flag per panel kind; each turns true after its first delegated call, and
                 * every later call uses the inherited implementation.
                 */
                private boolean bannerPanelCreated = false;

                private boolean buttonPanelCreated = false;

                private boolean contentPanelCreated = false;

                private final WizardDialog wizardDialog;

                public NodeScriptWizardDialogPane(WizardDialog wizardDialog) {
                    super();
                    this.wizardDialog = wizardDialog;
                }

                @Override
                public JComponent createBannerPanel() {
                    // Delegates only on the first call and only while GraphicLeftPane.a is 0; in
                    // every other case the inherited banner panel is built.
                    if (!bannerPanelCreated && GraphicLeftPane.a == 0) {
                        bannerPanelCreated = true;
                        return wizardDialog.createBannerPanel();
                    }
                    else {
                        return super.createBannerPanel();
                    }
                }

                @Override
                public JComponent createContentPanel() {
                    if (!contentPanelCreated && GraphicLeftPane.a == 0) {
                        contentPanelCreated = true;
                        return wizardDialog.createContentPanel();
                    }
                    else {
                        return super.createContentPanel();
                    }
                }

                @Override
                public ButtonPanel createButtonPanel() {
                    // The first delegated call reaches the dialog's createButtonPanel override
                    // above, which is where the Next and Back texts are set.
                    if (!buttonPanelCreated && GraphicLeftPane.a == 0) {
                        buttonPanelCreated = true;
                        return wizardDialog.createButtonPanel();
                    }
                    else {
                        return super.createButtonPanel();
                    }

                }

                @Override
                protected boolean setCurrentPage(AbstractDialogPage dialogPage, boolean forward, Object source) {
                    LOGGER.info("Set the current page: {}, boolean: {}", dialogPage, forward);

                    // Read before switching, so the dirty check applies to the page being left
                    // rather than the target page.
                    AbstractDialogPage currentPage = super.getCurrentPage();

                    // Only backward moves are checked; moving forward from a dirty page goes
                    // through unchanged, as does any page that is not a ValidatingPage.
                    if (!forward && currentPage instanceof ValidatingPage) {

                        boolean isDirty = ((ValidatingPage) currentPage).isPageDirty();
                        if (isDirty) {
                            LOGGER.info("The current page is dirty. Skip move to previous page.");

                            // The notice is queued on the event thread instead of shown inline, so
                            // setCurrentPage returns false at once and the wizard stays on the
                            // current page.
                            SwingUtilities.invokeLater(() -> TaskDialogs
                                .build(wizardDialog,
                                    Resources.getString(NodeScriptWizard.class, "page-is-dirty.instruction"),
                                    Resources.getString(NodeScriptWizard.class, "page-is-dirty.text"))
                                .inform());
                            return false;
                        }
                    }
                    return super.setCurrentPage(dialogPage, forward, source);
                }

            }
        };

        wizard.setIconImage(ImageUtils.createImageIcon(getClass(), "/icons/wizard-logo2-48x48.png").getImage());
        wizard.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // The default graphic's file name comes from UIManager defaults under the key
        // NodeScriptWizard.defaultGraphic.image.name, while the window icon path is fixed.
        wizard.setDefaultGraphic(ImageUtils.createImageIcon(NodeScriptWizard.class, UIManager.getString("NodeScriptWizard.defaultGraphic.image.name")).getImage());

        // Closing the window only disposes the dialog; unlike Finish and Cancel it does not
        // refresh the node.
        wizard.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                wizard.dispose();
            }
        });

        // update the preferred size
        wizard.setPreferredSize(new Dimension(700, 500));

        // Pages are shown in the order they are appended.
        PageList model = new PageList(); // PageList is a predefined model for WizardPane

        // Add the WelcomePage to PageList
        WelcomePage welcomePage = new WelcomePage();
        model.append(welcomePage);

        // Vendor and product ids are both taken from the node's unique id; a non-empty result
        // inserts the product flow directly after the welcome page.
        Map<NodeScriptSource, List<ApplicationCategoryType>> applicationSourcesMap = loadApplicationNodeScriptSources(
            ProductUtils.getVendorId(selectedNode.getUniqueId()), ProductUtils.getPid(selectedNode.getUniqueId()));
        if (!applicationSourcesMap.isEmpty()) {

            LOGGER.info("ST4 or ReadyServoTurn detected.");
            // The product pages get the numbers 1 to 5 in the same order they are appended; all
            // but the servo info page receive the shared script context.
            model.append(
                new ApplicationCategoryPage(1, logoIcon, scriptContext, settingsService, applicationSourcesMap));

            ApplicationPage applicationPage =
                new ApplicationPage(2, logoIcon, scriptContext, settingsService);
            model.append(applicationPage);

            model.append(new AdjustServoInfoPage(3, logoIcon));
            // The node is passed as a supplier that always returns the same selected node.
            model.append(new AdjustServoPage(4, logoIcon, scriptContext, switchingNodeService, () -> selectedNode));

            model.append(new ScriptExecutionPage(5, logoIcon, scriptContext));
        }

        // Add the script selection pages to PageList
        SelectCategoryPage selectCategoryPage =
            new SelectCategoryPage(logoIcon, scriptContext, mapNodeScriptSources);
        SelectApplicationPage selectApplicationPage = new SelectApplicationPage(logoIcon, scriptContext,
            mapNodeScriptSources, settingsService);
        ScriptInputParametersPage scriptInputParametersPage = new ScriptInputParametersPage(logoIcon, scriptContext);
        CompletionPage completionPage = new CompletionPage(scriptContext, settingsService);

        // The generic pages are appended for every node, after the product pages when those exist;
        // the category and application pages both receive the loaded script map.
        model.append(selectCategoryPage);
        model.append(selectApplicationPage);
        model.append(scriptInputParametersPage);
        model.append(completionPage);

        wizard.setPageList(model); // The page list is set to wizard

        wizard.setStepsPaneNavigable(true);

        Action finishAction = new AbstractAction(Resources.getString(NodeScriptWizard.class, "finish")) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // The current page is asked to close with the Finish button as source; only when
                // it agrees is the dialog disposed and the node refreshed, so a page that refuses
                // keeps the wizard open.
                if (wizard.closeCurrentPage(wizard.getButtonPanel().getButtonByName(ButtonNames.FINISH))) {
                    wizard.dispose();

                    // refresh the node
                    selectedNode.refreshNode();
                }
            }
        };
        wizard.setFinishAction(finishAction);

        Action cancelAction = new AbstractAction(Resources.getString(NodeScriptWizard.class, "cancel")) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel follows the same rule with the Cancel button as source and, on success,
                // also refreshes the node.
                if (wizard.closeCurrentPage(wizard.getButtonPanel().getButtonByName(ButtonNames.CANCEL))) {
                    wizard.dispose();

                    // refresh the node
                    selectedNode.refreshNode();
                }
            }
        };
        wizard.setCancelAction(cancelAction);

        // pack sizes the dialog from the 700 by 500 preferred size set earlier; a null location
        // centres it on the screen.
        wizard.pack();
        wizard.setResizable(true);
        wizard.setLocationRelativeTo(null);
        wizard.setVisible(true);
    }
}
