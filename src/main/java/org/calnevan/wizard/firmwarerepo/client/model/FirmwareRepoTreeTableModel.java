/*
 * Builds the data behind a JIDE tree table of firmware, merging entries from remote and local
 * repositories into one flat list of FirmwareModel objects and a two-level tree of ProductTreeNode
 * rows with FirmwareTreeNode children. setRemoteRepoContent and setLocalRepoContent can run in
 * either order. Each one names manufacturers from the NMRA map and products from the
 * LookupService, then matches each firmware against firmwareList by manufacturer, product and
 * version. A new entry is appended to the list and placed in the tree by addNode; an existing one
 * is updated and passed to checkSumCheck, which sets its update flag from the checksums. The
 * remaining overrides answer the table's queries for styles, editors, header icon and row spans.
 */
package org.calnevan.wizard.firmwarerepo.client.model;

import com.jgoodies.common.collect.ArrayListModel;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.CellPainter;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ContextSensitiveTableModel;
import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.swing.OverlayableIconsFactory;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.calnevan.api.json.types.firmware.FirmwareRepository;
import org.calnevan.api.json.types.firmware.FirmwareVersionType;
import org.calnevan.api.json.types.firmware.ProductsType;
import org.calnevan.jbidibc.core.schema.calnevan.products.ProductType;
import org.calnevan.jbidibc.decoder.schema.manufacturers.ManufacturerType;
import org.calnevan.jbidibc.decoder.schema.manufacturers.ManufacturersList;
import org.calnevan.jbidibc.decoder.schema.nmramanufacturers.NMRAManufacturersFactory;
import org.calnevan.wizard.api.LookupService;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.firmwarerepo.client.view.CollapsableCheckBoxIcon;
import org.calnevan.wizard.firmwarerepo.client.view.LastUpdateTableCellEditorRenderer;
import org.calnevan.wizard.firmwarerepo.client.view.LocalStorageTableCellEditorRenderer;
import org.calnevan.wizard.firmwarerepo.client.view.tree.FirmwareTreeNode;
import org.calnevan.wizard.firmwarerepo.client.view.tree.ProductTreeNode;
import org.calnevan.wizard.firmwarerepo.core.FirmwareRepoService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides the tree data, the model implements the JIDE style, context, header style and span
 * interfaces, so the table asks it for cell styles, editor contexts, the header icon and cell
 * spans per cell.
 */
