// Stands in for the protocol library's JSON type ConnectionSetting (only the connection type enum is used).
package org.calnevan.api.json.types;

public class ConnectionSetting {

    /**
     * The kind of transport of a connection.
     */
    public enum ConnectionType {
        SIMULATION;
    }
}
