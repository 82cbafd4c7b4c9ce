package org.calnevan.wizard.api.notification;

/**
 * The status of a node. So far only the element type of a connection's node status subject; the content comes with
 * the callers that publish it.
 */
public class NodeStatusInfo {
}
