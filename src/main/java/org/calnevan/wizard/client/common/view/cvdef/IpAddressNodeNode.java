/*
 * Builds the table cells for one row that shows an IP address stored across four byte-sized
 * configuration variables. A master CV node holds the first byte and three dependent CV nodes hold
 * the rest. getValueAt picks the cell by column number and reads the shared subCvMasterNode. That
 * node must be set through setSubCvMasterNode first, or columns 1 to 4 return null. Columns 2, 3
 * and 4 rebuild an IpAddress from the default, current or new values of the four nodes and return
 * its string form. If any step throws, they return a marker string instead.
 */
package org.calnevan.wizard.client.common.view.cvdef;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.calnevan.jbidibc.exchange.vendorcv.NodeType;
import org.calnevan.jbidibc.exchange.vendorcv.NodetextType;
import org.calnevan.jbidibc.exchange.vendorcv.VendorCVUtils;
import org.calnevan.wizard.client.common.model.IpAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpAddressNodeNode extends NodeNode implements CvMasterNodeAware<IpAddressCvNode> {

    private static final Logger LOGGER = LoggerFactory.getLogger(IpAddressNodeNode.class);

    /**
     * Byte count of an address. The loops read TOTAL_BYTES_LEN - 1 = 3 dependents because the
     * master supplies the first byte.
     */
    public static final int TOTAL_BYTES_LEN = 4;

    /**
     * Master CV node whose dependent list holds the remaining bytes in order. While it is null,
     * columns 1 to 4 break out of the switch and return null.
     */
    private IpAddressCvNode subCvMasterNode;

    public IpAddressNodeNode(final NodeType node, final int index, final String lang) {
        super(node, index, lang);
    }

    @Override
    public void setSubCvMasterNode(final IpAddressCvNode subCvMasterNode) {
        this.subCvMasterNode = subCvMasterNode;
    }

    @Override
    public IpAddressCvNode getSubCvMasterNode() {
        return subCvMasterNode;
    }

    @Override
    public Object getValueAt(int column) {
        NodeType nodeType = getNode();
        String value = null;
        LOGGER.trace("Get value for column: {}", column);
        // Column 0 is the label in the row's language, -1 the English label, 1 the CV number
        // range, 2 the default address, 3 the current address and 4 the pending new address. Any
        // other column returns null.
        switch (column) {
            case 0:
                // prepare the node text
                NodetextType nodetext = VendorCVUtils.getNodetextOfLanguage(nodeType, lang);
                // With no text for lang the cell is null. Otherwise every literal "%%d" becomes
                // the row index and every "%%p" becomes index + 1, so for index 2 "Port %%p" reads
                // "Port 3".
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
                // The English label is returned without placeholder replacement. If it is absent,
                // the break leads to the final null.
                if (nodetextDef != null) {
                    value = nodetextDef.getText();
                    return value;
                }
                break;

            case 1:
                // Shows the master CV number and the number of the third dependent, e.g. master
                // 100 with dependents 101 to 103 gives "100-103". This case sits outside any try,
                // so fewer than three dependents or a non-numeric CV number throws out of
                // getValueAt.
                if (subCvMasterNode != null) {
                    // MasterCV-FirstDependentNode...LastDependentNode
                    int masterCvNumber = Integer.parseInt(subCvMasterNode.getCV().getNumber());
                    int lastDependentCvNumber =
                        Integer.parseInt(subCvMasterNode.getDependentNodes().get(2).getCV().getNumber());
                    return String.format("%d-%d", masterCvNumber, lastDependentCvNumber);
                }
                break;

            case 2:
                if (subCvMasterNode != null) {
                    try {
                        // get the default value from the master node
                        String masterCvValue = subCvMasterNode.getConfigVar().getDefaultValue();

                        // A null, empty or whitespace-only master default shows an empty cell
                        // rather than a partial address.
                        if (!StringUtils.isNotBlank(masterCvValue)) {
                            return StringUtils.EMPTY;
                        }

                        Integer byte1 = Integer.parseInt(masterCvValue);

                        IpAddress defaultIpAddress = new IpAddress().withByte1(byte1);

                        // Dependent idx fills position idx + 1 of the address, so list order sets
                        // byte order after the master byte. A missing dependent or an unparsable
                        // default throws and is handled by the catch below.
                        for (int idx = 0; idx < TOTAL_BYTES_LEN - 1; idx++) {
                            IpAddressCvNode dependent = subCvMasterNode.getDependentNodes().get(idx);

                            // the values is a byte (unsigned)
                            String dependentValue = dependent.getConfigVar().getDefaultValue();
                            Integer dependentIntValue = Integer.parseInt(dependentValue);
                            defaultIpAddress.setValue(idx + 1, dependentIntValue);
                        }
                        return defaultIpAddress.toString();
                    }
                    catch (Exception ex) {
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

                        // Unlike the default column, a blank current master value shows "?" rather
                        // than an empty cell.
                        if (!StringUtils.isNotBlank(masterCvValue)) {
                            return "?";
                        }
                        else {
                            Integer byte1 = Integer.parseInt(masterCvValue);

                            IpAddress ipAddress = new IpAddress().withByte1(byte1);

                            for (int idx = 0; idx < TOTAL_BYTES_LEN - 1; idx++) {
                                IpAddressCvNode dependent = subCvMasterNode.getDependentNodes().get(idx);

                                // the values is a byte (unsigned)
                                String dependentValue = dependent.getConfigVar().getValue();
                                Integer dependentIntValue = Integer.parseInt(dependentValue);
                                ipAddress.setValue(idx + 1, dependentIntValue);
                            }
                            return ipAddress.toString();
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

                        // A null master new value means nothing is pending and shows "-". A value
                        // that is not an Integer fails the cast and is caught, also giving "-".
                        if (masterCvValue == null) {
                            return "-";
                        }
                        else {
                            IpAddress ipAddress = new IpAddress().withByte1(masterCvValue);

                            for (int idx = 0; idx < TOTAL_BYTES_LEN - 1; idx++) {
                                IpAddressCvNode dependent = subCvMasterNode.getDependentNodes().get(idx);

                                // the values is a byte (unsigned)
                                Integer dependentValue = (Integer) dependent.getNewValue();
                                // Each dependent new value is cast to Integer and handed to
                                // setValue as it is, null included.
                                ipAddress.setValue(idx + 1, dependentValue);
                            }
                            return ipAddress.toString();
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
        // Reflection lists the fields of this object and its superclasses, including
        // subCvMasterNode.
        return ToStringBuilder.reflectionToString(this);
    }
}
