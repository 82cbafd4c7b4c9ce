/*
 * Represents one node of a connection and builds its function objects once, in the constructor,
 * from the node's address, its unique id and its features. Each function object points back to
 * this node. Functions the node lacks stay null, so callers check the getters for null. The error,
 * identify and reason fields are volatile and are filled in later by whoever receives the node's
 * reports. refreshNode delegates to a refresher that is set from outside after construction.
 */
package org.calnevan.wizard.core.node;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.enums.ClassIdEnum;
import org.calnevan.jbidibc.messages.enums.FeatureEnum;
import org.calnevan.jbidibc.messages.enums.IdentifyState;
import org.calnevan.jbidibc.messages.enums.SysErrorEnum;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.InterfaceNodeInterface;
import org.calnevan.wizard.api.model.NodeInterface;

/**
 * A node of a connection. The node at the root address is the interface of the connection. The classes of its unique
 * id give it its command station, booster and switching (switch or accessory class) functions; the accessory count
 * feature, read before the node is made, its accessories.
 */
public class DefaultNode implements NodeInterface {

    private final Node node;

    private final InterfaceNodeInterface interfaceNode;

    private final CommandStationNode commandStationNode;

    private final BoosterNode boosterNode;

    private final SwitchingNode switchingNode;

    private final List<Accessory> accessories;

    /**
     * Null until setRefresher is called; until then refreshNode does nothing.
     */
    private Runnable refresher;

    /**
     * The error, reason and identify fields are volatile, so a value written on one thread is seen
     * by readers on others.
     */
    private volatile SysErrorEnum errorState;

    private volatile String reasonData;

    private volatile IdentifyState identifyState;

    private String label;

    public DefaultNode(Node node) {
        this.node = node;
        // Arrays.equals compares the address bytes, not the array instances. Only the root node
        // gets an InterfaceNode; every other node keeps null.
        this.interfaceNode = Arrays.equals(node.getAddr(), Node.ROOTNODE_ADDR) ? new InterfaceNode(this) : null;
        long uniqueId = node.getUniqueId();
        this.commandStationNode = NodeUtils.hasCommandStationFunctions(uniqueId) ? new CommandStationNode(this) : null;
        this.boosterNode = NodeUtils.hasBoosterFunctions(uniqueId) ? new BoosterNode(this) : null;
        // Either the switching or the accessory class bit yields one SwitchingNode; with neither
        // bit, getSwitchingNode returns null.
        this.switchingNode = NodeUtils.hasClass(uniqueId, ClassIdEnum.BIT_SWITCHING)
            || NodeUtils.hasClass(uniqueId, ClassIdEnum.BIT_ACCESSORY) ? new SwitchingNode(this) : null;
        // A missing accessory count feature gives null, which is taken as zero, so such a node has
        // an empty accessory list. The count is read only here, so a later change of the features
        // does not resize the list.
        int accessoryCount = Objects.requireNonNullElse(
            Feature.getIntegerFeatureValue(node.getFeatures(), FeatureEnum.FEATURE_ACCESSORY_COUNT), 0);
        // Accessories are numbered from zero to count minus one, e.g. a count of 3 gives
        // accessories 0, 1 and 2. The list is unmodifiable.
        this.accessories = IntStream.range(0, accessoryCount).mapToObj(Accessory::new).collect(Collectors.toUnmodifiableList());
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public long getUniqueId() {
        return node.getUniqueId();
    }

    @Override
    public byte[] getAddr() {
        return node.getAddr();
    }

    @Override
    public InterfaceNodeInterface getInterfaceNode() {
        return interfaceNode;
    }

    @Override
    public CommandStationNode getCommandStationNode() {
        return commandStationNode;
    }

    @Override
    public BoosterNode getBoosterNode() {
        return boosterNode;
    }

    @Override
    public SwitchingNode getSwitchingNode() {
        return switchingNode;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public List<Accessory> getAccessories() {
        return accessories;
    }

    /**
     * @param refresher
     *            reads the data of the node from the node
     */
    public void setRefresher(Runnable refresher) {
        this.refresher = refresher;
    }

    @Override
    public void refreshNode() {
        if (refresher != null) {
            refresher.run();
        }
    }

    @Override
    public SysErrorEnum getErrorState() {
        return errorState;
    }

    @Override
    public String getReasonData() {
        return reasonData;
    }

    /**
     * Takes the error that the node reports.
     */
    public void setErrorState(SysErrorEnum errorState, String reasonData) {
        // The two fields are written one after the other without a lock, so a reader can briefly
        // see the new error state with the old reason data.
        this.errorState = errorState;
        this.reasonData = reasonData;
    }

    public IdentifyState getIdentifyState() {
        return identifyState;
    }

    @Override
    public void setIdentifyState(IdentifyState identifyState) {
        this.identifyState = identifyState;
    }

    @Override
    public String toString() {
        return "DefaultNode[addr=" + NodeUtils.formatAddress(getAddr()) + ", uniqueId="
            + ByteUtils.getUniqueIdAsString(getUniqueId()) + "]";
    }
}
