/*
 * Row node that carries a keyword string naming a special kind of value, with constants for the
 * recognised keywords. It can also hold a link to one CV node, set after construction through
 * setMasterNode.
 */
package org.calnevan.wizard.client.common.view.cvdef;

import org.calnevan.jbidibc.exchange.vendorcv.NodeType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeywordNodeNode extends NodeNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeywordNodeNode.class);

    public static final String KEYWORD_REVERSER = "Reverser";

    public static final String KEYWORD_IP_ADDRESS = "IP_Address";

    public static final String KEYWORD_MAC_ADDRESS = "MAC_Address";

    public static final String KEYWORD_CalneVan_UID = "CalneVan_UID";

    private final String keyword;

    /**
     * Null until setMasterNode is called. getMasterNode returns it unchanged, null included.
     */
    private CvNode masterNode;

    public KeywordNodeNode(final NodeType node, final int index, final String lang, final String keyword) {
        super(node, index, lang);

        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setMasterNode(CvNode masterNode) {
        LOGGER.trace("Set the master node: {}", masterNode);
        this.masterNode = masterNode;
    }

    public CvNode getMasterNode() {
        return masterNode;
    }

}
