// Stands in for the protocol library's node data class: what the host knows about one node on the bus (address,
// unique id, features and stored strings).
package org.calnevan.jbidibc.messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calnevan.jbidibc.messages.utils.ProductUtils;

public class Node {

    /**
     * The address of the interface node, the root of the bus.
     */
    public static final byte[] ROOTNODE_ADDR = new byte[] { 0 };

    private final byte[] addr;

    private final long uniqueId;

    private final List<Feature> features = new ArrayList<>();

    private Integer magic;

    private ProtocolVersion protocolVersion;

    private int version;

    private int packetCapacity;

    private final Map<Integer, String> storedStrings = new HashMap<>();

    private SoftwareVersion softwareVersion;

    public Node(byte[] addr, long uniqueId) {
        this.addr = addr;
        this.uniqueId = uniqueId;
    }

    public byte[] getAddr() {
        return addr;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    /**
     * @return the bits of the product id that tell the product: those that {@link ProductUtils#getPid} reads
     */
    public int getRelevantPidBits() {
        return ProductUtils.PID_BITS;
    }

    public SoftwareVersion getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(SoftwareVersion softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    /**
     * Adds the feature or replaces the value of the feature with the same number.
     */
    public void setFeature(Feature feature) {
        features.removeIf(existing -> existing.getType() == feature.getType());
        features.add(feature);
    }

    public String getStoredString(int index) {
        return storedStrings.get(index);
    }

    public void setStoredString(int index, String value) {
        storedStrings.put(index, value);
    }

    /**
     * @return the magic of the node's firmware or {@code null} if it is not known
     */
    public Integer getMagic() {
        return magic;
    }

    public void setMagic(Integer magic) {
        this.magic = magic;
    }

    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * @return the version of the node table entry of the node
     */
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * @return the largest message the node takes, in bytes
     */
    public int getPacketCapacity() {
        return packetCapacity;
    }

    public void setPacketCapacity(int packetCapacity) {
        this.packetCapacity = packetCapacity;
    }
}
