/*
 * Builds a dockable Swing view that shows every node with accessories as a three-level tree table
 * of node, accessory and aspect rows, where the user edits the DCC accessory address and DCC
 * aspect mapped to each aspect. initComponents must run first, because it creates the shared list
 * model, the tree table and the toolbar buttons; prepareModel then fills that model from a
 * NodeProvider. Mappings travel as AccessoryAspectMapping objects: they are saved to or loaded
 * from JSON files with Jackson, or turned into "AME" and "AMR" configuration variables that the
 * controller listener reads from or writes to the node. applyDccAccessoryAspectMapping merges each
 * answer back into the tree. One aspect can have several rows when it has more than one mapping;
 * addMapping, deleteMapping and clearAllDccAccessoryAspectMapping insert, remove and fold those
 * duplicate rows.
 */
package org.calnevan.wizard.nodes.client.view;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.jgoodies.common.collect.ArrayListModel;
import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.factories.Paddings;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.CellStyleTableHeader;
import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.FilterableTreeTableModel;
import com.jidesoft.grid.IntegerCellEditor;
import com.jidesoft.grid.RolloverTableUtils;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SortableTreeTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TablePopupMenuInstaller;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.InfiniteProgressPanel;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.TableSearchable;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.event.DockableSelectionListener;
import com.vlsolutions.swing.docking.event.DockableStateChangeEvent;
import com.vlsolutions.swing.docking.event.DockableStateChangeListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.calnevan.api.json.types.dccmapping.AccessoryAspectMapping;
import org.calnevan.api.json.types.dccmapping.CalnevanAccessoryAspect;
import org.calnevan.api.json.types.dccmapping.DccAccessoryAspect;
import org.calnevan.api.json.types.dccmapping.DccAccessoryAspectMapping;
import org.calnevan.jbidibc.core.node.ConfigurationVariable;
import org.calnevan.jbidibc.core.schema.bidibbase.BaseLabel;
import org.calnevan.jbidibc.core.schema.bidiblabels.AccessoryLabel;
import org.calnevan.jbidibc.core.schema.bidiblabels.NodeLabels;
import org.calnevan.jbidibc.messages.DccAccessory;
import org.calnevan.jbidibc.messages.DccAspect;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.AccessoryAspect;
import org.calnevan.wizard.api.model.AccessoryAspectMacro;
import org.calnevan.wizard.api.model.Macro;
import org.calnevan.wizard.api.model.MacroRef;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.NodeProvider;
import org.calnevan.wizard.client.common.view.ButtonUtils;
import org.calnevan.wizard.client.common.view.DockKeys;
import org.calnevan.wizard.common.labels.AccessoryLabelUtils;
import org.calnevan.wizard.common.labels.WizardLabelFactory;
import org.calnevan.wizard.common.labels.WizardLabelWrapper;
import org.calnevan.wizard.common.model.settings.MiscSettingsInterface;
import org.calnevan.wizard.core.dialog.FileDialog;
import org.calnevan.wizard.nodes.client.controller.InvalidMappingException;
import org.calnevan.wizard.nodes.client.controller.listener.NodesClientControllerListener;
import org.calnevan.wizard.nodes.client.model.AccessoryAspectTreeTableModel;
import org.calnevan.wizard.nodes.client.model.AccessoryNode;
import org.calnevan.wizard.nodes.client.model.AccessoryRow;
import org.calnevan.wizard.nodes.client.model.AccessorySortableTreeTableModel;
import org.calnevan.wizard.nodes.client.model.AspectRow;
import org.calnevan.wizard.nodes.client.model.MappingAction;
import org.calnevan.wizard.nodes.client.model.NodeRow;
import org.calnevan.wizard.nodes.client.model.NodesAccessoryAspect;
import org.oxbow.swingbits.dialog.task.TaskDialogs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as both the dockable for the docking desktop and the owner of the tree models. Every file
 * and node action finds its rows through accessoryListModel, so that list is the state these
 * methods share.
 */
