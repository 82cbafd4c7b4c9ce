/*
 * Builds the table cells for one row that shows a single number stored across four byte-sized
 * configuration variables. A master CV node holds the lowest byte and three slave CV nodes hold
 * the higher bytes. getValueAt chooses the cell by column and reads the shared subCvMasterNode,
 * which must be set through setSubCvMasterNode first or columns 1 to 4 yield null. Columns 2, 3
 * and 4 combine the default, current or new byte values into one long and print it in decimal.
 * Failures in these columns become "?" or "-".
 */
package org.calnevan.wizard.client.common.view.cvdef;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.calnevan.jbidibc.exchange.vendorcv.NodeType;
import org.calnevan.jbidibc.exchange.vendorcv.NodetextType;
import org.calnevan.jbidibc.exchange.vendorcv.VendorCVUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LongNodeNode extends NodeNode implements CvMasterNodeAware<LongCvNode> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LongNodeNode.class);

    /**
     * Master CV node whose first three slaves hold the higher bytes, slave 0 just above the master
     * and slave 2 at the top.
     */
    private LongCvNode subCvMasterNode;

    public LongNodeNode(final NodeType node, final int index, final String lang) {
        super(node, index, lang);
    }

    @Override
    public void setSubCvMasterNode(final LongCvNode subCvMasterNode) {
        this.subCvMasterNode = subCvMasterNode;
    }

    @Override
    public LongCvNode getSubCvMasterNode() {
        return subCvMasterNode;
    }

    @Override
    public Object getValueAt(int column) {
        NodeType nodeType = getNode();
        Object value = null;
        LOGGER.trace("Get value for column: {}", column);
        switch (column) {
            case 0:
                // prepare the node text
                NodetextType nodetext = VendorCVUtils.getNodetextOfLanguage(nodeType, lang);

                // Returns the label for lang with "%%d" replaced by the index and "%%p" by index +
                // 1, or null if no text exists.
                if (nodetext != null) {
                    value = nodetext.getText();
                    String replacement = Integer.toString(index);
                    value = ((String) value).replaceAll("%%d", replacement);
                    replacement = Integer.toString(index + 1);
                    value = ((String) value).replaceAll("%%p", replacement);
                    LOGGER.trace("Prepared value: {}", value);
                }
                return value;

            case -1:
                // prepare the node text
                NodetextType nodetextDef = VendorCVUtils.getNodetextOfLanguage(nodeType, "en-EN");
                if (nodetextDef != null) {
                    value = nodetextDef.getText();
                    return value;
                }
                break;

            case 1:
                // Range from the master CV number to the third slave's number, e.g. "20-23". It is
                // outside any try, so a short slave list or a non-numeric CV number throws to the
                // caller.
                if (subCvMasterNode != null) {
                    // MasterCV-FirstSlaveNode...LastSlaveNode
                    int masterCvNumber = Integer.parseInt(subCvMasterNode.getCV().getNumber());
                    int lastSlaveCvNumber = Integer.parseInt(subCvMasterNode.getSlaveNodes().get(2).getCV().getNumber());
                    return String.format("%d-%d", masterCvNumber, lastSlaveCvNumber);
                }
                break;

            case 2:
                if (subCvMasterNode != null) {
                    try {
                        // get the default value from the master node
                        String masterCvValue = subCvMasterNode.getConfigVar().getDefaultValue();

                        // A null, empty or whitespace-only master default leaves the cell empty.
                        if (!StringUtils.isNotBlank(masterCvValue)) {
                            return StringUtils.EMPTY;
                        }
                        else {
                            long slaveValue = 0L;

                            // Walking the slaves from index 2 down to 0, and shifting left by 8
                            // each time, puts slave 2 in the highest byte. With slaves 0, 1, 2 =
                            // 2, 3, 4 and master 1, the steps give 4, 0x0403, 0x040302 and finally
                            // 0x04030201 = 67305985.
                            for (int idx = 2; idx > -1; idx--) {
                                LongCvNode slave = subCvMasterNode.getSlaveNodes().get(idx);
                                // the values is a byte (unsigned)
                                String defaultValue = slave.getConfigVar().getDefaultValue();

                                // Masking with 0xff keeps only the low 8 bits of each parsed
                                // value, so 300 contributes 44 and -1 contributes 255.
                                slaveValue = (slaveValue << 8) | (Long.parseLong(defaultValue) & 0xff);
                            }

                            // The master byte is shifted in last and lands in the lowest 8 bits.
                            slaveValue = (slaveValue << 8) | (Long.parseLong(masterCvValue) & 0xff);
                            return String.format("%d", slaveValue);
                        }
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

                        long slaveValue = 0L;

                        for (int idx = 2; idx > -1; idx--) {
                            LongCvNode slave = subCvMasterNode.getSlaveNodes().get(idx);
                            // the values is a byte (unsigned)
                            String currentValue = slave.getConfigVar().getValue();

                            slaveValue = (slaveValue << 8) | (Long.parseLong(currentValue) & 0xff);
                        }

                        // This column has no blank check. A null or blank master value makes
                        // Long.parseLong throw, and the catch turns that into "?".
                        slaveValue = (slaveValue << 8) | (Long.parseLong(masterCvValue) & 0xff);
                        return String.format("%d", slaveValue);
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

                        // A null master new value shows "-". A null slave new value fails when it
                        // is unboxed for the mask and, like a failed Integer cast, is caught and
                        // shown as "-".
                        if (masterCvValue == null) {
                            return "-";
                        }
                        else {
                            long slaveValue = 0L;

                            for (int idx = 2; idx > -1; idx--) {
                                LongCvNode slave = subCvMasterNode.getSlaveNodes().get(idx);
                                // the values is a byte (unsigned)
                                Integer newValue = (Integer) slave.getNewValue();

                                slaveValue = (slaveValue << 8) | (newValue & 0xff);
                            }

                            // Same byte order as the other columns: slave 2 highest, master
                            // lowest, each masked to 8 bits.
                            slaveValue = (slaveValue << 8) | (masterCvValue & 0xff);
                            return String.format("%d", slaveValue);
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
