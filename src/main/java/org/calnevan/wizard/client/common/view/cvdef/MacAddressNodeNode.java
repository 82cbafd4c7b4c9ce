/*
 * Builds the table cells for one row that shows a MAC address stored across six byte-sized
 * configuration variables. A master CV node holds the first byte and five dependent CV nodes hold
 * the rest. getValueAt selects the cell by column and reads the shared subCvMasterNode, so
 * setSubCvMasterNode must be called before columns 1 to 4 return anything but null. Columns 2, 3
 * and 4 rebuild a MacAddress from the default, current or new values of the six nodes and return
 * its string form. If parsing fails, they return "?" or "-".
 */
package org.calnevan.wizard.client.common.view.cvdef;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.calnevan.jbidibc.exchange.vendorcv.NodeType;
import org.calnevan.jbidibc.exchange.vendorcv.NodetextType;
import org.calnevan.jbidibc.exchange.vendorcv.VendorCVUtils;
import org.calnevan.wizard.client.common.model.MacAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacAddressNodeNode extends NodeNode implements CvMasterNodeAware<MacAddressCvNode> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MacAddressNodeNode.class);

    /**
     * Six address bytes: the master gives the first and TOTAL_BYTES_LEN - 1 = 5 dependents give
     * the rest, read from list indexes 0 to 4.
     */
    public static final int TOTAL_BYTES_LEN = 6;

    /**
     * Master CV node of the address group. While it is null, columns 1 to 4 break out and the
     * method returns null.
     */
    private MacAddressCvNode subCvMasterNode;

    public MacAddressNodeNode(final NodeType node, final int index, final String lang) {
        super(node, index, lang);
    }

    @Override
    public void setSubCvMasterNode(final MacAddressCvNode subCvMasterNode) {
        this.subCvMasterNode = subCvMasterNode;
    }

    @Override
    public MacAddressCvNode getSubCvMasterNode() {
        return subCvMasterNode;
    }

    @Override
    public Object getValueAt(int column) {
        NodeType nodeType = getNode();
        String value = null;
        LOGGER.trace("Get value for column: {}", column);
        // Column 0 is the label in the row's language, -1 the English label, 1 the CV number
        // range, 2 the default address, 3 the current address and 4 the pending new address.
        // Unknown columns give null.
        switch (column) {
            case 0:
                // prepare the node text
                NodetextType nodetext = VendorCVUtils.getNodetextOfLanguage(nodeType, lang);
                // Without text for lang the cell is null. Otherwise "%%d" becomes the index and
                // "%%p" becomes index + 1, so index 0 turns "MAC %%p" into "MAC 1".
                if (nodetext != null) {
                    value = nodetext.getText();
                    String replacement = Integer.toString(index);
                    value = value.replaceAll("%%d", replacement);
                    replacement = Integer.toString(index + 1);
                    value = value.replaceAll("%%p", replacement);
                    LOGGER.trace("Prepared value: {}", value);
                }
                return value;

            case -1:
                // prepare the node text
                NodetextType nodetextDef = VendorCVUtils.getNodetextOfLanguage(nodeType, "en-EN");
                // The English label keeps its placeholders. If it is absent, the method returns
                // null.
                if (nodetextDef != null) {
                    value = nodetextDef.getText();
                    return value;
                }
                break;

            case 1:
                // Range from the master CV number to the fifth dependent's number, e.g. master 30
                // with dependents 31 to 35 gives "30-35". No try surrounds this, so fewer than
                // five dependents or a non-numeric CV number throws to the caller.
                if (subCvMasterNode != null) {
                    // MasterCV-FirstDependentNode...LastDependentNode
                    int masterCvNumber = Integer.parseInt(subCvMasterNode.getCV().getNumber());
                    int lastDependentCvNumber =
                        Integer.parseInt(subCvMasterNode.getDependentNodes().get(4).getCV().getNumber());
                    return String.format("%d-%d", masterCvNumber, lastDependentCvNumber);
                }
                break;

            case 2:
                if (subCvMasterNode != null) {
                    try {
                        // get the default value from the master node
                        String masterCvValue = subCvMasterNode.getConfigVar().getDefaultValue();

                        // A null, empty or whitespace-only master default gives an empty cell.
                        if (!StringUtils.isNotBlank(masterCvValue)) {
                            return StringUtils.EMPTY;
                        }

                        Integer byte1 = Integer.parseInt(masterCvValue);

                        MacAddress defaultMacAddress = new MacAddress().withByte1(byte1);

                        // Dependent idx fills address position idx + 1 after the master byte. A
                        // missing dependent or an unparsable default throws and is caught below.
                        for (int idx = 0; idx < TOTAL_BYTES_LEN - 1; idx++) {
                            MacAddressCvNode dependent = subCvMasterNode.getDependentNodes().get(idx);

                            // the values is a byte (unsigned)
                            String dependentValue = dependent.getConfigVar().getDefaultValue();
                            Integer dependentIntValue = Integer.parseInt(dependentValue);
                            defaultMacAddress.setValue(idx + 1, dependentIntValue);
                        }
                        return defaultMacAddress.toString();
                    }
                    catch (Exception ex) {
                        // Any exception while building the default address shows "?".
                        LOGGER.warn("Parse long default values failed.");
                        return "?";
                    }
                }
                break;

            case 3:
                if (subCvMasterNode != null) {
                    try {
                        // get the value from the master node
                        String masterCvValue = subCvMasterNode.getConfigVar().getValue();

                        // A blank current master value shows "?", unlike the empty cell used for a
                        // blank default.
                        if (!StringUtils.isNotBlank(masterCvValue)) {
                            return "?";
                        }
                        else {
                            Integer byte1 = Integer.parseInt(masterCvValue);

                            MacAddress macAddress = new MacAddress().withByte1(byte1);

                            for (int idx = 0; idx < TOTAL_BYTES_LEN - 1; idx++) {
                                MacAddressCvNode dependent = subCvMasterNode.getDependentNodes().get(idx);

                                // the values is a byte (unsigned)
                                String dependentValue = dependent.getConfigVar().getValue();
                                Integer dependentIntValue = Integer.parseInt(dependentValue);
                                macAddress.setValue(idx + 1, dependentIntValue);
                            }
                            return macAddress.toString();
                        }
                    }
                    catch (Exception ex) {
                        LOGGER.warn("Parse long values failed.");
                        return "?";
                    }
                }
                break;

            case 4:
                if (subCvMasterNode != null) {
                    try {
                        // get the new value value from the master node
                        Integer masterCvValue = (Integer) subCvMasterNode.getNewValue();

                        // A null master new value means no pending change and shows "-". A failed
                        // Integer cast is caught and also gives "-".
                        if (masterCvValue == null) {
                            return "-";
                        }
                        else {
                            MacAddress macAddress = new MacAddress().withByte1(masterCvValue);

                            for (int idx = 0; idx < TOTAL_BYTES_LEN - 1; idx++) {
                                MacAddressCvNode dependent = subCvMasterNode.getDependentNodes().get(idx);

                                // the values is a byte (unsigned)
                                Integer dependentValue = (Integer) dependent.getNewValue();
                                // Dependent new values reach setValue as cast, null included.
                                macAddress.setValue(idx + 1, dependentValue);
                            }
                            return macAddress.toString();
                        }
                    }
                    catch (Exception ex) {
                        LOGGER.warn("Process new long values failed.");
                        return "-";
                    }
                }
                break;

            default:
                break;
        }
        return null;
    }

    @Override
    public String toString() {
        // Reflection lists this object's fields and inherited fields, including subCvMasterNode.
        return ToStringBuilder.reflectionToString(this);
    }
}
