/*
 * CV node for one byte of a MAC address that links to the other byte nodes of the same address. A
 * master node keeps an ordered list of dependent nodes, and each dependent can point back to its
 * master. Current and new values are shown as hex through ByteUtils instead of decimal. Values
 * that cannot be converted are shown unchanged.
 */
package org.calnevan.wizard.client.common.view.cvdef;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.jbidibc.core.node.ConfigurationVariable;
import org.calnevan.jbidibc.exchange.vendorcv.CVType;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This CV node is used for mac addresses.
 */
public class MacAddressCvNode extends CvNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(MacAddressCvNode.class);

    public static final int TOTAL_BYTES_LEN = 6;

    /**
     * Dependents in insertion order. MacAddressNodeNode places dependent i at setValue position i
     * + 1, so the order of addDependentNode calls fixes the byte order.
     */
    private final List<MacAddressCvNode> dependentNodes = new LinkedList<MacAddressCvNode>();

    private MacAddressCvNode masterNode;

    public MacAddressCvNode(final CVType cv, final ConfigurationVariable configVar) {
        super(cv, configVar);
    }

    /**
     * Add a new dependent node.
     * 
     * @param dependentNode
     *            the dependent node
     */
    public void addDependentNode(final MacAddressCvNode dependentNode) {

        LOGGER.trace("Add new dependent node: {}", dependentNode);

        dependentNodes.add(dependentNode);
    }

    public void setMasterNode(MacAddressCvNode masterNode) {
        LOGGER.trace("Set the master node: {}", masterNode);
        this.masterNode = masterNode;
    }

    public MacAddressCvNode getMasterNode() {
        // A node without a master reports itself, so this never returns null and a master node
        // resolves to itself.
        if (masterNode == null) {
            return this;
        }
        return masterNode;
    }

    public List<MacAddressCvNode> getDependentNodes() {
        // Read-only view of the list, which changes only through addDependentNode.
        return Collections.unmodifiableList(dependentNodes);
    }

    @Override
    protected String formatValue(final ConfigurationVariable configVar) {
        String value = configVar.getValue();
        // Blank values are returned untouched. A decimal string such as "255" is converted to its
        // hex form, and on a parse or conversion error the decimal string is kept.
        if (StringUtils.isNotBlank(value)) {
            try {
                value = ByteUtils.byteToHex(Integer.parseInt(value));
            }
            catch (Exception ex) {
                LOGGER.warn("Convert value to hex value failed.", ex.getMessage());
            }
        }
        return value;
    }

    @Override
    protected Object formatNewValue(final Object newValue) {
        Object value = newValue;
        // Only Integer new values are converted to hex; other types and null pass through
        // unchanged.
        if (value instanceof Integer) {
            try {
                value = ByteUtils.byteToHex((Integer) value);
            }
            catch (Exception ex) {
                LOGGER.warn("Convert value to hex value failed.", ex.getMessage());
            }
        }
        return value;
    }

}
