package org.calnevan.wizard.common.script.switching;

import java.util.concurrent.CompletableFuture;

import org.calnevan.wizard.common.script.node.NodeScripting;
import org.calnevan.wizard.model.status.FeedbackPortStatus;

/**
 * The switching functions of a script: accessories and feedback ports.
 */
public interface PortScripting extends NodeScripting {

    /**
     * Sets the aspect of the accessory.
     *
     * @return the execution state the node answers
     */
    String activateAspect(long uniqueId, int accessoryNumber, int aspect);

    /**
     * @return the last execution state the node reported for the accessory
     */
    String getAccessoryState(long uniqueId, int accessoryNumber);

    /**
     * Queries the feedback port of the selected node.
     */
    FeedbackPortStatus queryFeedbackPortStatus(int portNumber);

    /**
     * Shows the message with a countdown of the wait time. The result completes with TRUE on OK and with FALSE on
     * cancel or timeout; cancelling the result closes the dialog.
     */
    CompletableFuture<Boolean> showActionDialog(String message, int waitSeconds);
}
