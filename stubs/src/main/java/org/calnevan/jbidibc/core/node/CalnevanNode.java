// Stands in for the protocol library's node of a bus connection, as the library hands it to listeners: its address
// and the unique id the host knows for it.
package org.calnevan.jbidibc.core.node;

import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;

public class CalnevanNode {

    private final byte[] addr;

    private final Long cachedUniqueId;

    public CalnevanNode(byte[] addr, Long cachedUniqueId) {
        this.addr = addr;
        this.cachedUniqueId = cachedUniqueId;
    }

    public byte[] getAddr() {
        return addr;
    }

    /**
     * @return the unique id of the node or {@code null} if the host does not know the node
     */
    public Long getCachedUniqueId() {
        return cachedUniqueId;
    }

    @Override
    public String toString() {
        return "CalnevanNode[addr=" + NodeUtils.formatAddress(addr) + ", uniqueId="
            + ByteUtils.formatHexUniqueId(cachedUniqueId) + "]";
    }
}
