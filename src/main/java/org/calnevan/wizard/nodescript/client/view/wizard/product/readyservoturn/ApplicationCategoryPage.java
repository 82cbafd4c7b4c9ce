/*
 * Builds a wizard page where the user picks an application category from radio buttons, or a
 * classic-wizard option instead. When the content pane is built, the category lists of every node
 * script source are merged by key. Each script file is resolved relative to its source file's
 * folder, and one button is laid out per merged category, followed by the classic option.
 * Selecting a button stores its category data, points the wizard's next page at ApplicationPage
 * (or SelectCategoryPage for the classic option) and enables NEXT. setupWizardButtons resets the
 * wizard buttons and then reapplies any current selection.
 */
package org.calnevan.wizard.nodescript.client.view.wizard.product.readyservoturn;

import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.dialog.ButtonNames;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageList;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.wizard.DefaultWizardPage;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.calnevan.schema.nodescript.applicationsources.ApplicationCategoryType;
import org.calnevan.schema.nodescript.applicationsources.NodeScriptDataType;
import org.calnevan.wizard.api.context.ApplicationContext;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.nodescript.client.model.NodeScriptApplicationCategoryData;
import org.calnevan.wizard.nodescript.client.model.NodeScriptData;
import org.calnevan.wizard.nodescript.client.model.NodeScriptSource;
import org.calnevan.wizard.nodescript.client.model.ScriptSource;
import org.calnevan.wizard.nodescript.client.view.wizard.SelectCategoryPage;
import org.calnevan.wizard.nodescript.schema.NodeScriptApplicationSourcesFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class ApplicationCategoryPage extends DefaultWizardPage {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationCategoryPage.class);

    /**
     * Only stored here and handed out by the getter; nothing in this page reads it.
     */
    private final int selectedStepIndex;

    private final ApplicationContext scriptContext;

    private final SettingsService settingsService;

    /**
     * Button order follows this map's entry iteration order, because the first source that defines
     * a category key fixes that key's position.
     */
    private final Map<NodeScriptSource, List<ApplicationCategoryType>> applicationSourcesMap;

    /**
     * Stays null until a category button is selected, and is set back to null when the classic
     * option is selected.
     */
    private NodeScriptApplicationCategoryData selectedApplicationCategory;

    /**
     * Makes the radio buttons mutually exclusive; category buttons join it in initContentPane, and
     * the classic button joins it where it is created.
     */
    private ButtonGroup group = new ButtonGroup();

    /**
     * Holds the category buttons in display order, then the classic button once initContentPane
     * has run; updateButtonNextPage scans this list for the selection.
     */
    private List<JRadioButton> buttons = new ArrayList<>();

    public ApplicationCategoryPage(int selectedStepIndex, Icon icon, final ApplicationContext scriptContext,
        final SettingsService settingsService,
        Map<NodeScriptSource, List<ApplicationCategoryType>> applicationSourcesMap) {
        super(Resources.getString(ApplicationCategoryPage.class, "title"), //$NON-NLS-1$
            Resources.getString(ApplicationCategoryPage.class, "description"), icon); //$NON-NLS-1$
        this.selectedStepIndex = selectedStepIndex;
        this.scriptContext = scriptContext;
        this.settingsService = settingsService;
        this.applicationSourcesMap = applicationSourcesMap;
    }

    public int getSelectedStepIndex() {
        return selectedStepIndex;
    }

    /**
     * Tries the search paths in order and returns the first match. A "classpath:" path is handed
     * to Spring's resolver, and whatever non-null resource it gives is returned. Any other path is
     * joined with the file name and returned only if that file exists. With no paths or no match
     * it returns null; for example, searchFile("a.js", "/opt/scripts") yields a FileSystemResource
     * only when /opt/scripts/a.js exists.
     */
    protected Resource searchFile(String fileName, String... searchPaths) {
        for (String searchPath : searchPaths) {
            if (searchPath.startsWith("classpath:")) {
                String fileLookupPath = searchPath + "/" + fileName;
                LOGGER.info("Prepared fileLookupPath: {}", fileLookupPath);
                Resource resource = new PathMatchingResourcePatternResolver().getResource(fileLookupPath);
                if (resource != null) {
                    LOGGER.info("Found resource to return: {}", resource);
                    return resource;
                }
            }
            else {
                File file = new File(searchPath, fileName);
                if (file.exists()) {
                    LOGGER.info("Found file to return: {}", file.getAbsolutePath());
                    return new FileSystemResource(file);
                }
            }
        }
        LOGGER.warn("Search file failed, filename: {}, searchPaths: {}", fileName, searchPaths);
        return null;
    }

    @Override
    protected void initContentPane() {
        // The superclass sets up the content pane first, and processApplicationSources must fill
        // this.buttons before the layout below counts them.
        super.initContentPane();
        processApplicationSources();

        int buttonCount = this.buttons.size();
        JPanel panel = null;
        // Only the row count of GridLayout governs here; columns are derived from the component
        // count. For example, 4 categories plus the spacer and the classic button make 6
        // components, which spread over 2 columns of 5 rows.
        if (buttonCount > 5) {
            panel = new JPanel(new GridLayout(5, 2));
        }
        else {
            panel = new JPanel(new GridLayout(5, 1));
        }

        // At this point the list holds only category buttons, because the classic button is
        // appended to it (and to the group) later in addClassicNodeScriptWizardButton.
        for (JRadioButton button : this.buttons) {
            LOGGER.info("Add button: {}", button);
            panel.add(button);
            this.group.add(button);
        }
        // An empty label fills one grid cell so the classic option sits apart from the category
        // buttons.
        panel.add(new JLabel());
        panel.add(addClassicNodeScriptWizardButton());

        addComponent(panel);

        // Makes the panel and its children transparent so the wizard page background shows
        // through.
        JideSwingUtilities.setOpaqueRecursively(panel, false);

        addPageListener(new PageListener() {

            @Override
            public void pageEventFired(PageEvent e) {
                // PAGE_CLOSING events come from wizard buttons. Pressing NEXT only logs the
                // current choice; the next page was already set when a button was selected.
                switch (e.getID()) {
                    // page event fired by a wizard button
                    case PageEvent.PAGE_CLOSING:
                        if (e.getSource() instanceof JButton) {
                            JButton button = (JButton) e.getSource();
                            if ("NEXT".equals(button.getName())) {
                                LOGGER.info("The next button was pressed.");

                                // This is read-only logging; whatever was chosen stays in
                                // selectedApplicationCategory for getSelectedApplicationCategory.
                                if (selectedApplicationCategory != null) {
                                    LOGGER.info("Set the application category: {}",
                                        selectedApplicationCategory.getApplicationCategory());
                                }
                                else {
                                    LOGGER.info("No selected application available.");
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });

    }

    /**
     * Merges categories from all sources by key. The first occurrence of a key creates its data
     * and fixes its place in the order. Later occurrences only append their scripts and can switch
     * enabled on but never off. For example, if source A lists "web" as disabled and source B
     * lists it as enabled, one enabled "web" button results, holding the scripts from both.
     */
    private void processApplicationSources() {

        // The language decides which localized description and instruction texts are picked for
        // categories and scripts.
        String lang = this.scriptContext.get("lang", String.class);

        Map<String, NodeScriptApplicationCategoryData> categoryKeys = new HashMap<String, NodeScriptApplicationCategoryData>();
        List<String> orderedKeys = new LinkedList<String>();

        for (Map.Entry<NodeScriptSource, List<ApplicationCategoryType>> entry : this.applicationSourcesMap.entrySet()) {

            NodeScriptSource nodeScriptSource = entry.getKey();
            LOGGER.info("Current scriptSource: {}", nodeScriptSource.getScriptSource());
            // The parent folder of the source's file is the base against which each script's file
            // path is resolved.
            String filePath = new File(nodeScriptSource.getFilePath()).getParent();

            for (ApplicationCategoryType applicationCategory : entry.getValue()) {

                String categoryKey = applicationCategory.getApplicationCategoryKey();

                if (categoryKeys.containsKey(categoryKey)) {
                    LOGGER.info("The current category categoryKey is added already: {}", categoryKey);

                    NodeScriptApplicationCategoryData applicationCategoryData = categoryKeys.get(categoryKey);

                    // add the NodeScriptData to the existing entry
                    for (NodeScriptDataType nodeScriptDataType : applicationCategory.getNodeScriptData()) {
                        NodeScriptData nodeScriptData =
                            prepareNodeScriptData(lang, filePath, nodeScriptSource.getScriptSource(), nodeScriptDataType);
                        applicationCategoryData.withNodeScriptData(nodeScriptData);
                    }

                    if (applicationCategory.isEnabled()) {
                        LOGGER.info("The application category is enabled: {}",
                            applicationCategory.getApplicationCategoryKey());
                        applicationCategoryData.setEnabled(true);
                    }
                }
                else {
                    // prepare the NodeScriptApplicationCategoryData object
                    NodeScriptApplicationCategoryData applicationCategoryData = prepareNodeScriptApplicationCategoryData(
                        lang, filePath, nodeScriptSource.getScriptSource(), applicationCategory);

                    if (applicationCategory.isEnabled()) {
                        LOGGER.info("The application category is enabled: {}",
                            applicationCategory.getApplicationCategoryKey());
                        applicationCategoryData.setEnabled(true);
                    }

                    categoryKeys.put(categoryKey, applicationCategoryData);
                    // The HashMap keeps no order, so this list remembers the first-seen order of
                    // keys for the buttons.
                    orderedKeys.add(categoryKey);
                }
            }
        }

        // show the NodeScriptApplicationCategoryData buttons
        for (String key : orderedKeys) {
            NodeScriptApplicationCategoryData applicationCategoryData = categoryKeys.get(key);
            addApplicationCategoryButton(applicationCategoryData);
        }
    }

    /**
     * Builds the category with its localized description, its own enabled flag and its key, then
     * adds every script of that category, resolved against filePath.
     */
    private NodeScriptApplicationCategoryData prepareNodeScriptApplicationCategoryData(final String lang,
        final String filePath, final ScriptSource scriptSource, final ApplicationCategoryType applicationCategory) {

        NodeScriptApplicationCategoryData applicationCategoryData =
            new NodeScriptApplicationCategoryData(
                NodeScriptApplicationSourcesFactory.getDescription(lang, applicationCategory.getDescriptions()),
                applicationCategory.isEnabled(), applicationCategory.getApplicationCategoryKey());

        // add the NodeScriptData to the new entry
        for (NodeScriptDataType nodeScriptDataType : applicationCategory.getNodeScriptData()) {
            NodeScriptData nodeScriptData =
                prepareNodeScriptData(lang, filePath, scriptSource, nodeScriptDataType);
            applicationCategoryData.withNodeScriptData(nodeScriptData);
        }

        return applicationCategoryData;
    }

    /**
     * Looks up the localized description and instruction, locates the script file under filePath
     * and turns its URL into a URI. It returns null when the file is not found or the URL/URI
     * conversion fails; otherwise it wraps everything with the script's remaining attributes.
     */
    private NodeScriptData prepareNodeScriptData(String lang, String filePath, ScriptSource scriptSource,
        NodeScriptDataType nodeScriptDataType) {
        String description =
            NodeScriptApplicationSourcesFactory.getDescription(lang, nodeScriptDataType.getDescriptions());
        LOGGER.info("Prepare nodeScriptData with description: {}", description);
        String instruction =
            NodeScriptApplicationSourcesFactory.getInstruction(lang, nodeScriptDataType.getInstructions());

        Resource nodescriptFile = searchFile(nodeScriptDataType.getFilePath(), filePath);
        if (nodescriptFile == null) {
            LOGGER.warn("The script file does not exist. Search filename: {}, path: {}",
                nodeScriptDataType.getFilePath(), filePath);
            return null;
        }

        URI uri = null;

        // A resource from a jar only gets this log line; it goes through the same URI conversion
        // as a plain file.
        if (nodescriptFile instanceof UrlResource) {
            LOGGER.info("Process file from jar file: {}", nodescriptFile);

        }

        try {
            // getURL may throw IOException and toURI may throw URISyntaxException; both are caught
            // below.
            uri = nodescriptFile.getURL().toURI();
        }
        catch (IOException | URISyntaxException ex) {
            LOGGER.warn("Prepare URI for nodeScript resource failed.", ex);
            return null;
        }

        NodeScriptData nodeScriptData =
            new NodeScriptData(scriptSource, description, instruction, nodeScriptDataType.getHyperlink(),
                nodeScriptDataType.getAuthor(), uri, nodeScriptDataType.isEnabled(),
                nodeScriptDataType.getInstructionPath(), nodeScriptDataType.getInstructionImage());
        return nodeScriptData;
    }

    private void addApplicationCategoryButton(NodeScriptApplicationCategoryData applicationCategoryData) {
        LOGGER.info("Found application: {}", applicationCategoryData);
        // The data stored as a client property is read back on selection, and it also lets
        // updateButtonNextPage tell category buttons apart from the classic one.
        JRadioButton button = new JRadioButton(applicationCategoryData.getApplicationCategory());
        button.putClientProperty("applicationCategoryData", applicationCategoryData);
        button.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {

                    selectedApplicationCategory =
                        (NodeScriptApplicationCategoryData) ((JRadioButton) e.getSource())
                            .getClientProperty("applicationCategoryData");

                    updateButtonNextPage();
                }
            }
        });
        // A disabled category is still shown but cannot be selected.
        button.setEnabled(applicationCategoryData.isEnabled());
        this.buttons.add(button);
    }

    /**
     * The classic button carries no "applicationCategoryData" property, which is how
     * updateButtonNextPage routes it to SelectCategoryPage.
     */
    private JRadioButton addClassicNodeScriptWizardButton() {
        LOGGER.info("Add go to classic node script wizard button.");
        JRadioButton button =
            new JRadioButton(Resources.getString(ApplicationCategoryPage.class, "classic_wizard.title"));
        button.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                selectedApplicationCategory = null;
                updateButtonNextPage();
            }
        });
        this.buttons.add(button);
        this.group.add(button);
        return button;
    }

    /**
     * NEXT starts disabled and FINISH hidden; the closing updateButtonNextPage re-enables NEXT and
     * restores the next page if a button is already selected, for example when the user comes back
     * to this page.
     */
    public void setupWizardButtons() {

        // wizard button event ids
        fireButtonEvent(ButtonEvent.ENABLE_BUTTON, ButtonNames.BACK);
        fireButtonEvent(ButtonEvent.DISABLE_BUTTON, ButtonNames.NEXT);
        fireButtonEvent(ButtonEvent.SET_DEFAULT_BUTTON, ButtonNames.NEXT);
        fireButtonEvent(ButtonEvent.HIDE_BUTTON, ButtonNames.FINISH);

        updateButtonNextPage();
    }

    public NodeScriptApplicationCategoryData getSelectedApplicationCategory() {
        return selectedApplicationCategory;
    }

    /**
     * The first selected button decides the next page. If nothing is selected, neither the next
     * page nor NEXT's state is changed.
     */
    private void updateButtonNextPage() {
        for (JRadioButton button : buttons) {
            if (button.isSelected()) {
                if (button.getClientProperty("applicationCategoryData") == null) {
                    setNextPageByClass(SelectCategoryPage.class);
                }
                else {
                    setNextPageByClass(ApplicationPage.class);
                }

                fireButtonEvent(ButtonEvent.ENABLE_BUTTON, ButtonNames.NEXT);
                break;
            }
        }
    }

    /**
     * Walks the owner's page list and makes the first page that is an instance of pageClass the
     * next page; if none matches, the next page is left as it was.
     */
    private void setNextPageByClass(Class<?> pageClass) {
        PageList pageList = getOwner().getPageList();
        for (int index = 0; index < pageList.getPageCount(); index++) {
            if (pageClass.isInstance(pageList.getPage(index))) {
                getOwner().setNextPage(pageList.getPage(index));
                break;
            }
        }

    }
}
