/*
 * Bound bean for the receiver state and the count of connected clients. A receiver writes both
 * through the StatusModel setters, and views follow them through property change events. It starts
 * as disabled with zero clients.
 */
package org.calnevan.wizard.integration.core.z21lan;

import com.jgoodies.binding.beans.Model;

/**
 * The state of the Z21 receiver and the number of its clients, as bound properties.
 */
public class Z21ReceiverStatusModel extends Model implements StatusModel {
    private static final long serialVersionUID = 1L;

    private ReceiverStatus receiverStatus = ReceiverStatus.disabled;

    private int connectedClientsCount;

    @Override
    public ReceiverStatus getReceiverStatus() {
        return receiverStatus;
    }

    @Override
    public void setReceiverStatus(ReceiverStatus receiverStatus) {
        ReceiverStatus oldValue = this.receiverStatus;
        this.receiverStatus = receiverStatus;
        // As with PropertyChangeSupport, no event is sent when the new status equals the old one.
        firePropertyChange(PROPERTY_RECEIVER_STATUS, oldValue, receiverStatus);
    }

    @Override
    public int getConnectedClientsCount() {
        return connectedClientsCount;
    }

    @Override
    public void setConnectedClientsCount(int connectedClientsCount) {
        // The count is stored as given, with no check against negative values.
        int oldValue = this.connectedClientsCount;
        this.connectedClientsCount = connectedClientsCount;
        firePropertyChange(PROPERTY_CONNECTED_CLIENTS_COUNT, oldValue, connectedClientsCount);
    }
}
