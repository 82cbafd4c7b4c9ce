/*
 * The tree row for one accessory. It shows only its name in column 0, using the accessory's label
 * or, when the label is blank, a text built from the accessory id.
 */
package org.calnevan.wizard.nodes.client.model;

import com.jidesoft.grid.DefaultExpandableRow;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.wizard.api.locale.Resources;

/**
 * The row of an accessory; its children are the rows of its aspects.
 */
public class AccessoryRow extends DefaultExpandableRow {

    private final NodesAccessoryAspect accessoryAspect;

    public AccessoryRow(NodesAccessoryAspect accessoryAspect) {
        this.accessoryAspect = accessoryAspect;
    }

    public NodesAccessoryAspect getAccessoryAspect() {
        return accessoryAspect;
    }

    public Integer getAccessoryId() {
        return accessoryAspect.getAccessory().getId();
    }

    /**
     * @return the label of the accessory, or its number if it has none
     */
    public String getName() {
        String label = accessoryAspect.getAccessory().getLabel();
        // A blank label, meaning null, empty or whitespace only, falls back to the resource text
        // "name" formatted with the id.
        return StringUtils.isNotBlank(label) ? label : Resources.getString(AccessoryRow.class, "name", getAccessoryId());
    }

    @Override
    public Object getValueAt(int columnIndex) {
        // Every other column is null, so the row shows no address, aspect or buttons.
        return columnIndex == 0 ? getName() : null;
    }

    @Override
    public String toString() {
        return "AccessoryRow[accessoryId=" + getAccessoryId() + "]";
    }
}
