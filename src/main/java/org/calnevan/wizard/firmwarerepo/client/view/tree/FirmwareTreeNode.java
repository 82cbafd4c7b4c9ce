/*
 * Represents one firmware entry as a row of an expandable tree table, mapping the table model's
 * column constants to values read from the wrapped FirmwareModel. The selection column is the only
 * column that this class handles when writing; writes to any other column go to the base row
 * class.
 */
package org.calnevan.wizard.firmwarerepo.client.view.tree;

import com.jidesoft.grid.DefaultExpandableRow;

import org.calnevan.wizard.firmwarerepo.client.model.FirmwareModel;
import org.calnevan.wizard.firmwarerepo.client.model.FirmwareRepoTreeTableModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareTreeNode extends DefaultExpandableRow {

    private static final Logger LOGGER = LoggerFactory.getLogger(FirmwareTreeNode.class);

    private final FirmwareModel firmwareModel;

    public FirmwareTreeNode(final FirmwareModel firmwareModel) {
        this.firmwareModel = firmwareModel;
    }

    public FirmwareModel getFirmwareModel() {
        return firmwareModel;
    }

    /**
     * @return the revoked
     */
    public boolean isRevoked() {
        // A firmware counts as revoked exactly when a revocation date is set.
        return firmwareModel.getRevocationDate() != null;
    }

    @Override
    public Object getValueAt(int column) {

        // This local refers to the same object as the field of the same name.
        FirmwareModel firmwareModel = getFirmwareModel();

        LOGGER.trace("Get value for column: {}", column);

        switch (column) {
            case FirmwareRepoTreeTableModel.COLUMN_SELECTED:
                return firmwareModel.isSelected();
            case FirmwareRepoTreeTableModel.COLUMN_MANUFACTURER:
                // A missing manufacturer yields null instead of an exception.
                return firmwareModel.getManufacturer() != null ? firmwareModel.getManufacturer().getName() : null;

            case FirmwareRepoTreeTableModel.COLUMN_PRODUCT:
                // Unlike the manufacturer, the product is dereferenced without a check, so it must
                // be non-null here.
                return firmwareModel.getProduct().getProductName();

            case FirmwareRepoTreeTableModel.COLUMN_VERSION:
                return firmwareModel.getFirmwareVersion();

            case FirmwareRepoTreeTableModel.COLUMN_STATUS:
                // Revoked firmware shows the literal text "revoked" in place of its state, so
                // values in this column can be either a state object or a String.
                return firmwareModel.getRevocationDate() == null ? firmwareModel.getFirmwareState() : "revoked";

            case FirmwareRepoTreeTableModel.COLUMN_ORIGIN:
                return firmwareModel.getFirmwareRepoOrigin();

            case FirmwareRepoTreeTableModel.COLUMN_RELEASE_DATE:
                return firmwareModel.getReleaseDate();

            case FirmwareRepoTreeTableModel.COLUMN_LAST_UPDATE:
                return firmwareModel.getLastUpdate();

            case FirmwareRepoTreeTableModel.COLUMN_LOCAL_STORAGE:
                return firmwareModel.getLocalStorageDate();
            default:
                break;
        }

        // Any column without a mapping above yields null.
        return null;
    }

    @Override
    public void setValueAt(Object value, int columnIndex) {

        Boolean selected;
        switch (columnIndex) {
            case FirmwareRepoTreeTableModel.COLUMN_SELECTED:
                // A null value is treated as deselection; a non-Boolean value would fail the cast
                // with a ClassCastException.
                selected = value != null ? (Boolean) value : false;

                firmwareModel.setSelected(selected);
                break;
            default:
                // Columns other than the selection column are passed to DefaultExpandableRow
                // unchanged.
                super.setValueAt(value, columnIndex);
                break;
        }
    }

}
