// Stands in for the protocol library's message evaluator: the host side that answers the messages of a guest.
package org.calnevan.jbidibc.messages;

import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;

public interface CalnevanMessageEvaluator {

    /**
     * A guest has logged on; the answers go to it through the host adapter.
     */
    void guestLoggedOn(HostAdapter<CalnevanMessageInterface> hostAdapter);

    void evaluateMessage(CalnevanMessageInterface message);

    void guestLoggedOff();
}
