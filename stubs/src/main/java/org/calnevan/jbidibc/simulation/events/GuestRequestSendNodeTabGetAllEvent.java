// Stands in for the protocol library's simulation event: a simulated guest node starts reading the node table of the target node.
package org.calnevan.jbidibc.simulation.events;

public class GuestRequestSendNodeTabGetAllEvent extends AbstractGuestRequestEvent {

    public GuestRequestSendNodeTabGetAllEvent(byte[] targetNodeAddress) {
        super(targetNodeAddress);
    }
}
