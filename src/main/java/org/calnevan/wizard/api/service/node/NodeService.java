package org.calnevan.wizard.api.service.node;

import java.util.List;

import org.calnevan.api.json.types.NodeAddress;
import org.calnevan.jbidibc.core.InbandProtocolHandler;
import org.calnevan.jbidibc.core.node.ConfigurationVariable;
import org.calnevan.jbidibc.messages.Feature;
import org.calnevan.jbidibc.messages.VendorData;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.model.ports.FeedbackPort;

/**
 * The requests to the nodes of a connection. The one NodeService of the program (also named from
 * core.service.node); its methods come with the callers that use them. A request that the node does not answer in
 * time throws an unchecked exception.
 */
public interface NodeService {

    /**
     * Writes the features to the node; the node's data takes the values that the node answers.
     */
    void setFeatures(String connectionId, NodeAddress nodeAddress, List<Feature> features);

    /**
     * Lets the node send its spontaneous messages.
     */
    void enable(String connectionId, NodeAddress nodeAddress);

    /**
     * Queries the states of the occupancy detectors of the node.
     *
     * @return the detectors with their states, empty if the node has none
     */
    List<FeedbackPort> queryAllOccupancyPorts(String connectionId, NodeAddress nodeAddress);

    /**
     * Writes the user name (string 1 of namespace 0) of the node.
     */
    void setNodeDetails(String connectionId, NodeInterface node, String userName);

    /**
     * Writes the string of the namespace and index of the node.
     *
     * @return the string as the node answered it
     */
    String setString(String connectionId, NodeInterface node, int namespace, int index, String value);

    /**
     * Reads the CVs of the node.
     *
     * @param handler
     *            takes each answer and tells whether more answers follow, or {@code null} for one answer per CV
     * @return the CVs as the node answered them, more answers included
     */
    List<ConfigurationVariable> queryConfigVariables(String connectionId, NodeInterface node,
        List<ConfigurationVariable> configVariables, InbandProtocolHandler<VendorData> handler);

    /**
     * Writes the CVs of the node.
     *
     * @param handler
     *            takes each answer and tells whether more answers follow, or {@code null} for one answer per CV
     * @return the CVs as the node answered them, more answers included
     */
    List<ConfigurationVariable> setConfigVariables(String connectionId, NodeInterface node,
        List<ConfigurationVariable> configVariables, InbandProtocolHandler<VendorData> handler);
}