public class NodesClientView implements Dockable {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodesClientView.class);

    /**
     * Five form columns: three fixed-width ones and a last one that grows. The button bar and the
     * table each span all five.
     */
    private static final String ENCODED_DIALOG_COLUMN_SPECS = "pref, 3dlu, pref, 3dlu, fill:pref:grow";

    /**
     * Row 1 holds the button bar and row 3 holds the table, which grows and is at least 50dlu
     * high.
     */
    private static final String ENCODED_DIALOG_ROW_SPECS = "pref, 5dlu, fill:50dlu:grow";

    /**
     * Set only by initComponents; getComponent returns null until then.
     */
    private JComponent contentPanel;

    private final DockingDesktop desktop;

    /**
     * Stays in the overlay of the table; the shown code stops it right after creation and does not
     * start it again.
     */
    private InfiniteProgressPanel progressPanel;

    /**
     * Wraps the table's scroll pane; the overlay is shown when the view is built and hidden once
     * prepareModel has filled the tree.
     */
    private DefaultOverlayable overlayTable;

    private final DockableStateChangeListener dockableStateChangeListener;

    private final MiscSettingsInterface miscSettings;

    private final NodesClientControllerListener controllerListener;

    /**
     * The middle of the model chain: accessoryListModel feeds this tree model, which feeds
     * accessorySortableTreeTableModel, which the tree table displays.
     */
    private AccessoryAspectTreeTableModel<DefaultExpandableRow> accessoryAspectTreeTableModel;

    /**
     * Holds the top-level rows. The clear and apply methods walk it for NodeRow entries and
     * descend into their children.
     */
    private ArrayListModel<DefaultExpandableRow> accessoryListModel;

    /**
     * Also carries the collapsed flag that the header click toggles and that prepareModel sets to
     * true.
     */
    private AccessorySortableTreeTableModel accessorySortableTreeTableModel;

    private AspectMappingTreeTable treeTable;

    /**
     * Action command strings, lowercased when the buttons are made. Both load buttons share LOAD
     * and both save buttons share SAVE, so the command string alone does not tell them apart; each
     * button has its own listener.
     */
    private static final String LOAD = "loadFromFile";

    private static final String SAVE = "saveToFile";

    private static final String CLEAR_ALL = "clearAll";

    private JButton loadFromFileButton;

    private JButton saveToFileButton;

    private JButton loadFromNodeButton;

    private JButton saveToNodeButton;

    private JButton clearAllOnNodeButton;

    private DockableSelectionListener dockableSelectionListener;

    /**
     * Provides the label factory used to load a node's labels by its unique id.
     */
    private final WizardLabelWrapper wizardLabelWrapper;

    private static final String JSON_EXTENSION = "json";

    private static final String ACCESSORYNODES_MAPPING_DESCRIPTION = "Accessory Nodes Mapping";

    /**
     * @param desktop
     *            the desktop
     * @param controllerListener
     *            the controller listener
     * @param miscSettings
     *            the misc settings
     * @param wizardLabelWrapper
     *            the label wrapper
     */
    public NodesClientView(final DockingDesktop desktop, final NodesClientControllerListener controllerListener,
        final MiscSettingsInterface miscSettings, final WizardLabelWrapper wizardLabelWrapper) {
        // No argument is checked for null here, but the close listener checks controllerListener
        // before calling it.
        this.desktop = desktop;
        this.controllerListener = controllerListener;
        this.miscSettings = miscSettings;
        this.wizardLabelWrapper = wizardLabelWrapper;

        // DOCKKEY_NODES_CLIENT_VIEW is a static key shared through DockKeys, so these settings
        // apply wherever that key is used, and getDockKey returns it.
        DockKeys.DOCKKEY_NODES_CLIENT_VIEW.setName(Resources.getString(getClass(), "title"));
        DockKeys.DOCKKEY_NODES_CLIENT_VIEW.setFloatEnabled(true);
        DockKeys.DOCKKEY_NODES_CLIENT_VIEW.setAutoHideEnabled(false);

        // Registered on the desktop, so it receives state changes of every dockable there; only
        // the closing of this view triggers any action.
        dockableStateChangeListener = new DockableStateChangeListener() {
            @Override
            public void dockableStateChanged(DockableStateChangeEvent event) {
                LOGGER
                    .info("The state has changed, newState: {}, prevState: {}", event.getNewState(),
                        event.getPreviousState());
                DockableState newState = event.getNewState();
                // Other dockables' changes, and this view's own non-closed states, are only
                // logged.
                if (newState.getDockable().equals(NodesClientView.this) && newState.isClosed()) {
                    LOGGER.info("The NodesClientView is closed.");
                    // The listener removes itself from inside its own callback, so a later close
                    // event of another dockable no longer reaches this view.
                    desktop.removeDockableStateChangeListener(dockableStateChangeListener);
                    // Unregistered, so the desktop no longer finds the closed view by its key and the next start
                    // opens a new one.
                    desktop.unregisterDockable(NodesClientView.this);

                    if (dockableSelectionListener != null) {
                        desktop.removeDockableSelectionListener(dockableSelectionListener);
                        dockableSelectionListener = null;
                    }

                    // The controller is told last, after the desktop has dropped all references to
                    // this view.
                    if (controllerListener != null) {
                        LOGGER.info("Close the view.");
                        controllerListener.viewClosed();
                    }
                }
            }
        };
        // Added in the constructor, so closing is tracked even if initComponents never runs.
        desktop.addDockableStateChangeListener(dockableStateChangeListener);
    }

    /**
     * Has to run before prepareModel and before any file or node action, since it creates the
     * buttons, the three models and the tree table those methods use. Returns the panel that
     * getComponent hands to the desktop.
     */
    public JComponent initComponents() {
        FormBuilder dialogBuilder = null;

        // set false to disable the debug panel
        boolean debugDialog = false;

        // create form debug panel
        if (debugDialog) {
            // Both branches use the same column and row specs and differ only in the panel type.
            JPanel panel = new FormDebugPanel();
            dialogBuilder =
                FormBuilder.create().columns(ENCODED_DIALOG_COLUMN_SPECS).rows(ENCODED_DIALOG_ROW_SPECS).panel(panel);
        }
        else {
            JPanel panel = new JPanel(new BorderLayout());
            dialogBuilder =
                FormBuilder.create().columns(ENCODED_DIALOG_COLUMN_SPECS).rows(ENCODED_DIALOG_ROW_SPECS).panel(panel);

        }
        dialogBuilder.border(Paddings.DIALOG);

        // The buttons must exist before the bar below adds them.
        createToolbarButtons();

        // create the button bar on top
        FormBuilder buttonBarBuilder =
            FormBuilder.create().columns("pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref").rows("pref");
        buttonBarBuilder.add(loadFromFileButton).xy(1, 1);
        buttonBarBuilder.add(saveToFileButton).xy(3, 1);
        buttonBarBuilder.add(loadFromNodeButton).xy(5, 1);
        buttonBarBuilder.add(saveToNodeButton).xy(7, 1);
        buttonBarBuilder.add(clearAllOnNodeButton).xy(9, 1);

        JPanel buttons = buttonBarBuilder.build();
        // The bar takes row 1 across all five dialog columns.
        dialogBuilder.add(buttons).xyw(1, 1, 5);

        // provide list for all accessory nodes
        accessoryListModel = new ArrayListModel<>();

        accessoryAspectTreeTableModel = new AccessoryAspectTreeTableModel<>(accessoryListModel);
        accessorySortableTreeTableModel = new AccessorySortableTreeTableModel(accessoryAspectTreeTableModel);

        // Called by the tree table with a row and an action. prepareCv yields at most one
        // variable, and an empty list means the row has no valid mapping, so an
        // InvalidMappingException is thrown back to the caller. A read goes to
        // readAccessoryMapping and every other action goes to writeAccessoryMapping; in both cases
        // the node's answer is merged into the tree.
        BiConsumer<AspectRow, MappingAction> writeConsumer = (aspectRow, action) -> {
            LOGGER.info("Write current aspectRow: {}, action: {}", aspectRow, action);

            List<ConfigurationVariable> configVariables = new LinkedList<>();
            prepareCv(configVariables, aspectRow, action);
            if (CollectionUtils.isNotEmpty(configVariables)) {
                // The read action sends the command with a null value. Create and delete write a
                // value, as prepareCv sets it.
                if (MappingAction.read == action) {
                    AccessoryAspectMapping accessoryAspectMapping =
                        controllerListener.readAccessoryMapping(configVariables);
                    applyDccAccessoryAspectMapping(accessoryAspectMapping);
                }
                else {
                    AccessoryAspectMapping accessoryAspectMapping =
                        controllerListener.writeAccessoryMapping(configVariables);
                    applyDccAccessoryAspectMapping(accessoryAspectMapping);
                }
            }
            else {
                LOGGER.warn("No configuration variables to write available.");
                // The exception leaves the consumer, so the table code that invoked it receives
                // the failure.
                throw new InvalidMappingException("Action failed.");
            }
        };
        treeTable = new AspectMappingTreeTable(accessorySortableTreeTableModel, writeConsumer);
        treeTable.setSortable(true);
        // The anonymous subclass only adds a serialVersionUID; filtering and the native renderer
        // are switched on below.
        AutoFilterTableHeader header = new AutoFilterTableHeader(treeTable) {
            private static final long serialVersionUID = 1L;
        };
        header.setAutoFilterEnabled(true);
        header.setUseNativeHeaderRenderer(true);
        treeTable.setTableHeader(header);
        treeTable.adjustRowHeight();

        // Inserted at index 0, so this listener comes first among the header's mouse listeners; it
        // consumes the click that it handles.
        JideSwingUtilities.insertMouseListener(header, new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getSource() instanceof CellStyleTableHeader) {
                    CellStyleTableHeader _header = (CellStyleTableHeader)e.getSource();
                    Point p = e.getPoint();
                    // A click counts only on column index 0 and less than 20 pixels from the
                    // header's left edge; clicks anywhere else pass through untouched.
                    int index = _header.originalColumnAtPoint(p);
                    if (_header.getTable() != null) {
                        if (index == 0) {
                            // click on the expand icon area of the first column
                            if (p.x < 20) {
                                LOGGER.info("Collapse/Expand all items.");
                                // The flag is read before it is flipped. If it was true, the tree
                                // is expanded and the flag becomes false; if it was false, the
                                // tree is collapsed and the flag becomes true.
                                boolean isCollapsed = accessorySortableTreeTableModel.isCollapsed();
                                accessorySortableTreeTableModel.setCollapsed(!isCollapsed);

                                if (isCollapsed) {
                                    treeTable.expandAll();
                                }
                                else {
                                    treeTable.collapseAll();
                                }

                                e.consume();
                            }
                        }
                    }
                }
            }
        }, 0);

        // Names for DCC aspects 0 and 1. The renderer below shows other aspect numbers as numbers.
        String[] dccAspectNames = {
            Resources.getString(NodesClientView.class, "aspect-0"),
            Resources.getString(NodesClientView.class, "aspect-1")
        };
        // Both registrations are global to the JIDE managers under their context keys, so every
        // table cell that uses those contexts picks them up. The editor factory builds a new
        // editor each time one is requested.
        ObjectConverterManager.registerConverter(Integer.class, new DccAspectConverter(dccAspectNames),
            DccAspectConverter.CONTEXT);
        CellEditorManager.registerEditor(Integer.class, () -> new DccAspectCellEditor(dccAspectNames),
            DccAspectCellEditor.CONTEXT);

        // Value 0 shows the first name and 1 the second, while 2 shows "2", -1 shows "-1" and null
        // shows an empty cell. The instanceof test keeps non-Integer values to their toString.
        DefaultTableCellRenderer dccAspectCellRenderer = new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void setValue(Object value) {
                if (value instanceof Integer && (Integer)value >= 0 && (Integer)value < dccAspectNames.length) {
                    Integer aspectNumber = (Integer)value;
                    value = dccAspectNames[aspectNumber];
                }
                setText(value == null ? "" : value.toString());
            }
        };
        // Registered for the DccAspect type under the editor's context, so the cells that use
        // DccAspectCellEditor render with these names.
        CellRendererManager.registerRenderer(DccAspect.class, dccAspectCellRenderer, DccAspectCellEditor.CONTEXT);

        // setup the editor for the dcc accessory column
        CellEditorManager.registerEditor(DccAccessory.class, () -> {
            IntegerCellEditor editor = new IntegerCellEditor();
            editor.setMinInclusive(1);
            editor.setMaxInclusive(31);
            return editor;
        });
        // setup the renderer for the dcc accessory column
        DefaultTableCellRenderer dccAccessoryCellRenderer = new DefaultTableCellRenderer();
        // Right-aligns the accessory numbers, as numbers are usually shown.
        dccAccessoryCellRenderer.setHorizontalAlignment(SwingConstants.TRAILING);
        CellRendererManager.registerRenderer(DccAccessory.class, dccAccessoryCellRenderer);

        // The same class serves as renderer and editor for the action column: the renderer is one
        // shared instance, and the editor factory makes a new one each time.
        CellRendererManager.registerRenderer(MappingAction.class, new ButtonsCellEditorRenderer());
        CellEditorManager.registerEditor(MappingAction.class, () -> {
            return new ButtonsCellEditorRenderer();
        });

        // Built once and returned for every popup; customizeMenuItems fills it again on each
        // opening.
        AspectMappingTableMenu aspectMappingTableMenu = new AspectMappingTableMenu(this);
        new TablePopupMenuInstaller(treeTable) {
            @Override
            protected JPopupMenu createPopupMenu() {
                return aspectMappingTableMenu;
            }

            @Override
            protected void customizeMenuItems(JTable table, JPopupMenu popup, int clickingRow, int clickingColumn) {
                LOGGER.info("Customize the popup menu, clickingRow: {}", clickingRow);
                super.customizeMenuItems(table, popup, clickingRow, clickingColumn);

                // Everything in the menu is removed on each opening, including what the default
                // handling added. A click on no row (-1) or on a node or accessory row therefore
                // gives an empty menu.
                popup.removeAll();
                if (clickingRow > -1) {
                    // The clicked row is selected, so the row the menu acts on is also the
                    // highlighted one.
                    table.setRowSelectionInterval(clickingRow, clickingRow);

                    // The row object is taken from the sortable model found in the table's wrapper
                    // chain; only an AspectRow gets the add and delete items.
                    SortableTreeTableModel actualFilterableTableModel =
                        (SortableTreeTableModel)TableModelWrapperUtils.getActualTableModel(treeTable.getModel(),
                            SortableTreeTableModel.class);

                    Row row = actualFilterableTableModel.getRowAt(clickingRow);
                    if (row instanceof AspectRow) {
                        popup.add(aspectMappingTableMenu.getAddMappingItem((AspectRow)row));
                        popup.add(aspectMappingTableMenu.getDeleteMappingItem((AspectRow)row));
                    }
                }
            }

        };

        // The fourth column (index 3) is fixed at 80 pixels: equal minimum, maximum and preferred
        // widths stop the user from resizing it.
        TableColumn column = treeTable.getColumnModel().getColumn(3);
        int columnWidth = 80;
        column.setPreferredWidth(columnWidth);
        column.setMaxWidth(columnWidth);
        column.setMinWidth(columnWidth);

        // Typing in the table searches column 0. Accessory rows are matched by their name and
        // other rows by the default string conversion.
        TableSearchable searchable = new TableSearchable(treeTable) {
            @Override
            protected String convertElementToString(Object item) {
                if (item instanceof AccessoryRow) {
                    return ((AccessoryRow)item).getName();
                }
                else {
                    return super.convertElementToString(item);
                }
            }
        };
        searchable.setMainIndex(0);

        // for table rollover an animation
        RolloverTableUtils.install(treeTable);

        JScrollPane scrollTree = new JScrollPane(treeTable);
        JideScrollPane scrollPane = new JideScrollPane(scrollTree);

        overlayTable = new DefaultOverlayable(scrollPane);

        // Its preferred size is fixed at 60 by 60 pixels, so the overlay draws it at that size
        // over the table.
        progressPanel = new InfiniteProgressPanel(3d) {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(60, 60);
            }
        };
        overlayTable.addOverlayComponent(progressPanel);
        progressPanel.stop();
        // The overlay is visible while the tree is still empty; prepareModel hides it after adding
        // the rows.
        overlayTable.setOverlayVisible(true);

        // The table goes in row 3 across all five columns; that row is the one that grows.
        dialogBuilder.add(overlayTable).xyw(1, 3, 5);

        contentPanel = dialogBuilder.build();
        return contentPanel;
    }

    /**
     * Returns the shared static key that the constructor gave its name, float and auto-hide
     * settings.
     */
    @Override
    public DockKey getDockKey() {
        return DockKeys.DOCKKEY_NODES_CLIENT_VIEW;
    }

    /**
     * Null until initComponents has built the panel.
     */
    @Override
    public Component getComponent() {
        return contentPanel;
    }

    /**
     * The two file buttons start enabled. The three node buttons start disabled and are switched
     * only through setNodeAccessSupported.
     */
    private void createToolbarButtons() {
        // create the load from file button
        loadFromFileButton =
            ButtonUtils.makeNavigationButton("loadfromfile.png", "/16x16", LOAD.toLowerCase(),
                Resources.getString(getClass(), "button.loadfromfile"),
                Resources.getString(getClass(), "button.loadfromfile.alttext"));
        loadFromFileButton.setEnabled(true);
        loadFromFileButton.addActionListener(e -> loadAccessoryMappingFromFile());

        saveToFileButton =
            ButtonUtils.makeNavigationButton("savetofile.png", "/16x16", SAVE.toLowerCase(),
                Resources.getString(getClass(), "button.savetofile"),
                Resources.getString(getClass(), "button.savetofile.alttext"));
        saveToFileButton.setEnabled(true);
        saveToFileButton.addActionListener(e -> saveAccessoryMapping());

        // create the load from node button
        loadFromNodeButton =
            ButtonUtils.makeNavigationButton("loadfromnode.png", "/16x16", LOAD.toLowerCase(),
                Resources.getString(getClass(), "button.loadfromnode"),
                Resources.getString(getClass(), "button.loadfromnode.alttext"));
        loadFromNodeButton.setEnabled(false);
        loadFromNodeButton.addActionListener(e -> loadAccessoryMappingFromNode());

        saveToNodeButton =
            ButtonUtils.makeNavigationButton("savetonode.png", "/16x16", SAVE.toLowerCase(),
                Resources.getString(getClass(), "button.savetonode"),
                Resources.getString(getClass(), "button.savetonode.alttext"));
        saveToNodeButton.setEnabled(false);
        saveToNodeButton.addActionListener(e -> saveAccessoryMappingToNode());

        clearAllOnNodeButton =
            ButtonUtils.makeNavigationButton("clearallonnode.png", "/16x16", CLEAR_ALL.toLowerCase(),
                Resources.getString(getClass(), "button.clearallonnode"),
                Resources.getString(getClass(), "button.clearallonnode.alttext"));
        clearAllOnNodeButton.setEnabled(false);
        clearAllOnNodeButton.addActionListener(e -> clearAccessoryMappingOnNode());
    }

    /**
     * Before initComponents the buttons are null and the call has no effect. The buttons created
     * later then start disabled whatever was passed here.
     */
    public void setNodeAccessSupported(boolean nodeAccessSupported) {
        if (saveToNodeButton != null) {
            saveToNodeButton.setEnabled(nodeAccessSupported);
        }
        if (loadFromNodeButton != null) {
            loadFromNodeButton.setEnabled(nodeAccessSupported);
        }
        if (clearAllOnNodeButton != null) {
            clearAllOnNodeButton.setEnabled(nodeAccessSupported);
        }
    }

    /**
     * Rebuilds the whole tree from the provider. A null provider, or one whose nodes have no
     * accessories, leaves the tree empty. Nodes without accessories are skipped.
     */
    public void prepareModel(final NodeProvider nodeProvider) {
        LOGGER.info("Prepare the model, nodeProvider: {}", nodeProvider);
        final List<AccessoryNode> accessoryNodes = new LinkedList<>();
        if (nodeProvider != null) {
            for (NodeInterface node : nodeProvider.getNodes()) {
                if (node.hasAccessories()) {
                    AccessoryNode accessoryNode = createAccessoryNode(node);
                    accessoryNodes.add(accessoryNode);
                }
            }
        }

        // Old rows go before the new ones are added, so calling this again replaces the tree
        // instead of appending to it.
        accessoryListModel.clear();
        // With the flag set to true, the next click on the header's expand area expands all rows.
        accessorySortableTreeTableModel.setCollapsed(true);
        for (AccessoryNode accessoryNode : accessoryNodes) {
            LOGGER.info("Add accessoryNode: {}", accessoryNode);

            NodeRow nodeRow = new NodeRow(accessoryNode);
            accessoryAspectTreeTableModel.addRow(nodeRow);
            for (NodesAccessoryAspect accessoryAspect : accessoryNode.getAccessories()) {

                AccessoryRow accessoryRow = new AccessoryRow(accessoryAspect);
                accessoryAspectTreeTableModel.addRow(nodeRow, accessoryRow);

                // Without aspect objects, one placeholder row with a null aspect is made per
                // aspect number. For example, a total of 3 gives rows for aspects 0, 1 and 2.
                if (CollectionUtils.isEmpty(accessoryAspect.getAspects())) {
                    LOGGER.warn("No aspects available.");

                    for (int aspectNumber = 0; aspectNumber < accessoryAspect.getTotalAspects(); aspectNumber++) {

                        AspectRow aspectRow = new AspectRow(accessoryAspect, aspectNumber, null);
                        accessoryAspectTreeTableModel.addRow(accessoryRow, aspectRow);
                    }
                }
                else {
                    // Aspect numbers here are positions in the aspect list, starting at 0, not
                    // values read from the aspects.
                    int aspectNumber = 0;
                    for (AccessoryAspect aspect : accessoryAspect.getAspects()) {

                        AspectRow aspectRow = new AspectRow(accessoryAspect, aspectNumber, aspect);
                        accessoryAspectTreeTableModel.addRow(accessoryRow, aspectRow);

                        aspectNumber++;
                    }
                }
            }
        }

        // Hidden only at the end of this method, so the overlay stays up until the first call.
        overlayTable.setOverlayVisible(false);
    }

    /**
     * Turns each of the node's accessories into a NodesAccessoryAspect carrying its labeled aspect
     * list and its total aspect count, and wraps them all in one AccessoryNode.
     */
    private AccessoryNode createAccessoryNode(final NodeInterface node) {

        List<NodesAccessoryAspect> accessoryAspects = new LinkedList<>();
        for (Accessory accessory : node.getAccessories()) {

            AccessoryLabel accessoryLabel = getAccessoryAspectsLabels(node, accessory.getId());

            List<AccessoryAspect> aspectList = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(accessory.getAspects())) {
                // The macro list is used only to check that a macro id is in range.
                List<Macro> macros = node.getMacros();

                // provide macroRef for every aspect
                MacroRef[] aspects = accessory.getAspects().toArray(new MacroRef[] {});
                // The row index is the aspect's position in the accessory's list, and skipped
                // entries leave gaps. For example, macro refs [id 0, null, id 2] with three macros
                // give aspects for rows 0 and 2 only.
                for (int row = 0; row < aspects.length; row++) {
                    MacroRef currentMacro = aspects[row];
                    if (currentMacro != null && currentMacro.getId() != null) {

                        int macroNumber = currentMacro.getId();
                        LOGGER.info("Adding new aspect, row: {}, macroNumber: {}", row, macroNumber);
                        // Only ids from 0 up to one less than the number of macros are accepted;
                        // other ids add no aspect.
                        if (macroNumber > -1 && macroNumber < macros.size()) {

                            AccessoryAspectMacro accessoryAspect = new AccessoryAspectMacro(row, currentMacro);
                            accessoryAspect.setLabel(getAccessoryAspectLabel(accessoryLabel, row));

                            aspectList.add(accessoryAspect);
                        }
                    }
                }
            }
            else if (accessory.getTotalAspects() > 0) {
                // provide immutable aspects without macro
                int totalAspects = accessory.getTotalAspects();
                if (totalAspects > 0) {
                    for (int row = 0; row < totalAspects; row++) {

                        AccessoryAspectMacro accessoryAspect = new AccessoryAspectMacro(row, null);
                        accessoryAspect.setLabel(getAccessoryAspectLabel(accessoryLabel, row));
                        accessoryAspect.setImmutableAccessory(true);

                        aspectList.add(accessoryAspect);
                    }
                }
            }
            else {
                // The accessory still gets a NodesAccessoryAspect, just with an empty aspect list.
                LOGGER.warn("No aspects available for accessory: {}", accessory);
            }

            // The total passed is the accessory's own count, which can exceed the list size when
            // macro refs were skipped.
            NodesAccessoryAspect accessoryAspect =
                new NodesAccessoryAspect(node, accessory, accessory.getTotalAspects(), aspectList);
            accessoryAspects.add(accessoryAspect);

        }

        final AccessoryNode accessoryNode = new AccessoryNode(node, accessoryAspects);
        return accessoryNode;
    }

    /**
     * Loads the labels afresh on every call, which createAccessoryNode does once per accessory.
     */
    private NodeLabels getNodeLabels(final NodeInterface node) {
        WizardLabelFactory wizardLabelFactory = wizardLabelWrapper.getWizardLabelFactory();
        NodeLabels nodeLabels = wizardLabelFactory.loadLabels(node.getUniqueId());
        return nodeLabels;
    }

    /**
     * Returns null when the node has no labels; callers then receive null labels for every aspect.
     */
    public AccessoryLabel getAccessoryAspectsLabels(final NodeInterface node, int accessoryId) {
        NodeLabels nodeLabels = getNodeLabels(node);
        if (nodeLabels == null) {
            LOGGER.warn("No node labels avaialble.");
            return null;
        }

        return AccessoryLabelUtils.getAccessoryLabel(nodeLabels, accessoryId);
    }

    /**
     * Null labels, or no label at the index, give null; the aspect then has no label set.
     */
    private String getAccessoryAspectLabel(AccessoryLabel labels, int aspectIndex) {
        if (labels != null) {
            BaseLabel baseLabel = AccessoryLabelUtils.getAccessoryAspectLabel(labels, aspectIndex);
            if (baseLabel != null) {
                String labelString = baseLabel.getLabel();
                LOGGER.info("Found the aspect label: {}", labelString);
                return labelString;
            }
        }

        return null;
    }

    /**
     * Keeps, in model order, only the AspectRow entries among the model's rows that hold a valid
     * mapping. Both the file save and the node save use this list.
     */
    private List<AspectRow>
        collectAspectRows(final AccessoryAspectTreeTableModel<DefaultExpandableRow> treeTableModel) {
        List<AspectRow> aspectRows = new LinkedList<>();

        // iterate over all model rows
        List<DefaultExpandableRow> rows = treeTableModel.getRows();
        for (DefaultExpandableRow row : rows) {

            LOGGER.info("Current row: {}", row);
            if (row instanceof AspectRow) {
                LOGGER.info("Current row is a aspect row: {}", row);
                AspectRow aspectRow = (AspectRow)row;
                if (aspectRow.hasValidMapping()) {
                    aspectRows.add(aspectRow);
                }
            }
        }

        return aspectRows;
    }

    /**
     * Peels the table's model wrappers to reach the base tree model: the filterable wrapper is
     * checked first, then the sortable one. Any other model chain throws IllegalArgumentException.
     */
    private AccessoryAspectTreeTableModel<DefaultExpandableRow> getTreeTableModel() {
        TableModel model = treeTable.getModel();

        // check if model is filtered
        if (model instanceof FilterableTreeTableModel) {
            model = ((FilterableTreeTableModel)model).getActualModel();
        }

        // check if model is sorted
        if (model instanceof SortableTreeTableModel) {
            model = ((SortableTreeTableModel)model).getActualModel();
        }

        if (model instanceof AccessoryAspectTreeTableModel) {
            @SuppressWarnings("unchecked")
            AccessoryAspectTreeTableModel<DefaultExpandableRow> treeTableModel =
                (AccessoryAspectTreeTableModel<DefaultExpandableRow>)model;
            return treeTableModel;
        }
        else {
            throw new IllegalArgumentException("The tableModel is not a AccessoryAspectTreeTableModel.");
        }
    }

    /**
     * With no valid aspect row, nothing happens and no dialog appears. Otherwise the JSON text is
     * built before the dialog, so a conversion failure is only logged and no dialog appears.
     */
    private void saveAccessoryMapping() {
        List<AspectRow> aspectRows = collectAspectRows(getTreeTableModel());

        if (!aspectRows.isEmpty()) {

            // Only the Java time module is registered for writing; the file loader also registers
            // the JDK 8 module.
            ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());

            AccessoryAspectMapping accessoryAspectMapping = new AccessoryAspectMapping();
            // iterate over all aspect rows
            for (AspectRow aspectRow : aspectRows) {
                DccAccessoryAspectMapping dccAccessoryAspectMapping = new DccAccessoryAspectMapping();

                // The DCC part of each entry holds the row's address and DCC aspect.
                DccAccessoryAspect dccAccessoryAspect = new DccAccessoryAspect()
                    .withDccAccessoryAddress(aspectRow.getDccAccessoryAddress())
                    .withAspectNumber(aspectRow.getDccAspect());
                dccAccessoryAspectMapping.setDccAccessoryAspect(dccAccessoryAspect);

                // The unique id is stored as a hex string; the loader parses it back with
                // parseHexUniqueId.
                String uniqueId = ByteUtils.formatHexUniqueId(aspectRow.getUniqueId());

                // The node part of each entry holds the unique id, the accessory and aspect
                // numbers, and both labels, so a file can be matched back to rows by those
                // numbers.
                CalnevanAccessoryAspect calnevanAccessoryAspect = new CalnevanAccessoryAspect().withUniqueId(uniqueId)
                    .withAccessoryNumber(aspectRow.getAccessoryNumber()).withAspectNumber(aspectRow.getAspectNumber())
                    .withAccessoryLabel(aspectRow.getAccessoryLabel()).withAspectLabel(aspectRow.getAspectLabel());
                dccAccessoryAspectMapping.setCalnevanAccessoryAspect(calnevanAccessoryAspect);

                accessoryAspectMapping.getMappings().add(dccAccessoryAspectMapping);
            }

            try {

                final String mapping =
                    objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(accessoryAspectMapping);

                LOGGER.info("The mapping: {}", mapping);

                final Frame parentComponent = JideSwingUtilities.getFrame(contentPanel);
                final String storedWorkingDirectory = miscSettings.getNodesConfigDir();
                FileDialog dialog =
                    new FileDialog(parentComponent, FileDialog.SAVE, storedWorkingDirectory, "accessoryNodesMapping.json",
                        new FileFilter[] { getJsonFileFilter() }) {
                        @Override
                        public void approve(String fileName) {
                            LOGGER.info("Save accessory nodes mapping, fileName: {}", fileName);
                            File file = new File(fileName);
                            // The directory is stored before writing, so it is remembered even if
                            // the write then fails; write errors are only logged.
                            miscSettings.setNodesConfigDir(file.getParent());
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                IOUtils.write(mapping, fos, StandardCharsets.UTF_8);
                                fos.flush();
                            }
                            catch (IOException ex) {
                                LOGGER.warn("Write accessory node mapping to file failed.", ex);
                            }
                        }
                    };
                dialog.showDialog();
            }
            catch (JsonProcessingException ex) {
                LOGGER.warn("Convert to JSON failed.", ex);
            }
        }
    }

    /**
     * Replaces the current mappings with those in a chosen JSON file. The tree's mappings are
     * cleared inside approve before the file is parsed, so a file that fails to parse leaves the
     * tree cleared; every exception is only logged.
     */
    private void loadAccessoryMappingFromFile() {

        final Frame parentComponent = JideSwingUtilities.getFrame(contentPanel);
        final String storedWorkingDirectory = miscSettings.getNodesConfigDir();
        FileDialog dialog =
            new FileDialog(parentComponent, FileDialog.OPEN, storedWorkingDirectory, "accessoryNodesMapping.json",
                new FileFilter[] { getJsonFileFilter() }) {
                @Override
                public void approve(String selectedFile) {
                    File file = new File(selectedFile);
                    try (FileInputStream fis = new FileInputStream(file)) {

                        ObjectMapper objectMapper =
                            new ObjectMapper().registerModule(new Jdk8Module()).registerModule(new JavaTimeModule());

                        // clear the existing mappings
                        clearAllDccAccessoryAspectMapping();

                        AccessoryAspectMapping accessoryAspectMapping =
                            objectMapper.readValue(fis, AccessoryAspectMapping.class);
                        LOGGER.info("Loaded accessoryAspectMapping: {}", accessoryAspectMapping);

                        // The directory is remembered only after the file has parsed.
                        miscSettings.setNodesConfigDir(file.getParent());

                        applyDccAccessoryAspectMapping(accessoryAspectMapping);
                    }
                    catch (Exception ex) {
                        LOGGER.warn("Open file failed.", ex);
                    }
                }
            };
        dialog.showDialog();
    }

    /**
     * A new filter for .json files on each call.
     */
    private FileFilter getJsonFileFilter() {
        return new FileNameExtensionFilter(ACCESSORYNODES_MAPPING_DESCRIPTION, JSON_EXTENSION);
    }

    /**
     * Sends every valid row as an "AME" create command in one write call and merges the node's
     * answer into the tree. With no valid rows nothing is sent.
     */
    private void saveAccessoryMappingToNode() {
        List<AspectRow> aspectRows = collectAspectRows(getTreeTableModel());

        if (!aspectRows.isEmpty()) {
            LOGGER.info("Write the aspect mapping to the node.");

            List<ConfigurationVariable> configVariables = new LinkedList<>();

            // iterate over the aspect rows to build the configuration variables
            for (AspectRow aspectRow : aspectRows) {
                prepareCv(configVariables, aspectRow, MappingAction.create);
            }

            AccessoryAspectMapping accessoryAspectMapping = controllerListener.writeAccessoryMapping(configVariables);
            applyDccAccessoryAspectMapping(accessoryAspectMapping);
        }
    }

    /**
     * Sends the "AMR *" command with an empty value in a single write; the answer only decides
     * which dialog is shown, and the tree is left unchanged. The node load sends the same command
     * with a null value.
     */
    private void clearAccessoryMappingOnNode() {
        LOGGER.info("Delete all aspect mappings on the node.");

        List<ConfigurationVariable> configVariables = new LinkedList<>();

        String aspectMappingWriteCommand = "AMR *";
        String aspectMappingAction = "";
        ConfigurationVariable cv = new ConfigurationVariable(aspectMappingWriteCommand, aspectMappingAction);
        configVariables.add(cv);

        // True shows the success dialog. Any other value shows the error dialog.
        final Consumer<Boolean> resultCallback = successful -> {
            if (Boolean.TRUE.equals(successful)) {
                TaskDialogs.inform(JOptionPane.getFrameForComponent(desktop),
                    Resources.getString(NodesClientView.class, "delete-all-mappings-passed.instruction"),
                    Resources.getString(NodesClientView.class, "delete-all-mappings-passed.text"));
            }
            else {
                TaskDialogs.error(JOptionPane.getFrameForComponent(desktop),
                    Resources.getString(NodesClientView.class, "delete-all-mappings-failed.instruction"),
                    Resources.getString(NodesClientView.class, "delete-all-mappings-failed.text"));
            }
        };

        AccessoryAspectMapping accessoryAspectMapping = controllerListener.writeAccessoryMapping(configVariables);
        evaluateRangeDeleteAll(accessoryAspectMapping, resultCallback);
    }

    /**
     * Adds at most one "AME" command for the row. A row without a valid mapping adds nothing, so
     * callers must treat an empty list as nothing to send. Read sends no value, delete an empty
     * value; create sends "1".
     */
    private void prepareCv(final List<ConfigurationVariable> configVariables, final AspectRow aspectRow,
        final MappingAction action) {

        // The five values are read before the validity check, but they are used only when the
        // mapping is valid.
        long uniqueId = aspectRow.getUniqueId();
        Integer accessoryNumber = aspectRow.getAccessoryNumber();
        Integer aspectNumber = aspectRow.getAspectNumber();
        Integer dccAddress = aspectRow.getDccAccessoryAddress();
        Integer dccAspect = aspectRow.getDccAspect();

        String aspectMappingAction;

        if (aspectRow.hasValidMapping()) {

            String aspectMappingValue =
                AspectMappingUtils.prepareAspectMapping(uniqueId, accessoryNumber, aspectNumber, dccAddress,
                    dccAspect);
            String aspectMappingWriteCommand = "AME " + aspectMappingValue;
            // Read gives null, delete gives "", and create or any other action gives "1".
            aspectMappingAction =
                (action == MappingAction.read) ? null : (action == MappingAction.delete) ? "" : "1";

            ConfigurationVariable cv = new ConfigurationVariable(aspectMappingWriteCommand, aspectMappingAction);
            configVariables.add(cv);

        }
        else {
            LOGGER.info("The mapping of the aspect row is not valid: {}", aspectRow);
        }
    }

    /**
     * Clears every mapping shown in the tree, then asks the node for all its mappings with "AMR *"
     * and a null value, and merges the answer.
     */
    private void loadAccessoryMappingFromNode() {
        LOGGER.info("Load the accessory mapping from the node.");

        // clear the existing mappings
        clearAllDccAccessoryAspectMapping();
        // and now load the mappings from the node
        String aspectMappingReadRangeCommand = "AMR *";
        List<ConfigurationVariable> configVariables = new LinkedList<>();
        ConfigurationVariable cv = new ConfigurationVariable(aspectMappingReadRangeCommand, null);
        configVariables.add(cv);

        AccessoryAspectMapping accessoryAspectMapping = controllerListener.readAccessoryMapping(configVariables);
        applyDccAccessoryAspectMapping(accessoryAspectMapping);
    }

    /**
     * Resets all aspect rows to no mapping and folds duplicate rows, so that each aspect keeps a
     * single row.
     */
    private void clearAllDccAccessoryAspectMapping() {

        // clear the complete model
        for (DefaultExpandableRow row : accessoryListModel) {
            if (row instanceof NodeRow) {
                NodeRow nodeRow = (NodeRow)row;

                if (nodeRow.hasChildren()) {

                    List<Row> nodeChildren = nodeRow.getChildren();
                    for (Row nodeRowChild : nodeChildren) {
                        if (nodeRowChild instanceof AccessoryRow) {
                            AccessoryRow accessoryRow = (AccessoryRow)nodeRowChild;
                            List<Row> accessoryChildren = accessoryRow.getChildren();
                            if (accessoryChildren != null) {
                                // The loop walks a copy, because removeChild changes the
                                // accessory's real child list during the loop.
                                List<Row> saveAccessoryChildren = new ArrayList<>(accessoryChildren);

                                // remove the adjacent duplicate rows, the first row of each aspect is kept
                                AspectRow prevAspectRow = null;
                                // prevAspectRow moves only to rows that are kept, so each row is
                                // compared with the kept row before it. For example, aspects [0,
                                // 0, 1, 1, 1, 2] become [0, 1, 2]. A run such as [0, 1, 0] is not
                                // adjacent and keeps both 0 rows.
                                for (Row accessoryRowChild : saveAccessoryChildren) {
                                    if (accessoryRowChild instanceof AspectRow) {
                                        AspectRow aspectRow = (AspectRow)accessoryRowChild;

                                        if (prevAspectRow != null
                                            && prevAspectRow.getAspectNumber().equals(aspectRow.getAspectNumber())) {
                                            if (prevAspectRow.getAccessoryNumber()
                                                .equals(aspectRow.getAccessoryNumber())) {
                                                LOGGER.info("Remove duplicate row: {}", aspectRow);
                                                accessoryRow.removeChild(aspectRow);
                                                continue;
                                            }
                                        }

                                        // clear all entry for aspect
                                        aspectRow.setValueAt(null, 1);
                                        aspectRow.setValueAt(null, 2);

                                        // Resets the dirty flag, as the apply method does after
                                        // writing values.
                                        aspectRow.setDirty(false);

                                        prevAspectRow = aspectRow;

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Evaluate the result of range delete all. Success indication:
     * <pre>
     * {
     *     "calnevan": {
     *         "mapping": [
     *             {
     *                 "additional-properties": {
     *                     "AMR *": ""
     *                 }
     *             }
     *         ]
     *     }
     * }
     * </pre>
     *
     * @param accessoryAspectMapping
     *            the mapping returned from the node
     * @param resultCallback
     *            the callback that receives {@code true} if success otherwise {@code false}
     */
    private void evaluateRangeDeleteAll(final AccessoryAspectMapping accessoryAspectMapping,
        final Consumer<Boolean> resultCallback) {

        // Exactly one mapping must come back. Any other count is only logged, the callback is
        // never called, and no dialog appears.
        if (accessoryAspectMapping.getMappings().size() == 1) {
            DccAccessoryAspectMapping mapping = accessoryAspectMapping.getMappings().get(0);
            // The single mapping must carry exactly one additional property, so the loop below
            // runs once.
            if (mapping.getAdditionalProperties().size() == 1) {
                for (Map.Entry<String, Object> entry : mapping.getAdditionalProperties().entrySet()) {
                    // Both key and value must match: for example, key "AMR *" with value "1"
                    // counts as failed. The key is built from two parts but equals "AMR *".
                    if (("AMR " + "*").equals(entry.getKey()) && ("").equals(entry.getValue())) {
                        LOGGER.info("Range delete all passed.");
                        resultCallback.accept(Boolean.TRUE);
                    }
                    else {
                        LOGGER.info("Range delete all failed.");
                        resultCallback.accept(Boolean.FALSE);
                    }
                }
            }
            else {
                LOGGER.warn("Received invalid result for range delete all.");
            }
        }
        else {
            LOGGER.warn("Received invalid result for range delete all.");
        }
    }

    /**
     * Merges mappings into the tree without removing rows. Each entry is matched to a node by
     * unique id with class bits ignored, then to an accessory by number, then to the first aspect
     * row with the same aspect number. Entries with no CalneVan side are skipped, such as range
     * results that only carry additional properties. Entries that match no row are dropped without
     * notice.
     */
    private void applyDccAccessoryAspectMapping(final AccessoryAspectMapping accessoryAspectMapping) {
        // iterate over the mapping
        AspectRow firstMappedAspectRow = null;
        // The first row that takes an entry is remembered across all entries so that it can be
        // scrolled into view at the end.
        for (DccAccessoryAspectMapping dccAccessoryAspectMapping : accessoryAspectMapping.getMappings()) {

            CalnevanAccessoryAspect calnevanAccessoryAspect = dccAccessoryAspectMapping.getCalnevanAccessoryAspect();
            DccAccessoryAspect dccAccessoryAspect = dccAccessoryAspectMapping.getDccAccessoryAspect();

            if (calnevanAccessoryAspect == null) {
                LOGGER.info("Skip current dccAccessoryAspectMapping: {}", dccAccessoryAspectMapping);
                continue;
            }

            // The hex string from the entry is turned back into a number, as it was written by the
            // file save.
            Long uniqueId = ByteUtils.parseHexUniqueId(calnevanAccessoryAspect.getUniqueId());

            LOGGER.info("Apply current dccAccessoryAspectMapping: {}", dccAccessoryAspectMapping);

            // find the matching accessory row for the aspect mapping
            for (DefaultExpandableRow row : accessoryListModel) {
                if (row instanceof NodeRow) {
                    NodeRow nodeRow = (NodeRow)row;

                    // Class bits are ignored in the comparison, so ids that differ only in those
                    // bits count as the same node. The node loop does not stop at a match.
                    if (NodeUtils.compareUniqueIdIgnoreClassbits(uniqueId, nodeRow.getUniqueId())) {
                        if (nodeRow.hasChildren()) {

                            List<Row> nodeChildren = nodeRow.getChildren();
                            for (Row nodeRowChild : nodeChildren) {
                                if (nodeRowChild instanceof AccessoryRow) {
                                    AccessoryRow accessoryRow = (AccessoryRow)nodeRowChild;
                                    // Objects.equals also matches a null accessory number against
                                    // a null id.
                                    if (Objects.equals(calnevanAccessoryAspect.getAccessoryNumber(),
                                        accessoryRow.getAccessoryId())) {

                                        List<Row> accessoryChildren = accessoryRow.getChildren();
                                        if (accessoryChildren != null) {

                                            // Counts the aspect rows seen so far, the current one
                                            // included. It is therefore the insert position
                                            // directly below the current row when all children are
                                            // aspect rows. For example, matching the third aspect
                                            // row gives 3.
                                            int aspectIndex = 0;
                                            for (Row accessoryRowChild : accessoryChildren) {
                                                if (accessoryRowChild instanceof AspectRow) {
                                                    AspectRow aspectRow = (AspectRow)accessoryRowChild;
                                                    aspectIndex++;

                                                    // The first aspect row with the entry's aspect
                                                    // number takes the entry; the break below stops the
                                                    // search of this accessory.
                                                    if (Objects.equals(calnevanAccessoryAspect.getAspectNumber(),
                                                        aspectRow.getAspectNumber())) {
                                                        LOGGER.info("Found row to update: {}", aspectRow);
                                                        // An entry without DCC side counts as one without
                                                        // address and aspect.
                                                        Integer dccAccessoryAddress = dccAccessoryAspect != null
                                                            ? dccAccessoryAspect.getDccAccessoryAddress() : null;
                                                        Integer dccAspect = dccAccessoryAspect != null
                                                            ? dccAccessoryAspect.getAspectNumber() : null;

                                                        // A row of the aspect that already holds the mapping is
                                                        // kept, so a mapping of a second row is not doubled. An
                                                        // answer without address and aspect (a deleted mapping)
                                                        // clears the row that it matches.
                                                        boolean deleted = dccAccessoryAddress == null && dccAspect == null;
                                                        // Searches this accessory for a row of the same
                                                        // aspect that already has exactly this address and
                                                        // DCC aspect. Nulls match nulls.
                                                        AspectRow sameAspectRow = findAspectRow(accessoryChildren,
                                                            aspectRow.getAspectNumber(), dccAccessoryAddress, dccAspect);
                                                        // For a deleted entry both tests fail because of
                                                        // !deleted, and the last branch sets the first row
                                                        // of the aspect to null address and null aspect.
                                                        if (sameAspectRow != null && !deleted) {
                                                            aspectRow = sameAspectRow;
                                                        }
                                                        // check if there is already a different valid mapping
                                                        else if (!deleted && aspectRow.hasValidMapping()
                                                            && (!aspectRow.getDccAccessoryAddress()
                                                                .equals(dccAccessoryAddress)
                                                                || !aspectRow.getDccAspect().equals(dccAspect))) {

                                                            // just insert a new row below
                                                            NodesAccessoryAspect accessoryAspect =
                                                                accessoryRow.getAccessoryAspect();
                                                            AccessoryAspect aspect = aspectRow.getAspect();
                                                            AspectRow newAspectRow = new AspectRow(accessoryAspect,
                                                                aspectRow.getAspectNumber(), aspect);
                                                            newAspectRow.setValueAt(dccAccessoryAddress, 1);
                                                            newAspectRow.setValueAt(dccAspect, 2);

                                                            LOGGER.info(
                                                                "Insert new aspect row: {}, aspectIndex: {}",
                                                                newAspectRow, aspectIndex);

                                                            accessoryAspectTreeTableModel.addRow(accessoryRow,
                                                                aspectIndex, newAspectRow);
                                                            aspectIndex++;
                                                        }
                                                        else {
                                                            // update the existing row
                                                            LOGGER.info(
                                                                "Update existing aspect row: {}, aspectIndex: {}",
                                                                aspectRow, aspectIndex);

                                                            // Reached for a reused matching row, a row without a
                                                            // valid mapping, or a deleted entry.
                                                            aspectRow.setValueAt(dccAccessoryAddress, 1);
                                                            aspectRow.setValueAt(dccAspect, 2);
                                                        }

                                                        aspectRow.setDirty(false);
                                                        if (firstMappedAspectRow == null) {
                                                            firstMappedAspectRow = aspectRow;
                                                        }

                                                        // One entry changes at most one row of this
                                                        // accessory; the loops over accessories and nodes go
                                                        // on.
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Expands the whole tree after every merge, even when no entry matched.
        treeTable.expandAll();

        if (firstMappedAspectRow != null) {
            // scroll the first mapped aspect row to visible
            AccessoryAspectTreeTableModel<DefaultExpandableRow> treeTableModel = getTreeTableModel();
            // The first mapped row is the row that holds the first mapping.
            int rowIndex = treeTableModel.getRowIndex(firstMappedAspectRow);
            treeTable.scrollRowToVisible(rowIndex);
        }
    }

    /**
     * @return the first aspect row with the aspect number, DCC accessory address and DCC aspect, or null
     */
    private static AspectRow findAspectRow(List<Row> rows, Integer aspectNumber, Integer dccAccessoryAddress,
        Integer dccAspect) {
        // aspectNumber must not be null, since equals is called on it. The DCC values may be null
        // and then match only rows whose values are null.
        return rows.stream().filter(AspectRow.class::isInstance).map(AspectRow.class::cast)
            .filter(row -> aspectNumber.equals(row.getAspectNumber())
                && Objects.equals(dccAccessoryAddress, row.getDccAccessoryAddress())
                && Objects.equals(dccAspect, row.getDccAspect()))
            .findFirst().orElse(null);
    }

    /**
     * Adds an empty row for the same aspect directly below the given one, so the aspect can take
     * one more mapping. The row's parent must be an AccessoryRow, or the cast fails. For example,
     * a row at child index 2 gets its new sibling at index 3.
     */
    public void addMapping(final AspectRow row) {
        LOGGER.info("Add mapping for aspectRow: {}", row);

        AccessoryRow accessoryRow = (AccessoryRow)row.getParent();
        int rowNumber = accessoryRow.getChildIndex(row);
        rowNumber++;

        NodesAccessoryAspect accessoryAspect = accessoryRow.getAccessoryAspect();
        AccessoryAspect aspect = row.getAspect();
        AspectRow aspectRow = new AspectRow(accessoryAspect, row.getAspectNumber(), aspect);

        accessoryAspectTreeTableModel.addRow(accessoryRow, rowNumber, aspectRow);
    }

    /**
     * Counts the rows under the same accessory that have the row's aspect and accessory numbers,
     * the row itself included. With one match, its values are cleared and the row stays. With
     * more, this row is removed and the others keep their mappings. With none, nothing changes.
     * The node itself is not changed here.
     */
    public void deleteMapping(AspectRow originalAspectRow) {
        LOGGER.info("Delete mapping for aspectRow: {}", originalAspectRow);

        AccessoryRow accessoryRow = (AccessoryRow)originalAspectRow.getParent();
        List<Row> accessoryChildren = accessoryRow.getChildren();
        if (accessoryChildren != null) {
            // The loop walks a copy of the children, so it reads a stable list.
            List<Row> saveAccessoryChildren = new ArrayList<>(accessoryChildren);

            List<Row> matchingAspectRows = new ArrayList<>();
            for (Row accessoryRowChild : saveAccessoryChildren) {
                if (accessoryRowChild instanceof AspectRow) {
                    AspectRow aspectRow = (AspectRow)accessoryRowChild;

                    if (originalAspectRow.getAspectNumber().equals(aspectRow.getAspectNumber())) {
                        if (originalAspectRow.getAccessoryNumber().equals(aspectRow.getAccessoryNumber())) {
                            LOGGER.info("Found duplicate row: {}", aspectRow);
                            matchingAspectRows.add(aspectRow);
                        }
                    }
                }
            }

            if (matchingAspectRows.size() == 1) {
                // clear all entry for aspect
                originalAspectRow.setValueAt(null, 1);
                originalAspectRow.setValueAt(null, 2);

                originalAspectRow.setDirty(false);
            }
            else if (matchingAspectRows.size() > 1) {
                accessoryRow.removeChild(originalAspectRow);
            }
        }
    }
}
