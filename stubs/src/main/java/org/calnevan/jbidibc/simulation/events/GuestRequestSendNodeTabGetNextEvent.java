// Stands in for the protocol library's simulation event: a simulated guest node reads the next node table entry of the target node.
package org.calnevan.jbidibc.simulation.events;

public class GuestRequestSendNodeTabGetNextEvent extends AbstractGuestRequestEvent {

    public GuestRequestSendNodeTabGetNextEvent(byte[] targetNodeAddress) {
        super(targetNodeAddress);
    }
}
