/*
 * Wraps one ConnectionPhase, CONNECTED or DISCONNECTED, in a final field. ConnectionInfo pairs it
 * with a connection id.
 */
package org.calnevan.wizard.api.notification;

public class ConnectionState {

    public enum ConnectionPhase {
        CONNECTED, DISCONNECTED;
    }

    private final ConnectionPhase actualPhase;

    public ConnectionState(ConnectionPhase actualPhase) {
        this.actualPhase = actualPhase;
    }

    public ConnectionPhase getActualPhase() {
        return actualPhase;
    }

    @Override
    public String toString() {
        return "ConnectionState[actualPhase=" + actualPhase + "]";
    }
}
