/*
 * Keeps, beside the node data inherited from DefaultNode, what the gateway tracks for a guest: an
 * enabled flag, a feature cursor, a publish flag, and port, macro, accessory and feedback lists
 * that other code fills through setters. Values such as the node table version, local address and
 * port model are derived from the wrapped Node on each call. getPorts merges the six typed port
 * lists into a new list, and getFeedbackPortGroupConfidence counts confidence flags over the
 * feedback ports.
 */
package org.calnevan.wizard.gateway.model.node;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.calnevan.jbidibc.messages.FeedbackConfidenceData;
import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.enums.PortModelEnum;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.wizard.api.model.Accessory;
import org.calnevan.wizard.api.model.Macro;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.core.node.DefaultNode;
import org.calnevan.wizard.model.ports.BacklightPort;
import org.calnevan.wizard.model.ports.FeedbackPort;
import org.calnevan.wizard.model.ports.GenericPort;
import org.calnevan.wizard.model.ports.InputPort;
import org.calnevan.wizard.model.ports.LightPort;
import org.calnevan.wizard.model.ports.Port;
import org.calnevan.wizard.model.ports.ServoPort;
import org.calnevan.wizard.model.ports.SwitchPairPort;
import org.calnevan.wizard.model.ports.SwitchPort;
import org.calnevan.wizard.model.status.FeedbackConfidenceStatus;

/**
 * A node of the bus connection as a guest of the gateway sees it: the data of the node, and what the gateway keeps
 * for the guest: whether the guest enabled the node, its place in the feature list, and the ports, macros,
 * accessories and occupancy detectors that were read for the guest.
 */
public class ProxyNode extends DefaultNode {

    private boolean enabled;

    /**
     * Starts at 0; getNextFeature hands it out and advances it, and setCurrentFeature moves it.
     */
    private int currentFeature;

    private boolean publishFeatures;

    /**
     * Unlike the typed lists this starts null; isGenericPortsSet tells never-set from set, and an
     * empty list still counts as set.
     */
    private List<GenericPort> genericPorts;

    /**
     * The typed lists start empty, so getters and getPorts meet no null unless a setter was given
     * one.
     */
    private List<InputPort> inputPorts = new LinkedList<>();

    private List<LightPort> lightPorts = new LinkedList<>();

    private List<SwitchPort> switchPorts = new LinkedList<>();

    private List<SwitchPairPort> switchPairPorts = new LinkedList<>();

    private List<ServoPort> servoPorts = new LinkedList<>();

    private List<BacklightPort> backlightPorts = new LinkedList<>();

    private List<Macro> macros = new LinkedList<>();

    private List<Accessory> accessories = new LinkedList<>();

    /**
     * Feedback ports are kept apart from the other port lists and are not included in getPorts.
     */
    private List<FeedbackPort> feedbackPorts = new LinkedList<>();

    /**
     * @param node
     *            the data of the node of the bus connection
     */
    public ProxyNode(final Node node) {
        super(node);
    }

