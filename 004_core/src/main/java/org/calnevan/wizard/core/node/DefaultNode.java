package org.calnevan.wizard.core.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.enums.ClassIdEnum;
import org.calnevan.jbidibc.messages.enums.FeatureEnum;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.BoosterNodeInterface;
import org.calnevan.wizard.api.model.CommandStationNodeInterface;
import org.calnevan.wizard.api.model.InterfaceNodeInterface;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.SwitchingNodeInterface;

/**
 * A node of a connection. The node at the root address is the interface of the connection. The class bits of its
 * unique id give the command station and booster functions; the accessory count feature gives its accessories.
 */
public class DefaultNode implements NodeInterface {

    private final Node node;

    private final InterfaceNodeInterface interfaceNode;

    private final CommandStationNodeInterface commandStationNode;

    private final BoosterNodeInterface boosterNode;

    private final SwitchingNodeInterface switchingNode;

    private final List<Accessory> accessories = new ArrayList<>();

    public DefaultNode(Node node) {
        this.node = node;
        this.interfaceNode = Arrays.equals(node.getAddr(), Node.ROOTNODE_ADDR) ? new InterfaceNode(this) : null;
        this.commandStationNode =
            NodeUtils.hasCommandStationFunctions(node.getUniqueId()) ? new CommandStationNode(this) : null;
        this.boosterNode = NodeUtils.hasBoosterFunctions(node.getUniqueId()) ? new BoosterNode(this) : null;

        Integer accessoryCount =
            Feature.getIntegerFeatureValue(node.getFeatures(), FeatureEnum.FEATURE_ACCESSORY_COUNT);
        for (int id = 0; accessoryCount != null && id < accessoryCount; id++) {
            accessories.add(new Accessory(id));
        }
        this.switchingNode = NodeUtils.hasClass(node.getUniqueId(), ClassIdEnum.BIT_ACCESSORY) ? () -> this : null;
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
    public CommandStationNodeInterface getCommandStationNode() {
        return commandStationNode;
    }

    @Override
    public BoosterNodeInterface getBoosterNode() {
        return boosterNode;
    }

    @Override
    public SwitchingNodeInterface getSwitchingNode() {
        return switchingNode;
    }

    @Override
    public List<Accessory> getAccessories() {
        return accessories;
    }

    @Override
    public String toString() {
        return "DefaultNode[addr=" + NodeUtils.formatAddress(getAddr()) + ", uniqueId="
            + ByteUtils.getUniqueIdAsString(getUniqueId()) + "]";
    }
}
