/*
 * Shows firmware entries from a shared ArrayListModel as a read-only table of six columns and
 * merges remote and local firmware repository descriptions into that list. At construction the
 * NMRA manufacturer list is loaded into a map keyed by id and extended id. Both merge methods use
 * that map for manufacturer names and the lookup service for product names, writing them back into
 * the repository objects, then build one FirmwareModel per firmware version. A version already
 * present, matched by manufacturer name, product name and version, is updated in place; otherwise
 * it is appended as a new row.
 */
package org.calnevan.wizard.firmwarerepo.client.model;

import com.jgoodies.binding.adapter.AbstractTableAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.common.collect.ArrayListModel;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.calnevan.api.json.types.firmware.FirmwareRepository;
import org.calnevan.api.json.types.firmware.FirmwareVersionType;
import org.calnevan.api.json.types.firmware.ProductsType;
import org.calnevan.jbidibc.core.schema.calnevan.products.ProductType;
import org.calnevan.jbidibc.decoder.schema.manufacturers.ManufacturerType;
import org.calnevan.jbidibc.decoder.schema.manufacturers.ManufacturersList;
import org.calnevan.jbidibc.decoder.schema.nmramanufacturers.NMRAManufacturersFactory;
import org.calnevan.wizard.api.LookupService;
import org.calnevan.wizard.api.locale.Resources;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareRepoTableModel extends AbstractTableAdapter<FirmwareModel> {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(FirmwareRepoTableModel.class);

    /**
     * The column constants are positions in COLUMNNAMES and the cases of getColumnClass and
     * getValueAt; changing one order means changing all three.
     */
    public static final int COLUMN_PRODUCT = 0;

    public static final int COLUMN_MANUFACTURER = 1;

    public static final int COLUMN_VERSION = 2;

    public static final int COLUMN_STATUS = 3;

    public static final int COLUMN_LAST_UPDATE = 4;

    public static final int COLUMN_LOCAL_STORAGE = 5;

    /**
     * The same list backs the SelectionInList given to the adapter, so adding to or clearing it
     * changes the table's rows.
     */
    private final ArrayListModel<FirmwareModel> firmwareList;

    private final LookupService lookupService;

    /**
     * Stays empty, or only partly filled, when loading fails; lookups then return null and the
     * repository names are kept.
     */
    private Map<ManufacturerKey, ManufacturerType> nmraManufacturersMap;

    /**
     * Map key for one manufacturer: two keys are equal when both ids are equal, with null equal
     * only to null, so a manufacturer without extended id needs a key with a null extended id, not
     * 0.
     */
    private static class ManufacturerKey {
        private Integer id;

        private Integer extendedId;

        public ManufacturerKey(Integer id, Integer extendedId) {
            this.id = id;
            this.extendedId = extendedId;
        }

        /**
         * @return the id
         */
        public Integer getId() {
            return id;
        }

        /**
         * @return the extendedId
         */
        public Integer getExtendedId() {
            return extendedId;
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal keys hash alike in the map.
            return Objects.hash(extendedId, id);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ManufacturerKey other = (ManufacturerKey) obj;
            return Objects.equals(extendedId, other.extendedId) && Objects.equals(id, other.id);
        }
    }

    /**
     * Create the table model backed by the firmware list.
     * 
     * @param firmwareList
     *            the list with the firmware models
     * @param lookupService
     *            the lookup service
     */
    public FirmwareRepoTableModel(ArrayListModel<FirmwareModel> firmwareList, LookupService lookupService) {
        // COLUMNNAMES is a static field, so it is filled during class initialization before this
        // constructor runs even though it is declared further down.
        super(new SelectionInList(firmwareList), COLUMNNAMES);

        this.firmwareList = firmwareList;
        this.lookupService = lookupService;

        // The map has to exist before loadManufacturers puts entries into it.
        nmraManufacturersMap = new LinkedHashMap<>();
        loadManufacturers();
    }

    /**
     * Load the manufacturers from the NMRA definition and store them in map
     */
    private void loadManufacturers() {
        try {
            NMRAManufacturersFactory factory = new NMRAManufacturersFactory();
            ManufacturersList nmraManufacturers = factory.loadNmraManufacturers();
            List<ManufacturerType> manufacturers = nmraManufacturers.getManufacturers().getManufacturer();
            // If two manufacturers share id and extended id, the later one replaces the earlier in
            // the map.
            for (ManufacturerType manufacturer : manufacturers) {
                // The id is cast to int and boxed so keys built here compare equal with keys built
                // from repository ids.
                nmraManufacturersMap.put(
                    new ManufacturerKey((int) manufacturer.getId(), manufacturer.getExtendedId()), manufacturer);
            }
        }
        catch (Exception ex) {
            // Any failure while loading only logs a warning; the model is still built and names
            // then come from the repositories.
            LOGGER.warn("Load manufacturers map failed.", ex);
        }
    }

    /**
     * Resolved from the locale resources once, when the class is initialized; the order must
     * follow the COLUMN_ constants.
     */
    private static final String[] COLUMNNAMES =
        { Resources.getString(FirmwareRepoTableModel.class, "product"),
            Resources.getString(FirmwareRepoTableModel.class, "manufacturer"),
            Resources.getString(FirmwareRepoTableModel.class, "version"),
            Resources.getString(FirmwareRepoTableModel.class, "status"),
            Resources.getString(FirmwareRepoTableModel.class, "lastUpdate"),
            Resources.getString(FirmwareRepoTableModel.class, "localStorage") };

    @Override
    public Class<?> getColumnClass(int column) {
        // JTable uses the returned class to pick a renderer for the column; an index outside 0 to
        // 5 yields Object.
        switch (column) {
            case COLUMN_PRODUCT:
            case COLUMN_MANUFACTURER:
                return String.class;
            case COLUMN_VERSION:
                return String.class;
            case COLUMN_STATUS:
                return FirmwareVersionType.FirmwareUpdateType.class;
            case COLUMN_LAST_UPDATE:
                return LocalDate.class;
            case COLUMN_LOCAL_STORAGE:
                return LocalDateTime.class;

            default:
                return Object.class;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // No cell can be edited; the table only displays the list.
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // An index at or past the current row count returns null instead of reading from the list.
        if (rowIndex >= getRowCount()) {
            return null;
        }

        // getRow reads from the list model wrapped by the SelectionInList.
        FirmwareModel firmware = getRow(rowIndex);

        switch (columnIndex) {
            case COLUMN_PRODUCT:
                return firmware.getProductName();
            case COLUMN_MANUFACTURER:
                return firmware.getManufacturerName();
            case COLUMN_VERSION:
                return firmware.getFirmwareVersion();
            case COLUMN_STATUS:
                return firmware.getFirmwareState();
            case COLUMN_LAST_UPDATE:
                return firmware.getReleaseDate();
            case COLUMN_LOCAL_STORAGE:
                return firmware.getLocalStorageDate();
            default:
                return null;
        }
    }

    /**
     * Add the remote repo content to the firmware list. Entries that already exist get their release date, remote link
     * and state updated.
     * 
     * @param firmwareRepositories
     *            a list with the firmware repositories to read
     */
    public void setRemoteRepoContent(List<FirmwareRepository> firmwareRepositories) {
        LOGGER.info("Set the remote repo content.");

        // Each repository object is changed in place: its manufacturer extended id and name and
        // its product names may be overwritten.
        for (FirmwareRepository repo : firmwareRepositories) {
            org.calnevan.api.json.types.firmware.ManufacturerType manufacturer = repo.getManufacturer();
            // An extended id of 0 is turned into null, so the key matches a map entry built
            // without extended id; setLocalRepoContent does no such conversion.
            if (Objects.equals(manufacturer.getExtendedId(), 0)) {
                manufacturer.setExtendedId(null);
            }
            ManufacturerType manufacturerLookup =
                nmraManufacturersMap.get(new ManufacturerKey(manufacturer.getId(), manufacturer.getExtendedId()));
            // Without an NMRA match the name delivered with the repository is kept.
            if (manufacturerLookup != null) {
                manufacturer.setName(manufacturerLookup.getName());
            }

            for (ProductsType product : repo.getProducts()) {
                // The product is looked up by manufacturer id and product id; when found its name
                // replaces the repository's, and the models below use that name.
                Optional<ProductType> productLookup =
                    lookupService.getProduct(manufacturer.getId(), product.getId());
                if (productLookup.isPresent()) {
                    String productName = productLookup.get().getName();

                    product.setName(productName);
                }

                for (FirmwareVersionType firmware : product.getFirmwares()) {
                    // A remote entry carries release date and remote link but no local link or
                    // local storage date.
                    FirmwareModel firmwareModel =
                        FirmwareModel.builder().withProductName(product.getName())
                            .withManufacturerName(manufacturer.getName()).withFirmwareVersion(firmware.getVersion())
                            .withFirmwareState(firmware.getState()).withReleaseDate(firmware.getReleaseDate())
                            .withRemoteLink(firmware.getLink()).withManufacturer(manufacturer)
                            .withFilename(firmware.getFilename()).build();

                    // check if the firmwareModel exists in list and update this entry
                    Optional<FirmwareModel> existingFirmwareModel =
                        firmwareList.stream().filter(fm -> {
                            // Linear search over the whole list for each firmware version;
                            // manufacturer name, product name and version together identify a row.
                            // For example a version first added by setLocalRepoContent is found
                            // here and gets the remote release date, link and state, so both
                            // sources end in one row.
                            return Objects.equals(fm.getManufacturerName(), firmwareModel.getManufacturerName())
                                && Objects.equals(fm.getProductName(), firmwareModel.getProductName())
                                && Objects.equals(fm.getFirmwareVersion(), firmwareModel.getFirmwareVersion());
                        }).findFirst();

                    // An existing row gets the release date, remote link and state. Its other fields
                    // stay as they are.
                    if (!existingFirmwareModel.isPresent()) {
                        // ArrayListModel fires a list event on add, which the adapter turns into a
                        // new table row.
                        firmwareList.add(firmwareModel);
                    }
                    else {
                        LOGGER.debug("Found the firmware model in list already.");
                        existingFirmwareModel.get().setReleaseDate(firmware.getReleaseDate());
                        existingFirmwareModel.get().setRemoteLink(firmware.getLink());
                        existingFirmwareModel.get().setFirmwareState(firmware.getState());
                    }
                }
            }
        }
    }

    /**
     * Add the local repo content to the firmware list. The method will add missing entries and also update entries that
     * already exist.
     * 
     * @param localFirmwareRepos
     *            a list with the firmware repositories to store
     */
    public void setLocalRepoContent(List<FirmwareRepository> localFirmwareRepos) {
        // Same lookup and merge as setRemoteRepoContent, but the extended id is used as given and
        // local data is written: the local link and the date of the last local update.
        LOGGER.info("Set the local repo content.");

        for (FirmwareRepository repo : localFirmwareRepos) {
            org.calnevan.api.json.types.firmware.ManufacturerType manufacturer = repo.getManufacturer();
            ManufacturerType manufacturerLookup =
                nmraManufacturersMap.get(new ManufacturerKey(manufacturer.getId(), manufacturer.getExtendedId()));
            if (manufacturerLookup != null) {
                manufacturer.setName(manufacturerLookup.getName());
            }

            for (ProductsType product : repo.getProducts()) {
                Optional<ProductType> productLookup =
                    lookupService.getProduct(manufacturer.getId(), product.getId());
                if (productLookup.isPresent()) {
                    String productName = productLookup.get().getName();

                    product.setName(productName);
                }

                for (FirmwareVersionType firmware : product.getFirmwares()) {
                    // The release date is left unset here; a row first created from local data
                    // gets one only when remote content is merged.
                    FirmwareModel firmwareModel =
                        FirmwareModel.builder().withProductName(product.getName())
                            .withManufacturerName(manufacturer.getName()).withFirmwareVersion(firmware.getVersion())
                            .withFirmwareState(firmware.getState()).withLocalLink(firmware.getLink())
                            .withManufacturer(manufacturer).withFilename(firmware.getFilename()).build();

                    // check if the firmwareModel exists in list and update this entry
                    Optional<FirmwareModel> existingFirmwareModel =
                        firmwareList.stream().filter(fm -> {
                            // Matching uses the same three fields as the remote merge, so either
                            // order of the two methods merges the same rows.
                            return Objects.equals(fm.getManufacturerName(), firmwareModel.getManufacturerName())
                                && Objects.equals(fm.getProductName(), firmwareModel.getProductName())
                                && Objects.equals(fm.getFirmwareVersion(), firmwareModel.getFirmwareVersion());
                        }).findFirst();

                    if (!existingFirmwareModel.isPresent()) {
                        // The storage date is not passed to the builder, so it is set after
                        // building; the local link repeats what the builder already set.
                        firmwareModel.setLocalStorageDate(firmware.getLastUpdate());
                        firmwareModel.setLocalLink(firmware.getLink());
                        firmwareList.add(firmwareModel);
                    }
                    else {
                        LOGGER.debug("Found the firmware model in list already.");
                        // An existing row gets the local storage date and local link. Its other
                        // fields are left as they are.
                        existingFirmwareModel.get().setLocalStorageDate(firmware.getLastUpdate());
                        existingFirmwareModel.get().setLocalLink(firmware.getLink());
                    }
                }
            }
        }
    }

    /**
     * Clear the firmware repo content.
     */
    public void clear() {
        // Removes every row; the manufacturer map stays loaded, so both merge methods can be
        // called again.
        firmwareList.clear();
    }
}