    /**
     * @return the node of a proxy connection as the proxy node it is
     */
    public static ProxyNode getProxyNode(final NodeInterface node) {
        // Unchecked cast: any other node type throws ClassCastException, and null comes back as
        // null.
        return (ProxyNode) node;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return {@code true}: the bus connection has read the data of its nodes when it is open
     */
    public boolean isInitialLoadFinished() {
        return true;
    }

    /**
     * Passing 0 restarts the feature sequence; any value, negative included, is stored as it is.
     */
    public void setCurrentFeature(int currentFeature) {
        this.currentFeature = currentFeature;
    }

    /**
     * @return the index of the next feature to hand out; the index moves on
     */
    public int getNextFeature() {
        // Post-increment: after setCurrentFeature(3), successive calls return 3, 4, 5.
        return currentFeature++;
    }

    /**
     * @param publishFeatures
     *            {@code true} if the features are to be sent to the guest when the node is loaded
     */
    public void setPublishFeatures(boolean publishFeatures) {
        this.publishFeatures = publishFeatures;
    }

    public int getNodeTabVersion() {
        // Read through to the wrapped node on every call rather than cached.
        return getNode().getVersion();
    }

    public int getLocalAddress() {
        return NodeUtils.getLocalAddress(getAddr());
    }

    public boolean isFlatPortModel() {
        // True only for the flat port model of the wrapped node; every other model gives false.
        return PortModelEnum.getPortModel(getNode()) == PortModelEnum.flat;
    }

    public boolean isGenericPortsSet() {
        return genericPorts != null;
    }

    public List<GenericPort> getGenericPorts() {
        return genericPorts;
    }

    public void setGenericPorts(List<GenericPort> genericPorts) {
        // The list is stored as given, not copied, so later changes by the caller show through.
        this.genericPorts = genericPorts;
    }

    @Override
    public List<Port<?>> getPorts() {
        // A new list on each call, in the order input, light, switch, switch pair, servo,
        // backlight. Adding to it leaves the node unchanged, but its elements are the node's own
        // port objects.
        List<Port<?>> ports = new ArrayList<>();
        ports.addAll(inputPorts);
        ports.addAll(lightPorts);
        ports.addAll(switchPorts);
        ports.addAll(switchPairPorts);
        ports.addAll(servoPorts);
        ports.addAll(backlightPorts);
        return ports;
    }

    @Override
    public List<InputPort> getInputPorts() {
        // Returns the stored list itself, so a caller that changes it changes the node's ports.
        return inputPorts;
    }

    public void setInputPorts(List<InputPort> inputPorts) {
        this.inputPorts = inputPorts;
    }

    @Override
    public List<LightPort> getLightPorts() {
        return lightPorts;
    }

    public void setLightPorts(List<LightPort> lightPorts) {
        this.lightPorts = lightPorts;
    }

    @Override
    public List<SwitchPort> getSwitchPorts() {
        return switchPorts;
    }

    public void setSwitchPorts(List<SwitchPort> switchPorts) {
        this.switchPorts = switchPorts;
    }

    @Override
    public List<SwitchPairPort> getSwitchPairPorts() {
        return switchPairPorts;
    }

    public void setSwitchPairPorts(List<SwitchPairPort> switchPairPorts) {
        this.switchPairPorts = switchPairPorts;
    }

    @Override
    public List<ServoPort> getServoPorts() {
        return servoPorts;
    }

    public void setServoPorts(List<ServoPort> servoPorts) {
        this.servoPorts = servoPorts;
    }

    @Override
    public List<BacklightPort> getBacklightPorts() {
        return backlightPorts;
    }

    public void setBacklightPorts(List<BacklightPort> backlightPorts) {
        this.backlightPorts = backlightPorts;
    }

    @Override
    public List<Macro> getMacros() {
        return macros;
    }

    public void setMacros(List<Macro> macros) {
        this.macros = macros;
    }

    /**
     * @return the accessories read for the guest, empty before they are read
     */
    @Override
    public List<Accessory> getAccessories() {
        return accessories;
    }

    public void setAccessories(List<Accessory> accessories) {
        this.accessories = accessories;
    }

    public List<FeedbackPort> getFeedbackPorts() {
        return feedbackPorts;
    }

    public void setFeedbackPorts(List<FeedbackPort> feedbackPorts) {
        this.feedbackPorts = feedbackPorts;
    }

    /**
     * @return how many of the occupancy detectors read for the guest report an invalid, frozen or missing signal
     */
    public FeedbackConfidenceStatus getFeedbackPortGroupConfidence() {
        // Each flag is counted on its own, so one port can raise several counts, and ports without
        // confidence data count for nothing. Example: confidences of invalid, invalid plus freeze,
        // and none give invalid 2, freeze 1, no signal 0.
        int invalid = 0;
        int freeze = 0;
        int noSignal = 0;
        for (FeedbackPort feedbackPort : feedbackPorts) {
            FeedbackConfidenceData confidence = feedbackPort.getConfidence();
            if (confidence != null) {
                invalid += confidence.isInvalid() ? 1 : 0;
                freeze += confidence.isFreeze() ? 1 : 0;
                noSignal += confidence.isNoSignal() ? 1 : 0;
            }
        }
        return new FeedbackConfidenceStatus(invalid, freeze, noSignal);
    }

    @Override
    public String toString() {
        // Includes the formatted address and the two per-guest flags, but not the port lists.
        return "ProxyNode[addr=" + NodeUtils.formatAddress(getAddr()) + ", enabled=" + enabled + ", publishFeatures="
            + publishFeatures + "]";
    }
}