public class FirmwareRepoTreeTableModel extends TreeTableModel<DefaultExpandableRow>
        implements StyleModel, ContextSensitiveTableModel, HeaderStyleModel, SpanModel {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(FirmwareRepoTreeTableModel.class);

    /**
     * The column indices must match the order of the names built in the constructor, because
     * getColumnName reads columnNames by the same index.
     */
    public static final int COLUMN_SELECTED = 0;

    public static final int COLUMN_MANUFACTURER = 1;

    public static final int COLUMN_PRODUCT = 2;

    public static final int COLUMN_VERSION = 3;

    public static final int COLUMN_STATUS = 4;

    public static final int COLUMN_ORIGIN = 5;

    public static final int COLUMN_RELEASE_DATE = 6;

    public static final int COLUMN_LAST_UPDATE = 7;

    public static final int COLUMN_LOCAL_STORAGE = 8;

    private final String[] columnNames;

    /**
     * The style objects below are single shared instances that getCellStyleAt and getHeaderStyleAt
     * return for many cells, so a change to one affects every cell that uses it.
     */
    private final CellStyle styleDefault = new CellStyle();

    private final CellStyle styleRevokedFirmwareNode = new CellStyle();

    private final CellStyle styleProductNode = new CellStyle();

    private final CellStyle cell_style_overlay = new CellStyle();

    private final CellStyle ICON_STYLE = new CellStyle();

    private boolean collapsed;

    private final LookupService lookupService;

    /**
     * Keyed by NMRA id and extended id. It is filled once in the constructor and stays empty or
     * partly filled if loading fails, in which case repository names are kept unchanged.
     */
    private Map<ManufacturerKey, ManufacturerType> nmraManufacturersMap;

    /**
     * Flat list of every firmware ever merged. It is searched to find duplicates and is the source
     * for getSelected; each entry also gets one tree node through addNode.
     */
    private final ArrayListModel<FirmwareModel> firmwareList;

    /**
     * Needed only by getCellSpanAt to convert model columns to view columns; until setTreeTable is
     * called no spans are produced.
     */
    private TreeTable treeTable;

    /**
     * Value key for the NMRA map. Both fields take part in equals and hashCode, and a null
     * extendedId equals only another null, so callers must normalize the extended id the same way
     * on both sides of the lookup.
     */
    private static class ManufacturerKey {
        private Integer id;

        private Integer extendedId;

        public ManufacturerKey(Integer id, Integer extendedId) {
            this.id = id;
            this.extendedId = extendedId;
        }

        public Integer getId() {
            return this.id;
        }

        public Integer getExtendedId() {
            return extendedId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(extendedId, id);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // The exact class check, rather than instanceof, keeps equals symmetric.
            if (getClass() != obj.getClass())
                return false;
            ManufacturerKey other = (ManufacturerKey) obj;
            return Objects.equals(extendedId, other.extendedId) && Objects.equals(id, other.id);
        }

    }

    /**
     * The styles read their colors from UIManager once, here, so a later look-and-feel change is
     * not picked up by this model.
     */
    public FirmwareRepoTreeTableModel(final LookupService lookupService) {
        this.lookupService = lookupService;
        this.firmwareList = new ArrayListModel<>();

        // column names
        columnNames =
            new String[] { Resources.getString(FirmwareRepoTreeTableModel.class, "selected"),
                Resources.getString(FirmwareRepoTreeTableModel.class, "manufacturer"),
                Resources.getString(FirmwareRepoTreeTableModel.class, "product"),
                Resources.getString(FirmwareRepoTreeTableModel.class, "version"),
                Resources.getString(FirmwareRepoTreeTableModel.class, "status"),
                Resources.getString(FirmwareRepoTreeTableModel.class, "origin"),
                Resources.getString(FirmwareRepoTreeTableModel.class, "releaseDate"),
                Resources.getString(FirmwareRepoTreeTableModel.class, "lastUpdate"),
                Resources.getString(FirmwareRepoTreeTableModel.class, "localStorage"), };

        // set foreground / background colors for styleProductNode node.

        this.styleProductNode.setBackground(UIManager.getColor("cvNodeNode.background"));
        this.styleProductNode.setForeground(UIManager.getColor("cvNodeNode.foreground"));

        this.styleRevokedFirmwareNode.setForeground(UIManager.getColor("Label.disabledForeground"));

        this.styleDefault.setForeground(UIManager.getColor("Table.foreground"));
        this.styleDefault.setBackground(UIManager.getColor("Table.background"));

        // Draws the info icon only when the cell value is null, one pixel in from the left and
        // half an icon width below the top; a 16-pixel icon, for example, is drawn 8 pixels down.
        this.cell_style_overlay.setOverlayCellPainter(new CellPainter() {
            @Override
            public void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value) {
                if (value == null) {
                    Icon icon = OverlayableIconsFactory.getImageIcon("icons/overlay_info.png");
                    icon.paintIcon(component, g, cellRect.x + 1, cellRect.y + icon.getIconWidth() / 2);
                }
            }
        });

        // header icon of the selection column
        this.ICON_STYLE.setHorizontalAlignment(SwingConstants.LEADING);
        this.ICON_STYLE.setVerticalAlignment(SwingConstants.CENTER);
        this.ICON_STYLE.setIcon(new CollapsableCheckBoxIcon());
        this.ICON_STYLE.setText("");

        // The map must exist before loadManufacturers runs, since that method puts into it;
        // LinkedHashMap keeps the load order.
        nmraManufacturersMap = new LinkedHashMap<>();
        loadManufacturers();
    }

    /**
     * Any exception is logged as a warning and swallowed, so the model is still built; entries put
     * before the failure stay in the map.
     */
    private void loadManufacturers() {
        try {
            final NMRAManufacturersFactory factory = new NMRAManufacturersFactory();
            final ManufacturersList nmraManufacturers = factory.loadNmraManufacturers();
            final List<ManufacturerType> manufacturers = nmraManufacturers.getManufacturers().getManufacturer();
            for (ManufacturerType manufacturer : manufacturers) {
                // The cast makes the key hold an Integer, and ManufacturerKey compares with
                // Objects.equals, so a key holding another boxed type would never match a lookup.
                nmraManufacturersMap.put(new ManufacturerKey((int) manufacturer.getId(), manufacturer
                    .getExtendedId()), manufacturer);
            }
        }
        catch (Exception ex) {
            LOGGER.warn("Load manufacturers map failed.", ex);
        }
    }

    /**
     * Returns the name of the column appearing in the view at column position <code>column</code>.
     * 
     * @param column
     *            the column position in the view where the name of the column is to appear
     * @return the name of the column
     */
    @Override
    public String getColumnName(int column) {
        // An index outside 0 to 8 throws ArrayIndexOutOfBoundsException.
        return columnNames[column];
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Returns the type of the column appearing in the view at column position <code>columnIndex</code>.
     * 
     * @param columnIndex
     *            the column position in the view whose type is to be determined
     * @return the type of the column
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Only the selection and the three date columns get a specific class; every other column
        // reports Object.class, and local storage shares LocalDateTime with last update.
        switch (columnIndex) {
        case COLUMN_SELECTED:
            return Boolean.class;
        case COLUMN_RELEASE_DATE:
            return LocalDate.class;
        case COLUMN_LAST_UPDATE:
            return LocalDateTime.class;
        case COLUMN_LOCAL_STORAGE:
            return LocalDateTime.class;

        default:
            break;
        }
        return Object.class;
    }

    /**
     * Return true if the cell at row <code>row</code> and column <code>column</code> is editable.
     * 
     * @param row
     *            the row whose value is to be queried
     * @param column
     *            the column whose value is to be queried
     * @return true if the cell is editable else false
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        // Only the selection column is ever editable. Product rows never are, firmware rows are
        // unless revoked, and any other row type is editable.
        if (column == COLUMN_SELECTED) {
            Row rowAt = getRowAt(row);
            if (rowAt instanceof ProductTreeNode) {
                return false;
            }
            else if (rowAt instanceof FirmwareTreeNode) {
                FirmwareTreeNode firmwareTreeNode = (FirmwareTreeNode) rowAt;
                return !(firmwareTreeNode.isRevoked());
            }
            return true;
        }
        return false;
    }

    /**
     * No converter context is provided.
     * 
     * @param rowIndex
     *            row index
     * @param columnIndex
     *            column index
     * @return null
     */
    @Override
    public ConverterContext getConverterContextAt(int rowIndex, int columnIndex) {
        return null;
    }

    @Override
    public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
        // The release date and last update columns share one editor context; every column without
        // a case gets null.
        EditorContext editorContext = null;
        switch (columnIndex) {
        case COLUMN_SELECTED: {
            editorContext = BooleanCheckBoxCellEditor.CONTEXT;
            break;
        }
        case COLUMN_RELEASE_DATE:
        case COLUMN_LAST_UPDATE: {
            editorContext = LastUpdateTableCellEditorRenderer.CONTEXT;
            break;
        }
        case COLUMN_LOCAL_STORAGE: {
            editorContext = LocalStorageTableCellEditorRenderer.CONTEXT;
            break;
        }
        default:
            break;
        }
        return editorContext;
    }

    /**
     * Product rows report ProductTreeNode.class for every column, so their cells are rendered by
     * that class rather than by the column type.
     */
    public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
        Row rowAt = getRowAt(rowIndex);
        if (rowAt instanceof ProductTreeNode) {
            return ProductTreeNode.class;
        }
        return getColumnClass(columnIndex);
    }

    /**
     * Sets the value in the cell at <code>columnIndex</code> and <code>rowIndex</code> to <code>value</code>.
     * 
     * @param value
     *            the new value
     * @param rowIndex
     *            the row whose value is to be changed
     * @param columnIndex
     *            the column whose value is to be changed
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // For the selection column a null value is stored on firmware rows as false, and a value
        // that is not a Boolean throws ClassCastException. The value is then always handed to the
        // superclass as given, for every column.
        Row row = getRowAt(rowIndex);
        switch (columnIndex) {
        case COLUMN_SELECTED: {
            Boolean selected = (value != null ? (Boolean) value : false);

            if (row instanceof FirmwareTreeNode) {
                row.setValueAt(selected, COLUMN_SELECTED);
            }

            break;
        }
        default:
            break;
        }
        super.setValueAt(value, rowIndex, columnIndex);
    }

    @Override
    public boolean isCellStyleOn() {
        return true;
    }

    @Override
    public CellStyle getCellStyleAt(int row, int column) {
        Row rowAt = getRowAt(row);

        // Precedence: product rows take the product style, revoked firmware rows the revoked
        // style, and all other rows the default style.
        CellStyle style = this.styleDefault;
        if (rowAt instanceof ProductTreeNode) {
            style = this.styleProductNode;
        }
        else if (rowAt instanceof FirmwareTreeNode) {
            FirmwareTreeNode firmwareTreeNode = (FirmwareTreeNode) rowAt;
            if (firmwareTreeNode.isRevoked()) {
                style = this.styleRevokedFirmwareNode;
            }
        }
        // Because the returned style is shared by every cell of its kind, its overlay painter is
        // reset on each call so none stays on it.
        style.setOverlayCellPainter(null);
        return style;
    }

    @Override
    public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
        // Only the selection column header gets the checkbox icon style; null leaves every other
        // header at its default look.
        return columnIndex == COLUMN_SELECTED ? this.ICON_STYLE : null;
    }

    @Override
    public boolean isHeaderStyleOn() {
        return true;
    }

    public boolean isCollapsed() {
        return this.collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public void setTreeTable(TreeTable treeTable) {
        this.treeTable = treeTable;
    }

    // rows with children span the first view column over the whole table width
    @Override
    public CellSpan getCellSpanAt(int rowIndex, int columnIndex) {
        // Every row must be a DefaultExpandableRow or the cast fails. A span is returned only for
        // a row with children whose cell sits in view column 0 while treeTable is set; otherwise
        // null leaves the cell unspanned.
        DefaultExpandableRow row = (DefaultExpandableRow) getRowAt(rowIndex);
        if (row.getAllChildrenCount(false) != 0) {
            if (this.treeTable != null) {
                TreeTable treeTable = this.treeTable;
                int viewIndex = treeTable.convertColumnIndexToView(columnIndex);
                if (viewIndex == 0) {
                    CellSpan span = new CellSpan(0, 0, 1, 1);
                    span.setColumn(columnIndex);
                    span.setRow(rowIndex);
                    span.setRowSpan(1);
                    // With view index 0 the span covers every column: in a nine-column table it is
                    // one row by nine columns, starting at the given model column.
                    span.setColumnSpan(treeTable.getColumnCount() - viewIndex);
                    return span;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isCellSpanOn() {
        return true;
    }

    /**
     * Reads the flat list, not the tree, and returns a new list in list order on each call; an
     * empty list means nothing is selected.
     */
    public List<FirmwareModel> getSelected() {
        List<FirmwareModel> selectedFirmware =
            firmwareList.stream().filter(fw -> fw.isSelected()).collect(Collectors.toList());
        return selectedFirmware;
    }

    /**
     * The passed-in repository objects are changed in place: their extended ids are normalized and
     * their names replaced by lookup results.
     */
    public void setRemoteRepoContent(final List<FirmwareRepository> firmwareRepositories) {
        LOGGER.info("Set the remote repo content.");

        for (FirmwareRepository repo : firmwareRepositories) {
            final org.calnevan.api.json.types.firmware.ManufacturerType manufacturer = repo.getManufacturer();
            // Normalized the same way as the local content, so both sides build equal
            // ManufacturerKey and match the same NMRA entry.
            manufacturer.setExtendedId(FirmwareRepoService.normalizedExtendedId(manufacturer.getExtendedId()));
            final ManufacturerType manufacturerLookup =
                nmraManufacturersMap
                    .get(new ManufacturerKey(manufacturer.getId(), manufacturer.getExtendedId()));
            // Without an NMRA entry the name delivered by the repository is kept.
            if (manufacturerLookup != null) {
                manufacturer.setName(manufacturerLookup.getName());
            }

            for (final ProductsType product : repo.getProducts()) {

                // A product found by the LookupService overrides the repository name, which then
                // also goes into the ProductModel.
                final Optional<ProductType> productLookup =
                    lookupService.getProduct(manufacturer.getId(), product.getId());
                if (productLookup.isPresent()) {
                    String productName = productLookup.get().getName();
                    product.setName(productName);
                }
                // addNode finds the product's tree node by equality of this ProductModel, and the
                // duplicate search compares it too.
                final ProductModel productModel =
                    new ProductModel(manufacturer.getId(), product.getId(), product.getName());

                for (final FirmwareVersionType firmware : product.getFirmwares()) {

                    final FirmwareModel firmwareModel = FirmwareModel.builder().withProduct(productModel)
                        .withFirmwareVersion(firmware.getVersion()).withFirmwareState(firmware.getState())
                        .withFirmwareRepoOrigin(firmware.getOrigin()).withReleaseDate(firmware.getReleaseDate())
                        .withLastUpdate(firmware.getLastUpdate()).withRemoteLink(firmware.getLink())
                        .withManufacturer(manufacturer).withFilename(firmware.getFilename())
                        .withRemoteSha1(firmware.getSha1()).withRevocationDate(firmware.getRevocationDate()).build();

                    // search the entry in list
                    Optional<FirmwareModel> existingFirmwareModel =
                        firmwareList.stream()
                            .filter(fm -> FirmwareModel.isManufacturerEqual(fm.getManufacturer(),
                                firmwareModel.getManufacturer())
                                && Objects.equals(fm.getProduct(), firmwareModel.getProduct())
                                && Objects.equals(fm.getFirmwareVersion(), firmwareModel.getFirmwareVersion()))
                            .findFirst();

                    // if not contained in existing list we add it
                    if (!existingFirmwareModel.isPresent()) {
                        // A firmware known only from the remote side has nothing stored locally,
                        // so it is flagged as an update.
                        firmwareModel.setUpdateAvailable(true);

                        LOGGER.debug("Remote, Found new firmware model: {}", firmwareModel);

                        firmwareList.add(firmwareModel);

                        addNode(firmwareModel);
                    }
                    else {
                        FirmwareModel existing = existingFirmwareModel.get();
                        LOGGER.debug("Remote, Found the firmware model in list already: {}", existing);

                        // update the remote data and check local and remote firmware
                        existing.setReleaseDate(firmware.getReleaseDate());
                        existing.setLastUpdate(firmware.getLastUpdate());
                        existing.setRemoteLink(firmware.getLink());

                        existing.setRemoteSha1(firmware.getSha1());

                        checkSumCheck(existingFirmwareModel.get(), firmware, true);
                    }
                }
            }
        }

        LOGGER.info("Set the remote repo content has finished.");
    }

    /**
     * Local content fills the local fields: the firmware's lastUpdate becomes the local storage
     * date, and its link and sha1 become the local link and local sha1.
     */
    public void setLocalRepoContent(final List<FirmwareRepository> localFirmwareRepos) {
        LOGGER.info("Set the local repo content.");

        for (FirmwareRepository repo : localFirmwareRepos) {
            final org.calnevan.api.json.types.firmware.ManufacturerType manufacturer = repo.getManufacturer();
            // Extended id 0 is mapped to null as for remote content, so both find the same NMRA entry and name.
            manufacturer.setExtendedId(FirmwareRepoService.normalizedExtendedId(manufacturer.getExtendedId()));
            final ManufacturerType manufacturerLookup =
                nmraManufacturersMap
                    .get(new ManufacturerKey(manufacturer.getId(), manufacturer.getExtendedId()));
            if (manufacturerLookup != null) {
                manufacturer.setName(manufacturerLookup.getName());
            }

            for (final ProductsType product : repo.getProducts()) {

                final Optional<ProductType> productLookup =
                    lookupService.getProduct(manufacturer.getId(), product.getId());
                if (productLookup.isPresent()) {
                    String productName = productLookup.get().getName();
                    product.setName(productName);
                }
                final ProductModel productModel =
                    new ProductModel(manufacturer.getId(), product.getId(), product.getName());

                for (final FirmwareVersionType firmware : product.getFirmwares()) {

                    final FirmwareModel firmwareModel = FirmwareModel.builder().withProduct(productModel)
                        .withFirmwareVersion(firmware.getVersion()).withFirmwareState(firmware.getState())
                        .withFirmwareRepoOrigin(firmware.getOrigin()).withLocalStorageDate(firmware.getLastUpdate())
                        .withLocalLink(firmware.getLink()).withManufacturer(manufacturer)
                        .withFilename(firmware.getFilename()).withSha1(firmware.getSha1())
                        .withRevocationDate(firmware.getRevocationDate()).build();

                    // search the entry in list
                    Optional<FirmwareModel> existingFirmwareModel =
                        firmwareList.stream()
                            .filter(fm -> FirmwareModel.isManufacturerEqual(fm.getManufacturer(),
                                firmwareModel.getManufacturer())
                                && Objects.equals(fm.getProduct(), firmwareModel.getProduct())
                                && Objects.equals(fm.getFirmwareVersion(), firmwareModel.getFirmwareVersion()))
                            .findFirst();

                    // if not contained in existing list we add it
                    if (!existingFirmwareModel.isPresent()) {
                        firmwareModel.setLocalStorageDate(firmware.getLastUpdate());
                        firmwareModel.setLocalLink(firmware.getLink());

                        LOGGER.debug("Local, Found new firmware model: {}", firmwareModel);

                        firmwareList.add(firmwareModel);
                        addNode(firmwareModel);
                    }
                    else {
                        FirmwareModel existing = existingFirmwareModel.get();
                        LOGGER.debug("Local, Found the firmware model in list already: {}", existing);
                        // The local link is replaced whatever the checksum result.
                        existing.setLocalLink(firmware.getLink());

                        // Example: remote content first creates a model with remote sha1 "x", no
                        // local sha1 and the update flag set; local content with sha1 "x" then
                        // takes the equal branch, clears the flag and stores the local sha1 and
                        // storage date.
                        checkSumCheck(existing, firmware, false);

                        // revoked firmware keeps the local storage date
                        if (existing.getRevocationDate() != null) {
                            existing.setLocalStorageDate(firmware.getLastUpdate());
                        }
                    }
                }
            }
        }

        LOGGER.info("Set the local repo content has finished.");
    }

    /**
     * Remote mode compares the stored local sha1 with the incoming sha1, so a remote entry with no
     * local copy yet (null local sha1, non-null incoming) is flagged as an update. Local mode
     * flags only when a remote sha1 is known and differs. A mismatch sets the update flag and
     * clears the local storage date; otherwise the flag is cleared and the matching side's sha1 is
     * stored.
     */
    private void checkSumCheck(final FirmwareModel existing, FirmwareVersionType firmware, boolean remote) {
        // checksum check
        String checkSumExistingLocal = existing.getSha1();
        String checkSumExistingRemote = existing.getRemoteSha1();
        String checkSumCurrent = firmware.getSha1();

        if (remote && !Objects.equals(checkSumExistingLocal, checkSumCurrent)) {
            LOGGER.warn("The remote checksum is different: {}", existing);
            existing.setUpdateAvailable(true);

            // clear the local storage date
            existing.setLocalStorageDate(null);
        }
        else if (!remote && checkSumExistingRemote != null
            && !Objects.equals(checkSumExistingRemote, checkSumCurrent)) {
            LOGGER.warn("The checksum is different: {}", existing);
            existing.setUpdateAvailable(true);

            // clear the local storage date
            existing.setLocalStorageDate(null);
        }
        else {
            // In local mode a match also restores the local storage date from the firmware's
            // lastUpdate.
            LOGGER.trace("The checksum is equal: {}", existing);
            existing.setUpdateAvailable(false);
            if (remote) {
                existing.setRemoteSha1(firmware.getSha1());
            }
            else {
                existing.setSha1(firmware.getSha1());
                existing.setLocalStorageDate(firmware.getLastUpdate());
            }
        }
    }

    /**
     * Callers call this only for models not yet in firmwareList. It finds or creates the product's
     * root row, then adds a firmware child unless one with an equal FirmwareModel already exists.
     */
    private void addNode(final FirmwareModel firmwareModel) {
        // traverse the existing firmware node structure and add the product or firmware node

        final ProductModel product = firmwareModel.getProduct();

        ProductTreeNode existingProductTreeNode = null;
        // collect the root nodes
        for (Row row : getRows()) {
            if (row instanceof ProductTreeNode) {
                ProductTreeNode productTreeNode = (ProductTreeNode) row;

                // search the product
                if (productTreeNode.getProductModel().equals(product)) {
                    LOGGER.trace("Found existing productTreeNode: {}", productTreeNode);
                    existingProductTreeNode = productTreeNode;
                    break;
                }

            }
        }
        if (existingProductTreeNode == null) {
            // A missing product gets a new root row, appended after the existing ones.
            existingProductTreeNode = new ProductTreeNode(product);
            addRow(existingProductTreeNode);
        }
        // try to find the firmwareTreeNode
        FirmwareTreeNode existingFirmwareTreeNode = null;
        if (existingProductTreeNode.hasChildren()) {
            // only iterate over child nodes when some exist
            for (Object child : existingProductTreeNode.getChildren()) {
                if (child instanceof FirmwareTreeNode) {
                    FirmwareTreeNode firmwareTreeNode = (FirmwareTreeNode) child;

                    // Children are matched by FirmwareModel.equals, not by the manufacturer,
                    // product and version test that the callers use.
                    if (firmwareTreeNode.getFirmwareModel().equals(firmwareModel)) {
                        LOGGER.trace("Found existing firmwareTreeNode: {}", firmwareTreeNode);
                        existingFirmwareTreeNode = firmwareTreeNode;
                        break;
                    }
                }
            }
        }
        if (existingFirmwareTreeNode == null) {
            LOGGER.debug("Create new tree node for firmware: {}", firmwareModel);

            final FirmwareTreeNode firmwareTreeNode = new FirmwareTreeNode(firmwareModel);

            existingProductTreeNode.addChild(firmwareTreeNode);
        }
    }

}
