/*
 * Pairs a connection id with a loading phase in final fields set once. Subscribers tell from the
 * enum whether the nodes of that connection are still loading or done.
 */
package org.calnevan.wizard.api.notification;

/**
 * How far a connection has loaded its nodes.
 */
public class ConnectionLoadStatus {

    /**
     * Only two phases; there is no value for a failed or aborted load.
     */
    public enum ConnectionLoadStatusEnum {
        LOADING, FINISHED;
    }

    private final String connectionId;

    private final ConnectionLoadStatusEnum connectionLoadStatus;

    public ConnectionLoadStatus(String connectionId, ConnectionLoadStatusEnum connectionLoadStatus) {
        this.connectionId = connectionId;
        this.connectionLoadStatus = connectionLoadStatus;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public ConnectionLoadStatusEnum getConnectionLoadStatus() {
        return connectionLoadStatus;
    }

    @Override
    public String toString() {
        return "ConnectionLoadStatus[connectionId=" + connectionId + ", " + connectionLoadStatus + "]";
    }
}
