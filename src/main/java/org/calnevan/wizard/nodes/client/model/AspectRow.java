/*
 * The tree row for one aspect. It reads the node id, the accessory number and the labels through
 * the shared accessory entry, and it holds the editable DCC address and DCC aspect. Edits arrive
 * from the table through setValueAt, which marks the row dirty and notifies the tree; setDirty
 * lets callers clear the flag.
 */
package org.calnevan.wizard.nodes.client.model;

import com.jidesoft.grid.DefaultExpandableRow;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.api.model.AccessoryAspect;

/**
 * The row of an aspect of an accessory with the DCC accessory address (column 1) and DCC aspect (column 2) it is
 * mapped to. A value the user enters makes the row dirty until it is written or read.
 */
public class AspectRow extends DefaultExpandableRow {

    private final NodesAccessoryAspect accessoryAspect;

    private final int aspectNumber;

    /**
     * May be null, and then the name falls back to the aspect number.
     */
    private final AccessoryAspect aspect;

    /**
     * null until the user enters a value, and null means that part of the mapping is missing.
     */
    private Integer dccAccessoryAddress;

    private Integer dccAspect;

    private boolean dirty;

    /**
     * @param aspect
     *            the aspect, or {@code null} if the accessory gives none
     */
    public AspectRow(NodesAccessoryAspect accessoryAspect, int aspectNumber, AccessoryAspect aspect) {
        this.accessoryAspect = accessoryAspect;
        this.aspectNumber = aspectNumber;
        this.aspect = aspect;
    }

    public long getUniqueId() {
        return accessoryAspect.getNode().getUniqueId();
    }

    public Integer getAccessoryNumber() {
        return accessoryAspect.getAccessory().getId();
    }

    public Integer getAspectNumber() {
        return aspectNumber;
    }

    public AccessoryAspect getAspect() {
        return aspect;
    }

    public String getAccessoryLabel() {
        return accessoryAspect.getAccessory().getLabel();
    }

    public String getAspectLabel() {
        // Guards the null aspect so that getValueAt can fall back to a numbered name.
        return aspect != null ? aspect.getLabel() : null;
    }

    public Integer getDccAccessoryAddress() {
        return dccAccessoryAddress;
    }

    public Integer getDccAspect() {
        return dccAspect;
    }

    /**
     * @return {@code true} if the row has a DCC accessory address and a DCC aspect
     */
    public boolean hasValidMapping() {
        // Both parts are needed: address 5 with a null aspect gives false.
        return dccAccessoryAddress != null && dccAspect != null;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public Object getValueAt(int columnIndex) {
        switch (columnIndex) {
            case 0:
                // A blank or missing aspect label gives the resource text "name" formatted with
                // the aspect number.
                return StringUtils.isNotBlank(getAspectLabel()) ? getAspectLabel()
                    : Resources.getString(AspectRow.class, "name", aspectNumber);
            case 1:
                return dccAccessoryAddress;
            case 2:
                return dccAspect;
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int columnIndex) {
        if (columnIndex == 1) {
            // The value is cast to Integer, and a null value clears the address.
            dccAccessoryAddress = (Integer) value;
        }
        else if (columnIndex == 2) {
            dccAspect = (Integer) value;
        }
        else {
            // Every other column, the action column included, leaves the values and the dirty flag
            // as they are and fires no update.
            return;
        }
        // The row is marked dirty even when the new value equals the old one, and cellUpdated then
        // tells the tree that the cell changed.
        dirty = true;
        cellUpdated();
    }

    @Override
    public String toString() {
        return "AspectRow[accessoryNumber=" + getAccessoryNumber() + ", aspectNumber=" + aspectNumber
            + ", dccAccessoryAddress=" + dccAccessoryAddress + ", dccAspect=" + dccAspect + ", dirty=" + dirty + "]";
    }
}
