/*
 * Bindable bean for one row of the subscribed-client table. The node address and unique id are
 * fixed at construction, while the message classes can change later. Equality and hashing compare
 * only the address bytes by content, so two rows with the same address but different unique ids
 * are equal.
 */
package org.calnevan.wizard.localhost.client.model;

import com.jgoodies.binding.beans.Model;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscribedClientModel extends Model {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(SubscribedClientModel.class);

    /**
     * The array is kept as passed in, so later changes to the caller's array also change this
     * row's address.
     */
    private final byte[] nodeAddress;

    private final Long uniqueId;

    private Integer messageClasses;

    public SubscribedClientModel(byte[] nodeAddress, final Long uniqueId) {
        this.nodeAddress = nodeAddress;
        this.uniqueId = uniqueId;
    }

    public byte[] getNodeAddress() {
        return nodeAddress;
    }

    public Long getUniqueId() {
        return uniqueId;
    }

    public Integer getMessageClasses() {
        return messageClasses;
    }

    public void setMessageClasses(Integer messageClasses) {
        this.messageClasses = messageClasses;
    }

    @Override
    public boolean equals(Object obj) {
        // Only nodeAddress is compared; uniqueId and messageClasses play no part in equality.
        if (obj instanceof SubscribedClientModel other && Arrays.equals(nodeAddress, other.nodeAddress)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(nodeAddress);
    }
}
