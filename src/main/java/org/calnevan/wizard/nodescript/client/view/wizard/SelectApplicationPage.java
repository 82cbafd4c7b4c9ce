/*
 * Shows a wizard page that lists the .nodescript files found for the category picked on an earlier
 * SelectCategoryPage, split into a user tab and an installation tab, and stores the chosen file's
 * URI in the shared application context when Next closes the page. initContentPane builds the
 * labels, selection lists and tables, and createDefaultContentPane lays them out in a split pane.
 * setupWizardButtons clears and refills both lists: for each configured source it searches the
 * category folder beside the source path and reads each script from disk or from a jar.
 * introspectLines turns each script's ## header lines into a NodeScriptData and puts it in the
 * list matching its source. Selecting a row fills the info labels and toggles the Next button.
 */
package org.calnevan.wizard.nodescript.client.view.wizard;

import com.jgoodies.binding.adapter.SingleListSelectionAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.common.collect.ArrayListModel;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jidesoft.dialog.AbstractPage;
import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.dialog.ButtonNames;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.swing.StyledLabelBuilder;
import com.jidesoft.wizard.DefaultWizardPage;

import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.calnevan.schema.nodescriptsources.NodeScriptSources;
import org.calnevan.wizard.api.context.ApplicationContext;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.client.common.table.AbstractEmptyTable;
import org.calnevan.wizard.client.common.text.JHyperlink;
import org.calnevan.wizard.common.utils.SearchPathUtils;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.nodescript.client.controller.NodeScriptProcessor;
import org.calnevan.wizard.nodescript.client.model.NodeScriptData;
import org.calnevan.wizard.nodescript.client.model.NodeScriptSource;
import org.calnevan.wizard.nodescript.client.model.ScriptSource;
import org.calnevan.wizard.nodescript.client.view.utils.NodeRequirementException;
import org.calnevan.wizard.nodescript.client.view.utils.NodeScriptUtils;
import org.calnevan.wizard.nodescript.client.view.utils.VersionRequirementException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

/**
 * State comes in two parallel sets of list, selection and table, with index 0 for user and index 1
 * for installation; the Next handler and setupWizardButtons address tabs by these indices, so the
 * addTab order must keep that match.
 */
public class SelectApplicationPage extends DefaultWizardPage {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(SelectApplicationPage.class);

    /**
     * Shared registry: this page reads "nodeScriptProcessor", "selectedWizardNode" and "lang" from
     * it, and writes "selectedNodescriptPath" when Next closes the page.
     */
    private final ApplicationContext scriptContext;

    /**
     * Each key supplies a search location through getFilePath and the source kind that decides
     * which list its scripts join; the map's iteration order sets the scan order, which the final
     * sort makes irrelevant to display.
     */
    private final Map<NodeScriptSource, NodeScriptSources> mapNodeScriptSources;

    private JideTabbedPane tabbedPane;

    private SelectionInList<NodeScriptData> applicationSelectionUser;

    private SelectionInList<NodeScriptData> applicationSelectionInstallation;

    /**
     * Backing list for the user tab, filled by introspectLines and cleared at the start of
     * setupWizardButtons; the SelectionInList built in initContentPane wraps it as a ListModel for
     * the table.
     */
    private ArrayListModel<NodeScriptData> applicationsUser = new ArrayListModel<NodeScriptData>();

    private ArrayListModel<NodeScriptData> applicationsInstallation = new ArrayListModel<NodeScriptData>();

    /**
     * Created by createApplicationTable; its model is a SortableTableModel, so a view row must be
     * mapped with getActualRowAt before indexing the selection list.
     */
    private AbstractEmptyTable tableApplicationsUser;

    private AbstractEmptyTable tableApplicationsInstallation;

    /**
     * Holds the info labels; created in createDefaultContentPane and invalidated after each
     * selection change so the changed label text is laid out again.
     */
    private JPanel instructionPanel;

