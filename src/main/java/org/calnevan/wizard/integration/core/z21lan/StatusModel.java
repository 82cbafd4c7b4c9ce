/*
 * Status of the Z21 receiver and its connected client count; the two String constants name these
 * properties.
 */
package org.calnevan.wizard.integration.core.z21lan;

public interface StatusModel {
    String PROPERTY_RECEIVER_STATUS = "receiverStatus";
    String PROPERTY_CONNECTED_CLIENTS_COUNT = "connectedClientsCount";

    void setReceiverStatus(ReceiverStatus receiverStatus);

    ReceiverStatus getReceiverStatus();

    int getConnectedClientsCount();

    void setConnectedClientsCount(int connectedClientsCount);

    /**
     * A receiver that is enabled but has no link is disconnected, which is distinct from disabled.
     */
    enum ReceiverStatus {
        disabled, disconnected, connected
    }
}
