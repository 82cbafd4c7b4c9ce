/*
 * Defines the node operations that script commands call with a node's unique id. getNodes yields
 * the ids to process, and each of the other methods acts on a single node.
 */
package org.calnevan.wizard.common.script.node;

import java.util.List;

import org.calnevan.wizard.api.script.Scripting;

/**
 * The node functions of a script: CV and string access. Nodes are given by their unique id.
 */
public interface NodeScripting extends Scripting {

    /**
     * @param vidPid
     *            the vendor id and product id the nodes must have, or null for any node
     * @param allNodes
     *            all nodes of the connection, else the selected node
     * @return the unique ids of the nodes to process
     */
    List<Long> getNodes(List<Integer> vidPid, boolean allNodes);

    void setCv(long uniqueId, int cvNumber, int cvValue);

    /**
     * Returns the CV's current value read from the node as a number.
     */
    int getCv(long uniqueId, int cvNumber);

    void setString(long uniqueId, int namespace, int index, String value);
}
