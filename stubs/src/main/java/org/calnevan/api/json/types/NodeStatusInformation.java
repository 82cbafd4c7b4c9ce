// Stands in for the protocol library's JSON type NodeStatusInformation, a status message about a node. So far it is
// only the element type of a connection's status subject; its content comes with the callers that publish it.
package org.calnevan.api.json.types;

public class NodeStatusInformation {
}