    private JLabel instruction;

    private JLabel author;

    private JHyperlink link;

    private JLabel filePath;

    private final NodeScriptProcessor nodeScriptProcessor;

    private final SettingsService settingsService;

    /**
     * Title and description come from the page's resource bundle; the processor is looked up from
     * the context once, here, so it must be registered before the page is built.
     */
    public SelectApplicationPage(Icon icon, ApplicationContext scriptContext,
        Map<NodeScriptSource, NodeScriptSources> mapNodeScriptSources, SettingsService settingsService) {
        super(Resources.getString(SelectApplicationPage.class, "title"), Resources.getString(SelectApplicationPage.class,
            "description"), icon);

        this.scriptContext = scriptContext;
        this.mapNodeScriptSources = mapNodeScriptSources;
        this.settingsService = settingsService;

        nodeScriptProcessor =
            scriptContext.get("nodeScriptProcessor", NodeScriptProcessor.class);
    }

    /**
     * Returns a fixed value; no page state affects it.
     */
    public int getSelectedStepIndex() {
        return 2;
    }

    /**
     * Builds the labels, selection lists and both tables; createDefaultContentPane reads these
     * fields, so they must exist by the time it runs. Also registers the listener that publishes
     * the chosen script when Next is pressed.
     */
    @Override
    protected void initContentPane() {

        super.initContentPane();

        // TOP alignment keeps short or empty text at the top of the 400x50 preferred box instead
        // of centring it vertically.
        instruction = new JLabel();
        instruction.setVerticalAlignment(SwingConstants.TOP);
        instruction.setPreferredSize(new Dimension(400, 50));

        author = new JLabel();
        author.setVerticalAlignment(SwingConstants.TOP);
        author.setPreferredSize(new Dimension(400, 30));

        link = new JHyperlink();

        filePath = new JLabel();

        // the cast selects the ListModel constructor
        applicationSelectionUser = new SelectionInList<NodeScriptData>((ListModel) applicationsUser);
        // Each SelectionInList owns the selection index that its table's selection model is bound
        // to in createApplicationTable.
        applicationSelectionInstallation = new SelectionInList<NodeScriptData>((ListModel) applicationsInstallation);

        tableApplicationsUser = createApplicationTable(applicationSelectionUser);
        tableApplicationsInstallation = createApplicationTable(applicationSelectionInstallation);

        // Only the closing event fired from the NEXT button is handled; other buttons and other
        // event IDs pass through untouched.
        addPageListener(new PageListener() {

            public void pageEventFired(PageEvent e) {
                switch (e.getID()) {
                    case PageEvent.PAGE_CLOSING: {
                        if (e.getSource() instanceof JButton) {
                            JButton button = (JButton) e.getSource();
                            // Matches on the button's component name, so this depends on the
                            // wizard naming its Next button "NEXT".
                            if ("NEXT".equals(button.getName())) {
                                LOGGER.info("The next button was pressed.");

                                // get the selected application
                                int selectedIndex = tabbedPane.getSelectedIndex();
                                LOGGER.info("Currently selected index: {}", selectedIndex);

                                NodeScriptData nodeScriptData = null;

                                // Tab 0 is the user list and tab 1 the installation list, matching
                                // the addTab order; any other index leaves nodeScriptData null and
                                // only a warning is logged.
                                switch (selectedIndex) {
                                    case 0: {
                                        int selectedRow = tableApplicationsUser.getSelectedRow();
                                        SortableTableModel sortableTableModel =
                                            (SortableTableModel) tableApplicationsUser.getModel();
                                        // Maps the view row back to the model row before reading
                                        // the selection list; in a three-row table sorted in
                                        // reverse, view row 0 maps to model row 2.
                                        selectedRow = sortableTableModel.getActualRowAt(selectedRow);

                                        nodeScriptData =
                                            applicationSelectionUser.getElementAt(selectedRow);
                                    }
                                    break;
                                    case 1: {
                                        int selectedRow = tableApplicationsInstallation.getSelectedRow();
                                        SortableTableModel sortableTableModel =
                                            (SortableTableModel) tableApplicationsInstallation.getModel();
                                        selectedRow = sortableTableModel.getActualRowAt(selectedRow);

                                        nodeScriptData =
                                            applicationSelectionInstallation.getElementAt(selectedRow);
                                    }
                                }
                                // The file URI is registered for later steps to read; when nothing
                                // is selected, any earlier registration under that key is left as
                                // it was.
                                if (nodeScriptData != null) {
                                    LOGGER.info("Set the selected path: {}", nodeScriptData.getFilePath());
                                    scriptContext.register("selectedNodescriptPath", nodeScriptData.getFilePath());
                                } else {
                                    LOGGER.warn("No selection available.");
                                }
                            }
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * Builds a single-column, header-less table over the given selection list and binds the
     * table's selection to the list's selection index, so choosing a row and setting the index are
     * the same state. Its listener keeps the Next button and the info labels in step with the
     * selection.
     */
    private AbstractEmptyTable createApplicationTable(final SelectionInList<NodeScriptData> applicationSelection) {
        final AbstractEmptyTable tableApplications =
            new AbstractEmptyTable(new NodeScriptDataTableAdapter(applicationSelection, new String[] { Resources
                .getString(SelectApplicationPage.class, "application") }), Resources.getString(
                AbstractEmptyTable.class, "empty_table")) {
                private static final long serialVersionUID = 1L;
            };
        tableApplications.adjustRowHeight();
        // SingleListSelectionAdapter allows one selected row and writes it to the index holder;
        // the Next handler and the listener below both read a single selected row.
        tableApplications
            .setSelectionModel(new SingleListSelectionAdapter(applicationSelection.getSelectionIndexHolder()));

        tableApplications.setRowResizable(true);
        tableApplications.setRowAutoResizes(true);

        // With no header, the column title passed to the adapter is not shown.
        tableApplications.setTableHeader(null);
        tableApplications.setRowMargin(5);
        tableApplications.setShowHorizontalLines(true);
        tableApplications.setGridColor(Color.BLACK);

        tableApplications.setDefaultCellRenderer(new NodeScriptDataCellRenderer());

        // Captured once for the listener; the cast relies on the table wrapping the adapter in a
        // SortableTableModel.
        final SortableTableModel sortableTableModel = (SortableTableModel) tableApplications.getModel();

        // update the buttons and the info labels when the selection changes
        tableApplications.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Acts only on the final event of a selection gesture, so labels and buttons
                // update once per change.
                if (e.getValueIsAdjusting() == false) {
                    int selectedRow = tableApplications.getSelectedRow();
                    // fix the row if the table is sorted
                    selectedRow = sortableTableModel.getActualRowAt(selectedRow);

                    NodeScriptData application = null;
                    // A value of -1 means no row is selected; application then stays null and the
                    // reset branch runs.
                    if (selectedRow > -1) {
                        application = applicationSelection.getElementAt(selectedRow);
                    }

                    LOGGER.info("Selection has changed, selected application: {}", application);
                    if (application != null) {
                        // turn the next button on
                        fireButtonEvent(ButtonEvent.ENABLE_BUTTON, ButtonNames.NEXT);

                        // Wrapping in html tags lets JLabel render markup in the instruction and
                        // wrap long text; blank text clears the label.
                        if (StringUtils.isNotBlank(application.getInstruction())) {
                            instruction.setText("<html>" + application.getInstruction() + "</html>");
                        }
                        else {
                            instruction.setText(null);
                        }

                        if (StringUtils.isNotBlank(application.getAuthor())) {
                            // introspectLines turns an empty ##author value into "unknown", so a
                            // blank author here means the script had no author line.
                            author.setText("Author: " + application.getAuthor());
                        }
                        else {
                            author.setText(null);
                        }

                        // The hyperlink is the first non-blank one found on an ##instruction line;
                        // the same string serves as the link's text and its target.
                        String hyperLink = application.getHyperlink();
                        if (StringUtils.isNotBlank(hyperLink)) {
                            link.setText(hyperLink);
                            link.setURL(hyperLink);
                        }
                        else {
                            link.setText(null);
                            link.setURL(null);
                        }

                        // Shows only the file name, formatted with the "file" resource pattern; if
                        // extraction throws, the failure is logged and the label is cleared so it
                        // does not keep the previous script's name.
                        try {
                            filePath.setText(Resources.getString(SelectApplicationPage.class, "file", NodeScriptUtils
                                .getFileName(application.getFilePath())));
                        }
                        catch (Exception ex) {
                            LOGGER.warn("Extract the fileName from the filePath failed: {}", application.getFilePath(),
                                ex);
                            filePath.setText(null);
                        }
                    }
                    else {
                        // turn the next button off
                        fireButtonEvent(ButtonEvent.DISABLE_BUTTON, ButtonNames.NEXT);

                        // reset all labels
                        instruction.setText(null);
                        author.setText(null);
                        link.setText(null);
                        link.setURL(null);
                        filePath.setText(null);
                    }
                    // Marks the panel for re-layout, since the label texts, and so the sizes of
                    // the labels without a fixed preferred size, may have changed.
                    instructionPanel.invalidate();
                }
            }
        });

        return tableApplications;
    }

    /**
     * Lays out the two tabbed tables above a scrollable info panel. Uses the labels and tables
     * from initContentPane, and creates tabbedPane and instructionPanel, which the Next handler,
     * the selection listener and setupWizardButtons use later.
     */
    @Override
    protected JComponent createDefaultContentPane() {

        instructionPanel = new JPanel();
        instructionPanel.setLayout(new JideBoxLayout(instructionPanel, JideBoxLayout.PAGE_AXIS));
        instructionPanel.setBorder(new EmptyBorder(3, 3, 3, 3));

        // Separator titled by the "info" resource, then the four labels; the glue marked VARY
        // takes any spare height, so the labels stay packed at the top.
        instructionPanel.add(DefaultComponentFactory.getInstance().createSeparator(
            Resources.getString(SelectApplicationPage.class, "info")));
        instructionPanel.add(instruction, JideBoxLayout.FLEXIBLE);
        instructionPanel.add(author, JideBoxLayout.FLEXIBLE);
        instructionPanel.add(link, JideBoxLayout.FLEXIBLE);
        instructionPanel.add(filePath, JideBoxLayout.FLEXIBLE);
        instructionPanel.add(Box.createGlue(), JideBoxLayout.VARY);

        DefaultOverlayable overlayTableApplicationsUser =
            new DefaultOverlayable(new JScrollPane(tableApplicationsUser));

        // The overlay shows the gray empty-table text only while the model has zero rows,
        // re-checked on each model change, such as when setupWizardButtons clears and refills the
        // list.
        tableApplicationsUser.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                overlayTableApplicationsUser.setOverlayVisible(tableApplicationsUser.getModel().getRowCount() == 0);
            }
        });
        // StyledLabelBuilder markup: the text inside the braces is drawn with a gray foreground.
        overlayTableApplicationsUser.addOverlayComponent(StyledLabelBuilder.createStyledLabel("{"
            + tableApplicationsUser.getEmptyTableText() + ":f:gray}"));

        DefaultOverlayable overlayTableApplicationsInstallation =
            new DefaultOverlayable(new JScrollPane(tableApplicationsInstallation));

        tableApplicationsInstallation.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                overlayTableApplicationsInstallation.setOverlayVisible(tableApplicationsInstallation.getModel()
                    .getRowCount() == 0);
            }
        });
        overlayTableApplicationsInstallation.addOverlayComponent(StyledLabelBuilder.createStyledLabel("{"
            + tableApplicationsInstallation.getEmptyTableText() + ":f:gray}"));

        // This tab order fixes the indices used elsewhere: 0 for user, 1 for installation.
        tabbedPane = new JideTabbedPane();
        tabbedPane.addTab(Resources.getString(SelectApplicationPage.class, "tab_user"), overlayTableApplicationsUser);
        tabbedPane.addTab(Resources.getString(SelectApplicationPage.class, "tab_installation"),
            overlayTableApplicationsInstallation);

        JideSplitPane jideSplitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        jideSplitPane.addPane(tabbedPane);
        jideSplitPane.addPane(new JScrollPane(instructionPanel));
        jideSplitPane.setProportionalLayout(true);
        // The tabs take 70% of the split height and the info panel the rest, kept proportional as
        // the page resizes.
        jideSplitPane.setProportions(new double[] { 0.7 });

        return jideSplitPane;
    }

    /**
     * Rebuilds both lists for the current category and node, and sets the wizard buttons. The
     * category comes from a visited SelectCategoryPage; if there are several, the last one in the
     * visited list wins. With no such page or an empty category, no search runs, so both lists
     * stay empty and both tabs are disabled.
     */
    public void setupWizardButtons() {
        LOGGER.info("Setup the wizard buttons.");
        // clear the application selection
        applicationsUser.clear();
        applicationsInstallation.clear();

        String selectedCategory = null;
        // get selected script category
        List<AbstractPage> visitedPages = getOwner().getVisitedPages();
        for (AbstractPage page : visitedPages) {
            if (page instanceof SelectCategoryPage) {
                SelectCategoryPage categoryPage = (SelectCategoryPage) page;

                selectedCategory = categoryPage.getSelectedCategory();
                LOGGER.info("selectedCategory: {}", selectedCategory);
            }
        }

        // extract the context
        NodeInterface selectedNode =
            scriptContext.get("selectedWizardNode", NodeInterface.class);
        String lang = scriptContext.get("lang", String.class);
        LOGGER.info("Current lang: {}", lang);

        // One Velocity context, built from the selected node, the settings and the language, is
        // shared by every script header read in this pass.
        VelocityContext context = NodeScriptUtils.prepareVelocityNodeContext(selectedNode, settingsService, lang);

        // update the wizard buttons
        fireButtonEvent(ButtonEvent.ENABLE_BUTTON, ButtonNames.BACK);
        // Next starts disabled; the table listener enables it once a row is selected.
        fireButtonEvent(ButtonEvent.DISABLE_BUTTON, ButtonNames.NEXT);
        fireButtonEvent(ButtonEvent.SET_DEFAULT_BUTTON, ButtonNames.NEXT);
        fireButtonEvent(ButtonEvent.HIDE_BUTTON, ButtonNames.FINISH);

        if (StringUtils.isNotEmpty(selectedCategory)) {

            // load all scripts from the enabled locations
            for (Map.Entry<NodeScriptSource, NodeScriptSources> entry : mapNodeScriptSources.entrySet()) {
                NodeScriptSource nodeScriptCategory = entry.getKey();
                ScriptSource source = nodeScriptCategory.getScriptSource();

                String searchLocation = nodeScriptCategory.getFilePath();

                LOGGER.info(
                    "Current search location for nodeScript files: {}, selectedCategory: {}, source: {}",
                    searchLocation, selectedCategory, source);

                // search for files within the search location + the selected category
                File searchDir = new File(searchLocation).getParentFile();
                // Scripts are searched in the category folder beside the source path: for a source
                // path base/list.xml and category io, the folder is base/io.
                File nodescriptDir = new File(searchDir, selectedCategory);

                List<Resource> nodescriptFiles =
                    SearchPathUtils.findResources("*.nodescript", true,
                        new String[] { nodescriptDir.getPath() });
                if (CollectionUtils.isNotEmpty(nodescriptFiles)) {
                    for (Resource nodescriptFile : nodescriptFiles) {
                        LOGGER.info("Introspect current file: {}, class: {}", nodescriptFile, nodescriptFile.getClass()
                            .getName());
                        try {
                            // A UrlResource is treated as an entry inside a jar. The part after
                            // the last "!" of its URI is the in-jar path, so
                            // jar:file:/lib/app.jar!/scripts/io/led.nodescript gives
                            // /scripts/io/led.nodescript, and the file name is taken from its last
                            // '/' onward.
                            if (nodescriptFile instanceof UrlResource) {
                                LOGGER.info("Process file from jar file: {}", nodescriptFile);

                                try {
                                    URI uri = nodescriptFile.getURL().toURI();
                                    String[] array = uri.toString().split("!");
                                    String filePath = array[array.length - 1];

                                    String fileName = filePath.substring(filePath.lastIndexOf('/'));

                                    // extract resource from jar file
                                    introspectInternalFile(uri, fileName, filePath, source, context);
                                }
                                catch (Exception ex) {
                                    LOGGER.warn("Introspect internal file failed.", ex);
                                }
                            }
                            else if (nodescriptFile.exists()) {
                                introspectFile(nodescriptFile.getFile(), source, context);
                            }
                            else {
                                LOGGER.info("The searched nodescript does not exist: {}", nodescriptFile);
                            }
                        }
                        catch (Exception ex) {
                            // A failure in one file is logged and the loop moves on, so one broken
                            // script does not stop the others from being listed.
                            LOGGER.warn("Introspect file failed: {}", nodescriptFile, ex);
                        }
                    }
                }
                else {
                    LOGGER.info("The provided nodescript directory does not contain nodescript files: {}",
                        nodescriptDir);
                }
            }
        }

        // sort the application list
        Collections.sort(applicationsUser);
        // Both lists are sorted by NodeScriptData's natural ordering, so the display order does
        // not depend on which location was scanned first.
        Collections.sort(applicationsInstallation);

        // A tab with no entries is disabled. The user tab is selected when it has entries;
        // otherwise the installation tab is selected, even if it is empty too.
        tabbedPane.setEnabledAt(0, !applicationsUser.isEmpty());
        tabbedPane.setEnabledAt(1, !applicationsInstallation.isEmpty());

        tabbedPane.setSelectedIndex(applicationsUser.isEmpty() ? 1 : 0);
    }

    /**
     * Reads a script from disk using its detected encoding and hands it to introspectLines; any
     * read failure is logged and the file is skipped.
     */
    private void introspectFile(
        File nodescriptFile, ScriptSource source, VelocityContext velocityContext) {
        LOGGER.info("Introspect file with path: {}, source: {}", nodescriptFile.getPath(), source);

        String encoding = NodeScriptUtils.detectFileEncoding(nodescriptFile);

        try (BufferedReader reader =
            new BufferedReader(new InputStreamReader(new FileInputStream(nodescriptFile), encoding))) {

            introspectLines(reader, nodescriptFile.toURI(), nodescriptFile.getName(), source, velocityContext);
        }
        catch (Exception ex) {
            LOGGER.warn("Read script from file failed.", ex);
        }
    }

    /**
     * Reads a script from the classpath. The path starts with '/', so getResourceAsStream resolves
     * it from the classpath root rather than this class's package. The first stream only serves to
     * detect the encoding and is closed afterwards, so a second stream is opened for reading; if
     * detection throws, UTF-8 is used instead.
     */
    private void introspectInternalFile(
        URI nodescriptFile, String fileName, String filePath, ScriptSource source, VelocityContext velocityContext) {
        LOGGER.info("Introspect internal file with path: {}, source: {}", filePath, source);

        String encoding = null;
        // try to detect the character set
        try (InputStream is = SelectApplicationPage.class.getResourceAsStream(filePath)) {
            encoding = NodeScriptUtils.detectFileEncoding(is);
        }
        catch (Exception ex) {
            LOGGER.warn("Detect encoding from stream failed: {}", filePath, ex);
            encoding = "UTF-8";
        }

        try (BufferedReader reader =
            new BufferedReader(new InputStreamReader(SelectApplicationPage.class.getResourceAsStream(filePath),
                encoding))) {

            introspectLines(reader, nodescriptFile, fileName, source, velocityContext);
        }
        catch (Exception ex) {
            LOGGER.warn("Read script from internal file failed.", ex);
        }
    }

    /**
     * Scans every line for ##application, ##instruction, ##require and ##author headers, then
     * builds at most one NodeScriptData and adds it to the list for its source if it is enabled.
     * For application and instruction text, the last non-blank value in the current language wins.
     * The first non-blank "de" value is kept as a fallback, and the file name is the last resort.
     */
    private void introspectLines(
        BufferedReader reader, URI nodescriptFile, String fileName, ScriptSource source,
        VelocityContext velocityContext) throws IOException {
        List<String> lines = IOUtils.readLines(reader);

        NodeScriptData nodeScriptData = null;

        String languageApplication = null;
        String defaultApplication = null;
        String languageInstruction = null;
        String defaultInstruction = null;
        String hyperlink = null;
        // Tri-state: null means no ##require line has been seen yet, TRUE that every one seen so
        // far matched, and FALSE that at least one failed.
        Boolean nodeRequirementsMatched = null;
        String author = null;

        // extract the context
        NodeInterface selectedNode =
            scriptContext.get("selectedWizardNode", NodeInterface.class);
        String lang = scriptContext.get("lang", String.class);
        LOGGER.info("Current lang: {}", lang);

        for (String line : lines) {
            // Only the start of each line is tested, so each line takes the first branch whose
            // prefix it carries; lines with none of the four prefixes are ignored.
            if (line.startsWith("##application")) {
                LOGGER.info("Found application line: {}", line);

                String application = NodeScriptUtils.extractInstruction(line, velocityContext, lang);
                LOGGER.info("Extracted application: {}", application);

                if (StringUtils.isBlank(application)) {
                    // fallback to default language
                    if (StringUtils.isBlank(defaultApplication)) {
                        defaultApplication =
                            NodeScriptUtils.extractInstruction(line, velocityContext, "de");
                    }
                }
                else {
                    languageApplication = application;
                }
            }
            else if (line.startsWith("##instruction")) {
                LOGGER.info("Found instruction line: {}", line);

                String instruction = NodeScriptUtils.extractInstruction(line, velocityContext, lang);
                LOGGER.info("Extracted instruction: {}", instruction);

                if (StringUtils.isBlank(instruction)) {
                    // fallback to default language
                    if (StringUtils.isBlank(defaultInstruction)) {
                        defaultInstruction =
                            NodeScriptUtils.extractInstruction(line, velocityContext, "de");
                    }
                }
                else {
                    languageInstruction = instruction;
                }

                // Keeps the first non-blank hyperlink found on any instruction line, whatever its
                // language.
                if (StringUtils.isBlank(hyperlink)) {
                    hyperlink = NodeScriptUtils.extractInstructionHyperlink(line);
                }
            }
            else if (line.startsWith("##require")) {
                // Every "##require" line must be met: a failed one is not undone by a later one.
                // "##requireVersion" checks the firmware version; any other "##require..." line
                // is checked as a VID/PID requirement.
                LOGGER.info("Found require line: {}", line);

                String require = line;
                // Both checks signal failure by throwing. On success, null or TRUE becomes TRUE
                // while FALSE stays FALSE: a failing line followed by a matching one gives FALSE
                // and then !true, which is still FALSE.
                try {
                    if (require.startsWith("##requireVersion")) {
                        NodeScriptUtils.checkMatchingNodeFirmwareVersion(selectedNode, require);
                    }
                    else {
                        NodeScriptUtils.checkMatchingNodeVidPid(selectedNode, require);
                    }

                    // set requirements matched
                    nodeRequirementsMatched = !Boolean.FALSE.equals(nodeRequirementsMatched);
                }
                catch (NodeRequirementException | VersionRequirementException ex) {
                    LOGGER.warn("The current script is not allowed to run on the selected node! {}", ex.getMessage());

                    nodeRequirementsMatched = Boolean.FALSE;
                }
            }
            else if (line.startsWith("##author")) {
                LOGGER.info("Found author line: {}", line);

                // The last ##author line wins, and an empty value becomes "unknown".
                author = NodeScriptUtils.extractAuthor(line);
                if (StringUtils.isEmpty(author)) {
                    author = "unknown";
                }
                LOGGER.info("Prepared author: {}", author);
            }
        }

        // After this block and the next, both texts are non-blank whenever the file name is
        // non-blank.
        if (StringUtils.isBlank(languageApplication)) {
            if (StringUtils.isNotBlank(defaultApplication)) {
                languageApplication = defaultApplication;
            }
            else {
                languageApplication = fileName;
            }
        }
        if (StringUtils.isBlank(languageInstruction)) {
            if (StringUtils.isNotBlank(defaultInstruction)) {
                languageInstruction = defaultInstruction;
            }
            else {
                languageInstruction = fileName;
            }
        }

        // This constructor path needs at least one ##require line; a script with none falls
        // through to the block below.
        if (StringUtils.isNotBlank(languageApplication) && StringUtils.isNotBlank(languageInstruction)
            && nodeRequirementsMatched != null) {
            nodeScriptData =
                new NodeScriptData(source, languageApplication, languageInstruction, hyperlink, author, nodescriptFile,
                    nodeRequirementsMatched, null, null);
        }

        if (nodeScriptData == null) {
            // create default nodescript entry if nodeScriptData is null
            if (nodeRequirementsMatched == null) {
                // A script with no ##require line has no restriction, so it counts as matched.
                nodeRequirementsMatched = Boolean.TRUE;
            }

            if (StringUtils.isEmpty(languageInstruction)) {
                languageInstruction = fileName;
            }

            // The later branches reuse whichever text is non-blank for both fields; if both texts
            // are blank, no entry is made.
            if (StringUtils.isNotBlank(languageApplication) && StringUtils.isNotBlank(languageInstruction)) {
                nodeScriptData =
                    new NodeScriptData(source, languageApplication, languageInstruction, hyperlink, author,
                        nodescriptFile, nodeRequirementsMatched, null, null);
            }
            else if (StringUtils.isNotBlank(languageApplication)) {
                nodeScriptData =
                    new NodeScriptData(source, languageApplication, languageApplication, hyperlink, author,
                        nodescriptFile, nodeRequirementsMatched, null, null);
            }
            else if (StringUtils.isNotBlank(languageInstruction)) {
                nodeScriptData =
                    new NodeScriptData(source, languageInstruction, languageInstruction, hyperlink, author,
                        nodescriptFile, nodeRequirementsMatched, null, null);
            }
        }

        if (nodeScriptData != null) {
            // isEnabled decides whether the entry is listed; an entry that is not enabled is only
            // logged. Sources other than user and installation are dropped silently.
            if (nodeScriptData.isEnabled()) {
                LOGGER.info("Add nodeScriptData to source: {}, nodeScriptData: {}", source, nodeScriptData);

                switch (source) {
                    case user:
                        applicationsUser.add(nodeScriptData);
                        break;
                    case installation:
                        applicationsInstallation.add(nodeScriptData);
                        break;
                    default:
                        break;
                }
            }
            else {
                LOGGER.warn("The node script is not supported for the node: {}", nodeScriptData.getFilePath());
            }
        }
    }
}
