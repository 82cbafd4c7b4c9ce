// Stands in for the protocol library's simulation event: a simulated guest node subscribes to a message class of the target node.
package org.calnevan.jbidibc.simulation.events;

import org.calnevan.jbidibc.messages.enums.MessageClassEnum;

public class GuestSubscribeEvent extends AbstractGuestRequestEvent {

    private final MessageClassEnum messageClass;

    public GuestSubscribeEvent(byte[] targetNodeAddress, MessageClassEnum messageClass) {
        super(targetNodeAddress);
        this.messageClass = messageClass;
    }

    public MessageClassEnum getMessageClass() {
        return messageClass;
    }
}
