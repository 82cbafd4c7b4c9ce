package org.calnevan.wizard.api.service.node;

/**
 * The requests to the nodes of a connection. The one NodeService of the program (also named from
 * core.service.node); its methods come with the callers that use them.
 */
public interface NodeService {
}
