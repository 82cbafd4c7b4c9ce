/*
 * The callback the nodes view uses to reach its controller: it reports the view's closing and
 * passes a CV list for reading or writing, each call returning the mappings the node reports.
 */
package org.calnevan.wizard.nodes.client.controller.listener;

import java.util.List;

import org.calnevan.api.json.types.dccmapping.AccessoryAspectMapping;
import org.calnevan.jbidibc.core.node.ConfigurationVariable;

/**
 * What the nodes client view asks of its controller.
 */
public interface NodesClientControllerListener {

    /**
     * Tells the controller that its view has closed.
     */
    void viewClosed();

    /**
     * Reads the CVs of the selected node.
     *
     * @return the mappings the node answered, empty if there is nothing to read from
     */
    AccessoryAspectMapping readAccessoryMapping(List<ConfigurationVariable> configVariables);

    /**
     * Writes the CVs to the selected node.
     *
     * @return the mappings the node answered, empty if there is nothing to write to
     */
    AccessoryAspectMapping writeAccessoryMapping(List<ConfigurationVariable> configVariables);
}
