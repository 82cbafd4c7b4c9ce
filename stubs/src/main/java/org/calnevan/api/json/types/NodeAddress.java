// Stands in for the maker's JSON type of a node address: the address bytes of a node on the bus and its unique id.
package org.calnevan.api.json.types;

import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;

public class NodeAddress {

    private final byte[] address;

    private final long uniqueId;

    public NodeAddress(byte[] address, long uniqueId) {
        this.address = address;
        this.uniqueId = uniqueId;
    }

    public byte[] getAddress() {
        return address;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    @Override
    public String toString() {
        return "NodeAddress[address=" + NodeUtils.formatAddress(address) + ", uniqueId="
            + ByteUtils.getUniqueIdAsString(uniqueId) + "]";
    }
}
